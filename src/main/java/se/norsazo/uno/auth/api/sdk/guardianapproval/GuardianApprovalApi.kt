/*
 * Retrofit interface for the guardian-approval endpoints. Each call takes the full Authorization
 * header value and returns a Call that has not yet run. Bodies are Gson-mapped data classes, so
 * property names are the JSON field names.
 */
package se.norsazo.uno.auth.api.sdk.guardianapproval

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface GuardianApprovalApi {
    data class NeedsGuardianPermissionRequest(val birthYear: Int)

    data class NeedsGuardianPermissionResponse(val state: String)

    /**
     * Paths are relative, so they resolve against the client's base URL path.
     */
    @POST("guardian-approval/check")
    @Headers("Content-Type: application/json")
    fun needsGuardianPermission(@Header("Authorization") authorization: String, @Body body: NeedsGuardianPermissionRequest): Call<NeedsGuardianPermissionResponse>

    data class SendRequestMailRequest(val guardianEmail: String)

    @POST("guardian-approval/request")
    @Headers("Content-Type: application/json")
    fun sendGuardianApprovalRequestMail(@Header("Authorization") authorization: String, @Body body: SendRequestMailRequest): Call<GuardianApprovalState>

    /**
     * The trailing slash is part of the path, so this request goes to guardian-approval/ exactly.
     */
    @GET("guardian-approval/")
    fun getGuardianApprovalState(@Header("Authorization") authorization: String): Call<GuardianApprovalState>
}
