/*
 * Declares Retrofit HTTP calls for the signed-in user under the "users/me" paths: reading the
 * profile, checking and accepting terms, changing the email, adding a phone number, and linking or
 * unlinking a Google account. Every method takes the Authorization header value exactly as the
 * caller passes it and returns a Call that the caller must execute or enqueue. The email and phone
 * changes are split into a start call carrying the address or number and a confirm call carrying a
 * code. The nested data classes are the request and response bodies.
 */
package se.norsazo.uno.auth.api.sdk.users.current

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT

interface CurrentUserApi {
    @GET("users/me/")
    fun getSelf(@Header("Authorization") authorization: String): Call<UserResponse>

    @GET("users/me/terms/status")
    @Headers("Content-Type: application/json")
    fun getAcceptedTermsStatus(@Header("Authorization") authorization: String): Call<AcceptedTermsStatusResponse>

    /**
     * Returns Call<Void>, so success is read only from the response status, not from a body.
     */
    @PATCH("users/me/terms")
    @Headers("Content-Type: application/json")
    fun patchAcceptedTerms(@Header("Authorization") authorization: String, @Body patchTerms: PatchAcceptedTermsRequest): Call<Void>

    @POST("users/me/email/resendVerification")
    fun resendEmailVerification(@Header("Authorization") authorization: String): Call<ResendEmailVerificationResponse>

    /**
     * Sends the new address; the matching confirm call below must follow with the code.
     */
    @PATCH("users/me/email")
    @Headers("Content-Type: application/json")
    fun startUpdatingEmail(@Header("Authorization") authorization: String, @Body body: StartUpdatingEmailRequest): Call<StartUpdatingEmailResponse>

    @POST("users/me/email/confirmChange")
    @Headers("Content-Type: application/json")
    fun confirmUpdatingEmail(@Header("Authorization") authorization: String, @Body body: ConfirmUpdatingEmailRequest): Call<ConfirmUpdatingEmailResponse>

    /**
     * PUT here sends the number; confirmAddPhoneNumber then submits the code.
     */
    @PUT("users/me/phone")
    @Headers("Content-Type: application/json")
    fun startAddPhoneNumber(@Header("Authorization") authorization: String, @Body body: StartAddPhoneNumberRequest): Call<StartAddPhoneNumberResponse>

    @POST("users/me/phone/confirm")
    @Headers("Content-Type: application/json")
    fun confirmAddPhoneNumber(@Header("Authorization") authorization: String, @Body body: ConfirmAddPhoneNumberRequest): Call<Void>

    @PUT("users/me/google")
    @Headers("Content-Type: application/json")
    fun addGoogleAccount(@Header("Authorization") authorization: String, @Body body: AddGoogleAccountRequest): Call<Void>

    /**
     * Carries no body; the link to remove is identified only by the authorization header.
     */
    @DELETE("users/me/google")
    fun removeGoogleAccount(@Header("Authorization") authorization: String): Call<Void>

    /**
     * accounts lists each linked identity with its type, value and whether it is verified.
     */
    data class UserResponse(val userId: String, val termsVersion: Int, val accounts: List<Account>) {
        data class Account(val type: String, val value: String, val verified: Boolean)
    }

    data class AcceptedTermsStatusResponse(val latestTermsVersion: Int, val isLatest: Boolean)

    /**
     * Sends the terms version the user accepted.
     */
    data class PatchAcceptedTermsRequest(val approvedTermsVersion: Int)

    data class ResendEmailVerificationResponse(val message: String)

    data class StartUpdatingEmailRequest(val email: String)

    data class StartUpdatingEmailResponse(val message: String)

    data class ConfirmUpdatingEmailRequest(val code: String)

    data class ConfirmUpdatingEmailResponse(val message: String)

    data class StartAddPhoneNumberRequest(val phone: String)

    data class StartAddPhoneNumberResponse(val message: String)

    data class ConfirmAddPhoneNumberRequest(val code: String)

    data class AddGoogleAccountRequest(val externalToken: String)
}
