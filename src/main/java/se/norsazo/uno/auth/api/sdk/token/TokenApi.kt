/*
 * Declares Retrofit endpoints for refreshing, revoking and fetching ID tokens; each returns an
 * unexecuted Call, with its JSON body types declared beside it.
 */
package se.norsazo.uno.auth.api.sdk.token

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface TokenApi {
  data class RefreshRequest(val refreshToken: String)
  data class RefreshResponse(val accessToken: String, val refreshToken: String)

  @POST("token/refresh")
  @Headers("Content-Type: application/json")
  fun refresh(@Body body: RefreshRequest): Call<RefreshResponse>

  data class RevokeRequest(val refreshToken: String)

  @POST("token/revoke")
  @Headers("Content-Type: application/json")
  fun revoke(@Body body: RevokeRequest): Call<Void>

  data class GetIDTokenResponse(val idToken: String)

  /**
   * The Authorization value is sent exactly as given, and all scopes travel in the one scope query
   * parameter.
   */
  @POST("token/id")
  @Headers("Content-Type: application/json")
  fun getIDToken(@Header("Authorization") auth: String, @Query("scope") scope: String): Call<GetIDTokenResponse>
}
