/*
 * Retrofit declarations for the email and social login calls, each a POST with a JSON body. Email
 * login takes two calls: the start call sends the email and optional challenge fields and returns
 * no body. The confirm call sends the email with its code and returns the access and refresh
 * tokens. Google and Apple each trade an external token for those tokens in one call.
 */
package se.norsazo.uno.auth.api.sdk.login

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface LoginApi {
    data class StartLoginWithEmailRequest(val email: String, val challenge: String?, val challengeMethod: String?)

    @POST("login/email")
    @Headers("Content-Type: application/json")
    fun startLoginWithEmail(@Body body: StartLoginWithEmailRequest): Call<Void>

    data class ConfirmLoginWithEmailRequest(val email: String, val code: String, val challengeVerifier: String?)

    data class SuccessfulLoginResponse(val accessToken: String, val refreshToken: String)

    @POST("login/email/confirm")
    @Headers("Content-Type: application/json")
    fun confirmLoginWithEmail(@Body body: ConfirmLoginWithEmailRequest): Call<SuccessfulLoginResponse>

    data class LoginWithSocialRequest(val externalToken: String)

    @POST("login/google")
    @Headers("Content-Type: application/json")
    fun loginWithGoogle(@Body body: LoginWithSocialRequest): Call<SuccessfulLoginResponse>

    @POST("login/apple")
    @Headers("Content-Type: application/json")
    fun loginWithApple(@Body body: LoginWithSocialRequest): Call<SuccessfulLoginResponse>
}
