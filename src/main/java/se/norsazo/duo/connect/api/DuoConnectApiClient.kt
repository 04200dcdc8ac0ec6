/*
 * Sends the signed-in user's current sub-app location and location-sharing setting to a remote
 * connect API, and reads the settings back. Each public method checks its guards in order: logged
 * in, then (for the location calls only) the stored sharing permission, then an access token. If
 * any check fails it returns after a debug log. Otherwise it enqueues an asynchronous Retrofit
 * call whose callback is wrapped by RefreshHelper.retryWithRefresh, together with a lambda that
 * rebuilds the same call for a token it is handed. Outcomes are only logged, except that
 * getUserSettings passes the fetched body to DuoConnectService.updateUserSettings.
 */
package se.norsazo.duo.connect.api

import io.sentry.SentryLevel
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import se.norsazo.duo.DuoApp
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.resources.AuthHelper
import se.norsazo.duo.auth.services.TokenStorage
import se.norsazo.duo.auth.services.serviceresources.requesthelpers.RefreshHelper
import se.norsazo.duo.auth.services.serviceresources.requesthelpers.UserAgentInterceptor
import se.norsazo.duo.connect.DuoConnectService
import se.norsazo.duo.helpers.SentryHelper
import timber.log.Timber

/**
 * Singleton whose only state is the lazily built api. Every method returns Unit at once, so
 * callers cannot learn whether a request succeeded.
 */
object DuoConnectApiClient {

    private val LOG_TAG = DuoConnectApiClient::class.java.simpleName

    /**
     * Built on first access, not at class load, so DuoApp.urls and the custom user agent are read
     * then. The interceptor adds only the user agent; the bearer token is passed per call as a
     * header argument.
     */
    private val api: DuoConnectApi by lazy {
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(AuthHelper.getCustomUserAgent()))
            .build()

        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(DuoApp.urls.duoConnectApi)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        retrofit.create(DuoConnectApi::class.java)
    }

    /**
     * Fire-and-forget. With all three guards passing, one PUT is enqueued; if any guard fails,
     * nothing is sent and no callback runs.
     */
    fun updateUserSubAppLocation(location: SubAppLocation) {
        if (!SVTAuth.getInstance().isLoggedIn) {
            Timber.tag(LOG_TAG).d("User is not logged in -> won't try to UPDATE SubApp location")
            return
        }
        // Only the location calls check this stored permission. The settings calls below skip it
        // because they are what change the sharing choice.
        if (DuoConnectService.storage.isUserLocationAllowed().not()) {
            Timber.tag(LOG_TAG)
                .d("User has not allowed sharing sub app location -> won't try to UPDATE SubApp location")
            return
        }
        // The token is read once here. A later retry gets its token through the lambda parameter
        // instead.
        val accessToken = TokenStorage.tokenPair?.accessToken
        if (accessToken == null) {
            Timber.tag(LOG_TAG).d("Failed to retrieve current accessToken")
            return
        }
        // Copies the three nullable location fields as they are, so a location whose fields are
        // all null sends the same body as clearUserSubAppLocation.
        val request = DuoConnectApi.SubAppLocationRequest(location.subApp, location.path, location.displayName)
        // The first call and the retry lambda share one request object, so a retry sends the
        // identical body with only the Authorization header changed.
        api.putSubAppLocation("Bearer $accessToken", request).enqueue(
            RefreshHelper.retryWithRefresh(
                { api.putSubAppLocation("Bearer $it", request) },
                object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (response.isSuccessful) {
                            Timber.tag(LOG_TAG).d("Successfully UPDATED user SubApp location : $location")
                        } else {
                            Timber.tag(LOG_TAG).e("Failed to UPDATE user SubApp location : status = ${response.code()}")
                            // Only 4xx statuses go to Sentry along with the location and raw
                            // response. For example, 403 is logged and reported, while 500 is only
                            // logged to Timber.
                            if (response.code() in 400..499) {
                                SentryHelper.logEvent(
                                    "Failed to UPDATE user SubApp location : status = ${response.code()}",
                                    null,
                                    SentryLevel.ERROR,
                                    mapOf("subAppLocation" to location, "response" to response)
                                )
                            }
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        // Cancelled calls are dropped silently, so cancelling a request never
                        // produces an error log or Sentry event.
                        if (call.isCanceled.not()) {
                            Timber.tag(LOG_TAG).e(t, "Failed to UPDATE user SubApp location")
                            SentryHelper.logEvent(
                                "Failed to UPDATE user SubApp location",
                                t,
                                SentryLevel.ERROR,
                                mapOf("subAppLocation" to location)
                            )
                        }
                    }
                }
            )
        )
    }

    /**
     * Clears the location with the same PUT endpoint and an all-null body. Because the permission
     * guard still applies, nothing is cleared on the server once the user has disallowed sharing.
     */
    fun clearUserSubAppLocation() {
        if (!SVTAuth.getInstance().isLoggedIn) {
            Timber.tag(LOG_TAG).d("User is not logged in -> won't try to CLEAR SubApp location")
            return
        }
        if (DuoConnectService.storage.isUserLocationAllowed().not()) {
            Timber.tag(LOG_TAG)
                .d("User has not allowed sharing sub app location -> won't try to CLEAR SubApp location")
            return
        }
        val accessToken = TokenStorage.tokenPair?.accessToken
        if (accessToken == null) {
            Timber.tag(LOG_TAG).d("Failed to retrieve current accessToken")
            return
        }
        // All three fields null; this body is what marks the location as cleared.
        val request = DuoConnectApi.SubAppLocationRequest(null, null, null)
        api.putSubAppLocation("Bearer $accessToken", request).enqueue(
            RefreshHelper.retryWithRefresh(
                { api.putSubAppLocation("Bearer $it", request) },
                object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (response.isSuccessful) {
                            Timber.tag(LOG_TAG).d("Successfully CLEARED user SubApp location")
                        } else {
                            Timber.tag(LOG_TAG).e("Failed to CLEAR user SubApp location : status = ${response.code()}")
                            if (response.code() in 400..499) {
                                SentryHelper.logEvent(
                                    "Failed to CLEAR user SubApp location : status = ${response.code()}",
                                    null,
                                    SentryLevel.ERROR,
                                    mapOf("response" to response)
                                )
                            }
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        if (call.isCanceled.not()) {
                            Timber.tag(LOG_TAG).e(t, "Failed to clear user SubApp location")
                            SentryHelper.logEvent(
                                "Failed to CLEAR user SubApp location",
                                t,
                                SentryLevel.ERROR,
                                null
                            )
                        }
                    }
                }
            )
        )
    }

    /**
     * Thin wrapper; all the request logic is in updateUserLocationSetting.
     */
    fun enableUserLocation() {
        updateUserLocationSetting(UserLocationSetting(shareLocation = true))
    }

    fun disableUserLocation() {
        updateUserLocationSetting(UserLocationSetting(shareLocation = false))
    }

    /**
     * Unlike the location calls, this has no storage permission check, so both enabling and
     * disabling reach the server whenever the user is logged in and has a token.
     */
    private fun updateUserLocationSetting(setting: UserLocationSetting) {
        if (!SVTAuth.getInstance().isLoggedIn) {
            Timber.tag(LOG_TAG).d("User is not logged in -> won't try to UPDATE user location settings")
            return
        }
        val accessToken = TokenStorage.tokenPair?.accessToken
        if (accessToken == null) {
            Timber.tag(LOG_TAG).d("Failed to retrieve current accessToken")
            return
        }
        // The PATCH body carries only the boolean, e.g. shareLocation = false for
        // disableUserLocation.
        val request = DuoConnectApi.UserSettingsRequest(setting.shareLocation)
        api.patchUserSettings("Bearer $accessToken", request).enqueue(
            RefreshHelper.retryWithRefresh(
                { api.patchUserSettings("Bearer $it", request) },
                object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (response.isSuccessful) {
                            Timber.tag(LOG_TAG).d("Successfully UPDATED user settings with shareLocation = ${setting.shareLocation}")
                        } else {
                            Timber.tag(LOG_TAG).e("Failed to UPDATE user settings with shareLocation = ${setting.shareLocation} : status = ${response.code()}")
                            // Same rule as the location calls: 4xx is reported to Sentry, and
                            // other non-success codes are only logged.
                            if (response.code() in 400..499) {
                                SentryHelper.logEvent(
                                    "Failed to UPDATE user settings with shareLocation = ${setting.shareLocation} : status = ${response.code()}",
                                    null,
                                    SentryLevel.ERROR,
                                    mapOf("response" to response)
                                )
                            }
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        if (call.isCanceled.not()) {
                            Timber.tag(LOG_TAG).e(t, "Failed to UPDATE user settings with shareLocation = ${setting.shareLocation}")
                            SentryHelper.logEvent(
                                "Failed to UPDATE user settings with shareLocation = ${setting.shareLocation}",
                                t,
                                SentryLevel.ERROR,
                                null
                            )
                        }
                    }
                }
            )
        )
    }

    /**
     * The only call whose result is used. A successful response is handed to DuoConnectService,
     * which owns what happens to the settings afterwards.
     */
    fun getUserSettings() {
        if (!SVTAuth.getInstance().isLoggedIn) {
            Timber.tag(LOG_TAG).d("User is not logged in -> won't try to GET user location settings")
            return
        }
        val accessToken = TokenStorage.tokenPair?.accessToken
        if (accessToken == null) {
            Timber.tag(LOG_TAG).d("Failed to retrieve current accessToken")
            return
        }
        api.getUserSettings("Bearer $accessToken").enqueue(
            RefreshHelper.retryWithRefresh(
                { api.getUserSettings("Bearer $it") },
                object : Callback<DuoConnectApi.UserSettingsResponse> {
                    override fun onResponse(call: Call<DuoConnectApi.UserSettingsResponse>, response: Response<DuoConnectApi.UserSettingsResponse>) {
                        if (response.isSuccessful) {
                            Timber.tag(LOG_TAG).d("Successfully GET user settings")
                            // On a 2xx with no body, Retrofit's body() is null, and that null is
                            // passed through unchanged.
                            DuoConnectService.updateUserSettings(response.body())
                        } else {
                            Timber.tag(LOG_TAG).e("Failed to GET user settings : status = ${response.code()}")
                            if (response.code() in 400..499) {
                                SentryHelper.logEvent(
                                    "Failed to GET user settings : status = ${response.code()}",
                                    null,
                                    SentryLevel.ERROR,
                                    mapOf("response" to response)
                                )
                            }
                        }
                    }

                    override fun onFailure(call: Call<DuoConnectApi.UserSettingsResponse>, t: Throwable) {
                        if (call.isCanceled.not()) {
                            // Interpolates the Call object itself, not a response, since onFailure
                            // has none.
                            Timber.tag(LOG_TAG).e(t, "Failed to GET user settings with response : $call")
                            SentryHelper.logEvent(
                                "Failed to GET user settings",
                                t,
                                SentryLevel.ERROR,
                                null
                            )
                        }
                    }
                }
            )
        )
    }

    /**
     * All fields are nullable; the all-null combination is the one clearUserSubAppLocation sends.
     */
    data class SubAppLocation(val subApp: String?, val path: String?, val displayName: String?)

    /**
     * Wraps the single flag that updateUserLocationSetting copies into UserSettingsRequest.
     */
    data class UserLocationSetting(val shareLocation: Boolean)

}
