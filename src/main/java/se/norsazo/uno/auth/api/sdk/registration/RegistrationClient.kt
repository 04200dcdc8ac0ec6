/*
 * Blocking registration calls that turn HTTP results into typed outcomes. Each method builds a
 * request, runs it synchronously on the calling thread, and on success returns either nothing
 * (email) or a TokenPair (Google, Apple). On a non-success status it parses the error body, writes
 * one log line through the parent client, and maps the server's error type to an enum constant by
 * exact name, falling back to UNKNOWN. Network failures from execute() propagate as IOException.
 */
@file:Suppress("DEPRECATION_ERROR")

package se.norsazo.uno.auth.api.sdk.registration

import java.io.IOException
import se.norsazo.uno.auth.api.sdk.APIErrorResponse
import se.norsazo.uno.auth.api.sdk.Challenge
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.Option
import se.norsazo.uno.auth.api.sdk.UnexpectedEmptyBodyError
import se.norsazo.uno.auth.api.sdk.UnoAuthAPIClient
import se.norsazo.uno.auth.api.sdk.token.TokenPair

class RegistrationClient(private val parent: UnoAuthAPIClient) {

  /**
   * Created once per client from the parent's Retrofit instance and reused for every call.
   */
  private val registrationService = parent.retrofit.create(RegistrationApi::class.java)

  @Throws(IOException::class)
  fun registerWithEmail(
    email: String,
    approvedTermsVersion: Int,
    challenge: Challenge? = null
  ): Option<RegisterWithEmailError> {
    // execute() blocks, and a non-2xx status does not throw; it only makes isSuccessful false.
    val response = this.registrationService.registerWithEmail(
      RegistrationApi.RegisterWithEmailRequest(
        email,
        approvedTermsVersion,
        challenge?.challenge,
        challenge?.method?.method
      )
    ).execute()
    if (response.isSuccessful) {
      // None means success, because email registration hands back no tokens.
      return Option.None
    } else {
      val error = RegisterWithEmailError.UNKNOWN
      val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
      // Produces lines such as "POST /registration/email -> status: type | message". The " | hint:
      // ..." segment is appended only when hint is non-null.
      parent.log("${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" } ?: ""}")
      // The match is exact and case-sensitive: a type of "EMAIL_ALREADY_EXISTS" maps to that
      // constant, while any unmatched type gives UNKNOWN.
      return Option.Some(RegisterWithEmailError.values().firstOrNull { it.name == errorResponse.type } ?: error)
    }
  }

  /**
   * Constant names must equal the server's error type strings, because renaming one sends that
   * error to UNKNOWN.
   */
  enum class RegisterWithEmailError {
    INTERNAL_SERVER_ERROR,
    INVALID_CLIENT,
    TOO_MANY_REQUESTS,
    INVALID_REQUEST,
    INVALID_EMAIL_FORMAT,
    DOMAIN_NOT_ALLOWED,
    INVALID_TERMS_VERSION,
    EMAIL_ALREADY_EXISTS,
    EMAIL_SENDING_FAILED,
    UNKNOWN
  }

  @Throws(IOException::class)
  fun registerWithGoogle(
    googleToken: String,
    approvedTermsVersion: Int
  ): Either<RegisterWithGoogleError, TokenPair> {
    val response = this.registrationService.registerWithGoogle(
      RegistrationApi.RegisterWithSocialRequest(
        googleToken,
        approvedTermsVersion
      )
    ).execute()
    if (response.isSuccessful) {
      // A successful status with no body throws instead of returning partial tokens.
      val success = response.body() ?: throw UnexpectedEmptyBodyError()
      return Either.Right(
        TokenPair(
          accessToken = success.accessToken,
          refreshToken = success.refreshToken
        )
      )
    } else {
      val error = RegisterWithGoogleError.UNKNOWN
      val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
      parent.log("${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" } ?: ""}")
      // Mapping works as in registerWithEmail, but the error goes in Left and tokens in Right.
      return Either.Left(
        RegisterWithGoogleError.values().firstOrNull { it.name == errorResponse.type } ?: error
      )
    }
  }

  /**
   * Same lookup rule as the email errors, plus codes that only token-based registration can
   * return.
   */
  enum class RegisterWithGoogleError {
    INTERNAL_SERVER_ERROR,
    INVALID_CLIENT,
    TOO_MANY_REQUESTS,
    INVALID_REQUEST,
    INVALID_EMAIL_FORMAT,
    DOMAIN_NOT_ALLOWED,
    INVALID_TERMS_VERSION,
    SOCIAL_ACCOUNT_INSUFFICIENT,
    INVALID_EXTERNAL_TOKEN,
    SOCIAL_ID_ALREADY_EXISTS,
    EMAIL_ALREADY_EXISTS,
    USER_SCHEDULED_FOR_DELETION,
    UNKNOWN
  }

  @Throws(IOException::class, UnexpectedEmptyBodyError::class)
  fun registerWithApple(
    appleToken: String,
    approvedTermsVersion: Int
  ): Either<RegisterWithAppleError, TokenPair> {
    val response = this.registrationService.registerWithApple(
      RegistrationApi.RegisterWithSocialRequest(
        appleToken,
        approvedTermsVersion
      )
    ).execute()
    if (response.isSuccessful) {
      // Same as the Google flow: an empty successful body throws UnexpectedEmptyBodyError.
      val success = response.body() ?: throw UnexpectedEmptyBodyError()
      return Either.Right(
        TokenPair(
          accessToken = success.accessToken,
          refreshToken = success.refreshToken
        )
      )
    } else {
      val error = RegisterWithAppleError.UNKNOWN
      val errorResponse = APIErrorResponse.parseFromRetrofitResponse(response)
      parent.log("${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${errorResponse.status}: ${errorResponse.type} | ${errorResponse.message}${errorResponse.hint?.let { " | hint: $it" } ?: ""}")
      // An unrecognised type, such as one only Google emits, still resolves to UNKNOWN here.
      return Either.Left(
        RegisterWithAppleError.values().firstOrNull { it.name == errorResponse.type } ?: error
      )
    }
  }

  /**
   * Listed separately from the Google errors so each call's Left type stays distinct, though the
   * constants currently match.
   */
  enum class RegisterWithAppleError {
    INTERNAL_SERVER_ERROR,
    INVALID_CLIENT,
    TOO_MANY_REQUESTS,
    INVALID_REQUEST,
    INVALID_EMAIL_FORMAT,
    DOMAIN_NOT_ALLOWED,
    INVALID_TERMS_VERSION,
    SOCIAL_ACCOUNT_INSUFFICIENT,
    INVALID_EXTERNAL_TOKEN,
    SOCIAL_ID_ALREADY_EXISTS,
    EMAIL_ALREADY_EXISTS,
    USER_SCHEDULED_FOR_DELETION,
    UNKNOWN
  }
}
