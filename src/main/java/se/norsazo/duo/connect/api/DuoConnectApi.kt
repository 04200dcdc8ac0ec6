/*
 * Retrofit interface for the Duo Connect user endpoints. It reads and patches the current user's
 * settings and reports a sub-app location. Each method takes the full Authorization header value
 * as given and returns a Call that runs only when executed or enqueued.
 */
package se.norsazo.duo.connect.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.PUT

interface DuoConnectApi {
    @PATCH("/v1/users/me/settings")
    @Headers("Content-Type: application/json")
    fun patchUserSettings(@Header("Authorization") bearerToken: String, @Body body: UserSettingsRequest): Call<Void>

    @GET("/v1/users/me/settings")
    @Headers("Content-Type: application/json")
    fun getUserSettings(@Header("Authorization") bearerToken: String): Call<UserSettingsResponse>

    @PUT("/v1/users/me/subAppLocation")
    @Headers("Content-Type: application/json")
    fun putSubAppLocation(@Header("Authorization") bearerToken: String, @Body body: SubAppLocationRequest): Call<Void>

    data class UserSettingsResponse(
            val settings: UserSettingsData
    ) {
        companion object {
            /**
             * Nested in the companion, so from outside it is named
             * UserSettingsResponse.Companion.UserSettingsData. Both fields are nullable, which is
             * why updateUserSettings checks shareLocation before using it.
             */
            data class UserSettingsData(val userId: String?, val shareLocation: Boolean?)
        }
    }
    data class UserSettingsRequest(
            val shareLocation: Boolean?
    )

    data class SubAppLocationRequest(
            val subApp: String?,
            val path: String?,
            val displayName: String?
        )
}
