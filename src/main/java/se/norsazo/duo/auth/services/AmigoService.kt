/*
 * Wraps a Retrofit client for the Amigo user API, which reads, creates and updates the signed-in
 * user's profile and fetches demographics from a URL the caller supplies. Each callback-style
 * method builds a Call with the stored access token. It wraps its callback in
 * RefreshHelper.retryWithRefresh, along with a lambda that rebuilds the same call for a given
 * token. It then maps HTTP results onto OnProfileResponse or OnDemographicsResponse with
 * SVTAuthError codes. The single instance comes from getInstance, and the companion's
 * userChangeListener feeds the logged-in user id into the correlation-id interceptor.
 */
package se.norsazo.duo.auth.services

import android.content.Context

import androidx.core.content.ContextCompat

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

import se.norsazo.duo.DuoApp
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.events.AmigoDemographicsChangedEvent
import se.norsazo.duo.auth.resources.AuthHelper
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.serviceresources.AmigoProfile
import se.norsazo.duo.auth.services.serviceresources.Demographics
import se.norsazo.duo.auth.services.serviceresources.containsUniqueDemographicsComparedTo
import se.norsazo.duo.auth.services.serviceresources.requesthelpers.RefreshHelper
import se.norsazo.duo.auth.services.serviceresources.requesthelpers.UserAgentInterceptor
import se.norsazo.duo.http.client.CorrelationIdInterceptor

import timber.log.Timber

/**
 * Only built through getInstance, so all callers share one HTTP client, one correlation-id
 * interceptor and one cached demographics value.
 */
class AmigoService private constructor(context: Context) {

    /**
     * Last value handed to storeDemographics; null until the first successful fetch, and it serves
     * as the old value each new fetch is compared with.
     */
    private var demographics: Demographics? = null

    private val amigoApiClient: AmigoApiClient
    /**
     * Kept as a field so setUserId and resetUserId can change the user id its provider uses on
     * later requests.
     */
    private val correlationIdInterceptor: CorrelationIdInterceptor

    init {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        // Full bodies are logged, but the bearer token in the Authorization header is masked in
        // that output.
        logging.redactHeader("Authorization")

        correlationIdInterceptor = CorrelationIdInterceptor(context)

        // OkHttp runs application interceptors in the order they are added, so the logger comes
        // last and prints the User-Agent and correlation headers the first two add.
        val httpClient =
            OkHttpClient()
                .newBuilder()
                .addInterceptor(UserAgentInterceptor(AuthHelper.getCustomUserAgent()))
                .addInterceptor(correlationIdInterceptor)
                .addInterceptor(logging)
                .build()

        val builder = Retrofit.Builder().baseUrl(baseUrl)

        // Retrofit tries converter factories in the order added: scalars takes String and
        // primitive bodies, and other types such as AmigoProfile and Demographics fall through to
        // Gson.
        builder.addConverterFactory(ScalarsConverterFactory.create())
        builder.addConverterFactory(GsonConverterFactory.create())

        // The callbacks touch the auth screens: they come on the main thread, as Retrofit gives
        // them by itself only where it finds Android's own VM.
        builder.callbackExecutor(ContextCompat.getMainExecutor(context))

        val retrofit = builder.client(httpClient).build()

        // Retrofit generates the implementation of the private interface below; its methods only
        // return a Call and send nothing until it is enqueued or executed.
        amigoApiClient = retrofit.create<AmigoApiClient>(AmigoApiClient::class.java)
    }

    fun setUserId(id: String) {
        correlationIdInterceptor.correlationIdProvider.setUserId(id)
    }

    fun resetUserId() {
        correlationIdInterceptor.correlationIdProvider.resetUserId()
    }

    /**
     * These thin wrappers take the full header value, so callers must pass Bearer plus the token
     * themselves; the accessToken getter and the refresh lambdas below do this.
     */
    fun getProfile(bearerToken: String?): Call<AmigoProfile> {
        return amigoApiClient.getProfile(bearerToken)
    }

    fun createProfile(bearerToken: String?): Call<AmigoProfile> {
        return amigoApiClient.createProfile(bearerToken)
    }

    fun updateProfile(bearerToken: String?, profile: AmigoProfile?): Call<AmigoProfile> {
        return amigoApiClient.updateProfile(bearerToken, profile)
    }

    fun getDemographics(
        accessToken: String?,
        url: String
    ): Call<Demographics> {
        return amigoApiClient.getDemographics(accessToken, url)
    }

    /**
     * Makes sure a profile exists. A fetch with no error body ends in onProfile(null). A NOT_FOUND
     * error body leads to createProfile, which reports through the same listener. Any other error
     * body, a parse failure or a transport failure gives onError(UNKNOWN).
     */
    fun createProfileIfRequired(onProfileResponse: OnProfileResponse) {

        val profileCall = getProfile(accessToken)

        // The lambda rebuilds the same request for a token that RefreshHelper hands it, adding the
        // Bearer prefix that the stored-token path gets from the accessToken getter.
        profileCall.enqueue(RefreshHelper.retryWithRefresh({ token -> getProfile("Bearer $token") }, object : Callback<AmigoProfile> {
            override fun onResponse(
                call: Call<AmigoProfile>,
                response: Response<AmigoProfile>
            ) {
                Timber.tag(LOG_TAG).d("Get profile Amigo: %s : %s", response.errorBody(), response.body())
                val errorBody = response.errorBody()

                // Retrofit gives an error body only for non-2xx responses, so null here means the
                // GET succeeded; the caller learns only that, not the profile itself.
                if (errorBody == null) {
                    onProfileResponse.onProfile(null)
                } else {
                    try {
                        // When the error body is anything other than a NOT_FOUND type, the caller
                        // gets onError with UNKNOWN.
                        if (profileNotFound(errorBody)) {
                            createProfile(onProfileResponse)
                        } else {
                            onProfileResponse.onError(SVTAuthError.UNKNOWN)
                        }
                    } catch (e: IOException) {
                        onProfileResponse.onError(SVTAuthError.UNKNOWN)
                    } catch (e: JSONException) {
                        onProfileResponse.onError(SVTAuthError.UNKNOWN)
                    }

                }
            }

            override fun onFailure(
                call: Call<AmigoProfile>,
                t: Throwable
            ) {
                onProfileResponse.onError(SVTAuthError.UNKNOWN)
            }
        }))

    }

    /**
     * Reports whether an error body is a JSON object whose type field equals NOT_FOUND; for
     * example {"type":"NOT_FOUND"} gives true. A non-JSON body or one without a type field throws
     * JSONException, and reading the stream may throw IOException. The caller turns both into
     * UNKNOWN.
     */
    @Throws(IOException::class, JSONException::class)
    internal fun profileNotFound(responseBody: ResponseBody): Boolean {
        // the body can only be read once
        val body = responseBody.string()
        val json = JSONObject(body)

        Timber.tag(LOG_TAG).d("PROFILE NOT FOUND : %s", body)

        // JSONObject.get throws when the key is missing; == is Kotlin equality here, so a type
        // value that is not that string just yields false.
        return json.get("type") == "NOT_FOUND"
    }

    /**
     * Sends a PUT to me/profile and hands the listener whatever body came back; this method never
     * calls onError, and a transport failure also becomes onProfile(null).
     */
    fun createProfile(onProfileResponse: OnProfileResponse) {
        val profileCall = createProfile(accessToken)

        profileCall.enqueue(RefreshHelper.retryWithRefresh({ token -> createProfile("Bearer $token") }, object : Callback<AmigoProfile> {
            override fun onResponse(
                call: Call<AmigoProfile>,
                response: Response<AmigoProfile>
            ) {
                Timber.tag(LOG_TAG).d("AmigoService : baseUrl %s", baseUrl)
                Timber.tag(LOG_TAG).d("AmigoService : createProfile : response " + response.code() + " : " + response.body())
                // Retrofit's body() is null for non-2xx responses, so an HTTP error reaches the
                // caller as onProfile(null) as well.
                onProfileResponse.onProfile(response.body())
            }

            override fun onFailure(
                call: Call<AmigoProfile>,
                t: Throwable
            ) {
                Timber.tag(LOG_TAG).d(t, "AmigoService : createProfile : error")
                onProfileResponse.onProfile(null)
            }
        }))
    }

    /**
     * Posts the given profile as the request body and maps the error types it recognises in a
     * failed response to specific SVTAuthError values.
     */
    fun updateProfile(amigoProfile: AmigoProfile?, onProfileResponse: OnProfileResponse) {

        // The loader is shown before enqueueing and hidden in both onResponse and onFailure.
        SVTAuth.getInstance().viewManager.showLoader()
        Timber.tag(LOG_TAG).d("AmigoService : updateProfile : called")

        val profileCall = updateProfile(accessToken, amigoProfile)
        profileCall.enqueue(RefreshHelper.retryWithRefresh({ token -> updateProfile("Bearer $token", amigoProfile) }, object : Callback<AmigoProfile> {
            override fun onResponse(
                call: Call<AmigoProfile>,
                response: Response<AmigoProfile>
            ) {

                SVTAuth.getInstance().viewManager.hideLoader()

                val errorBody = response.errorBody()

                // isSuccessful means a 2xx code, and only then is the body passed on; otherwise
                // the error body is parsed by AuthHelper.
                if (response.isSuccessful) {
                    Timber.tag(LOG_TAG).d("AmigoService : updateProfile : response $response")
                    onProfileResponse.onProfile(response.body())
                } else {

                    val unoError = AuthHelper.extractUnoErrorFromErrorBody(errorBody)

                    Timber.tag(LOG_TAG).d("AmigoService : updateProfile : response error : $response")

                    // Example: an error whose type is USERNAME_ALREADY_TAKEN reaches the caller as
                    // USERNAME_ALREADY_TAKEN, INVALID_DATE becomes INVALID_INPUT, and any type not
                    // listed becomes UNKNOWN.
                    when (unoError.type) {
                        "INVALID_DATE" -> onProfileResponse.onError(SVTAuthError.INVALID_INPUT)
                        "BAD_REQUEST" -> onProfileResponse.onError(SVTAuthError.BAD_REQUEST)
                        "USERNAME_BLACKLISTED" -> onProfileResponse.onError(SVTAuthError.USERNAME_BLACKLISTED)
                        "USERNAME_ALREADY_TAKEN" -> onProfileResponse.onError(SVTAuthError.USERNAME_ALREADY_TAKEN)
                        else -> onProfileResponse.onError(SVTAuthError.UNKNOWN)
                    }
                }
            }

            override fun onFailure(
                call: Call<AmigoProfile>,
                t: Throwable
            ) {
                SVTAuth.getInstance().viewManager.hideLoader()
                Timber.tag(LOG_TAG).d("AmigoService : updateProfile : error" + t.localizedMessage + " t " + t)
                onProfileResponse.onError(SVTAuthError.UNKNOWN)
            }
        }))
    }

    fun getDemographics(
        url: String,
        onDemographicsResponse: OnDemographicsResponse
    ) {

        SVTAuth.getInstance().viewManager.showLoader()
        Timber.tag(LOG_TAG).d("AmigoService : getDemographics : called")

        val demographicsCall = getDemographics(accessToken, url)
        demographicsCall.enqueue(RefreshHelper.retryWithRefresh({ accessToken ->
            getDemographics("Bearer $accessToken", url)
        }, object : Callback<Demographics> {
            override fun onResponse(
                call: Call<Demographics>,
                response: Response<Demographics>
            ) {

                SVTAuth.getInstance().viewManager.hideLoader()

                val errorBody = response.errorBody()

                if (response.isSuccessful) {
                    Timber.tag(LOG_TAG).d("AmigoService : updateProfile : response $response")

                    // Storing first means any change event is already posted before the caller's
                    // onSuccess runs.
                    storeDemographics(response.body())
                    onDemographicsResponse.onSuccess(response.body())
                } else {
                    val unoError = AuthHelper.extractUnoErrorFromErrorBody(errorBody)
                    Timber.tag(LOG_TAG).d("AmigoService : updateProfile : response error : $response")

                    // NOT_FOUND is the only error type told apart; every other error response and
                    // any transport failure give UNKNOWN.
                    if (unoError.type == "NOT_FOUND") {
                        onDemographicsResponse.onError(SVTAuthError.DEMOGRAPHICS_NOT_FOUND)
                    } else {
                        onDemographicsResponse.onError(SVTAuthError.UNKNOWN)
                    }
                }
            }

            override fun onFailure(
                call: Call<Demographics>,
                t: Throwable
            ) {
                SVTAuth.getInstance().viewManager.hideLoader()
                Timber.tag(LOG_TAG).d("AmigoService : updateProfile : error" + t.localizedMessage + " t " + t)
                onDemographicsResponse.onError(SVTAuthError.UNKNOWN)
            }
        }))
    }

    /**
     * Replaces the cached demographics. When the new value is non-null and
     * containsUniqueDemographicsComparedTo returns true for the old one, it posts a sticky
     * AmigoDemographicsChangedEvent with new and old values. A null argument clears the cache
     * without an event. Sticky posting lets subscribers that register later still receive the last
     * change.
     */
    private fun storeDemographics(demographics: Demographics?) {

        Timber.tag(LOG_TAG).d("storeDemographics : new = $demographics : old = ${this.demographics}")

        if (demographics != null && demographics.containsUniqueDemographicsComparedTo(this.demographics)) {
            Timber.tag(LOG_TAG).d("storeDemographics : DEMOGRAPHICS CHANGED : fire event")

            EventBus.getDefault().postSticky(AmigoDemographicsChangedEvent(demographics, this.demographics))
        }

        // Assigned only after the event is built, so the event's second argument is the previous
        // value.
        this.demographics = demographics
    }

    /**
     * Full Authorization header value built from TokenStorage, or null when no token pair is
     * stored; Retrofit omits a header whose value is null.
     */
    private val accessToken: String?
        get() {

            // Destructuring takes only the pair's first component as the access token.
            val (accessToken) = TokenStorage.tokenPair ?: return null
            Timber.tag(LOG_TAG).d("AmigoService : getAccessToken")

            return "Bearer $accessToken"
        }

    /**
     * Paths here are relative, so they resolve against baseUrl, which ends with a slash as
     * Retrofit requires.
     */
    private interface AmigoApiClient {
        @GET("me/profile")
        fun getProfile(@Header("Authorization") bearerToken: String?): Call<AmigoProfile>

        /**
         * Creation uses PUT on the same path, while updates use POST with the profile serialised
         * by Gson as the body.
         */
        @PUT("me/profile")
        fun createProfile(@Header("Authorization") bearerToken: String?): Call<AmigoProfile>

        @POST("me/profile")
        fun updateProfile(
            @Header("Authorization") bearerToken: String?,
            @Body profile: AmigoProfile?
        ): Call<AmigoProfile>

        @GET
        fun getDemographics(
            @Header("Authorization") bearerToken: String?,
            @Url url: String
        ): Call<Demographics>

    }

    /**
     * onProfile may receive null, which the methods above use both for an existing profile and for
     * a failed or errored create.
     */
    interface OnProfileResponse {
        fun onProfile(profile: AmigoProfile?)
        fun onError(error: SVTAuthError)
    }

    interface OnDemographicsResponse {
        fun onSuccess(demographics: Demographics?)
        fun onError(error: SVTAuthError)
    }

    companion object {
        internal const val LOG_TAG = "AmigoService"

        /**
         * Volatile, so the unsynchronized first null check in getInstance sees an instance fully
         * published by another thread.
         */
        @Volatile
        private var instance: AmigoService? = null

        /**
         * Read from DuoApp.urls on every access, but the Retrofit client keeps the value it had
         * when init ran.
         */
        @get:JvmStatic
        val baseUrl: String
            get() = DuoApp.urls.amigo + "/amigo/v3/users/"

        /**
         * Double-checked locking: only the first call's context builds the service, and the
         * context argument of any later call is ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): AmigoService {
            // if the instance is null, create a new instance
            if (instance == null) {
                synchronized(AmigoService::class.java) {
                    if (instance == null) {
                        instance = AmigoService(context)
                    }
                }
            }

            // return the instance variable
            return instance!!
        }

        /**
         * Reacts only to null/non-null transitions. Switching directly from one user to another
         * matches neither branch, so the correlation user id stays as it was.
         */
        val userChangeListener =
            SVTAuth.UserChangeListener { newUser, oldUser, _ ->
                val userJustLoggedIn = newUser != null && oldUser == null
                val userJustLoggedOut = newUser == null && oldUser != null

                // A login may create the service through getInstance with the app context. A
                // logout uses instance directly, so it never builds the service just to reset it.
                if (userJustLoggedIn) {
                    // set current userId for amigoService for correlationIds
                    newUser?.userId?.let { getInstance(DuoApp.context).setUserId(it) }
                } else if (userJustLoggedOut) {
                    // reset amigoService userId for correlationId
                    instance?.resetUserId()
                }
            }
    }
}
