/*
 * Retrofit description of three JSON POST registration endpoints: by email, by Google token and by
 * Apple token. Each method only builds a Call, and nothing is sent until the caller executes or
 * enqueues it.
 */
package se.norsazo.uno.auth.api.sdk.registration

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface RegistrationApi {
   @Headers("Content-Type: application/json")
   @POST("registration/email")
   fun registerWithEmail(@Body body: RegisterWithEmailRequest): Call<RegisterWithEmailResponse>

   /**
    * RegistrationClient sends both challenge fields as null when no Challenge is given.
    */
   data class RegisterWithEmailRequest(
      val email: String,
      val approvedTermsVersion: Int,
      val challenge: String?,
      val challengeMethod: String?
   )

   /**
    * Email registration returns only a message and no tokens.
    */
   data class RegisterWithEmailResponse(
      val message: String
   )

   @Headers("Content-Type: application/json")
   @POST("registration/google")
   fun registerWithGoogle(@Body body: RegisterWithSocialRequest): Call<RegisterWithSocialResponse>

   @Headers("Content-Type: application/json")
   @POST("registration/apple")
   fun registerWithApple(@Body body: RegisterWithSocialRequest): Call<RegisterWithSocialResponse>

   /**
    * Google and Apple share this body, so the provider is chosen only by the endpoint path.
    */
   data class RegisterWithSocialRequest(
      val externalToken: String,
      val approvedTermsVersion: Int
   )

   data class RegisterWithSocialResponse(
      val accessToken: String,
      val refreshToken: String
   )
}
