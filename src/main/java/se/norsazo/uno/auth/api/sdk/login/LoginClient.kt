/*
 * Wraps a Retrofit login service for email-code, Google and Apple sign-in. Each public method
 * builds a request and runs it synchronously with execute(). A success becomes None, or a
 * TokenPair taken from the response body. A failure is parsed as an API error and logged through
 * the parent client. Its type string is then matched by name to the method's error enum, falling
 * back to UNKNOWN. The two social logins share resultFromResponse, which also attaches a hint when
 * the email is unverified.
 */
@file:Suppress("DEPRECATION_ERROR")

package se.norsazo.uno.auth.api.sdk.login

import retrofit2.Response
import se.norsazo.uno.auth.api.sdk.APIErrorResponse
import se.norsazo.uno.auth.api.sdk.Challenge
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.Either.Left
import se.norsazo.uno.auth.api.sdk.Either.Right
import se.norsazo.uno.auth.api.sdk.Option
import se.norsazo.uno.auth.api.sdk.Option.None
import se.norsazo.uno.auth.api.sdk.Option.Some
import se.norsazo.uno.auth.api.sdk.UnexpectedEmptyBodyError
import se.norsazo.uno.auth.api.sdk.UnoAuthAPIClient
import se.norsazo.uno.auth.api.sdk.login.LoginApi.ConfirmLoginWithEmailRequest
import se.norsazo.uno.auth.api.sdk.login.LoginApi.LoginWithSocialRequest
import se.norsazo.uno.auth.api.sdk.login.LoginApi.StartLoginWithEmailRequest
import se.norsazo.uno.auth.api.sdk.token.TokenPair

/**
 * The parent supplies both the Retrofit instance used to build loginService and the log sink used
 * for every failed call.
 */
class LoginClient(private val parent: UnoAuthAPIClient) {

    /**
     * Constant names must equal the API's error type strings exactly, because failures are mapped
     * by name comparison, with UNKNOWN for anything else.
     */
    enum class StartLoginWithEmailError {
        INTERNAL_SERVER_ERROR,
        INVALID_CLIENT,
        TOO_MANY_REQUESTS,
        INVALID_REQUEST,
        INVALID_EMAIL_FORMAT,
        USER_SCHEDULED_FOR_DELETION,
        USER_NOT_FOUND,
        EMAIL_SENDING_FAILED,
        UNKNOWN
    }

    /**
     * Starts the email to verification code login flow.
     * @param email The email to verify
     * @param challenge The challenge for this login attempt.
     */
    fun startLoginWithEmail(email: String, challenge: Challenge? = null): Option<StartLoginWithEmailError> {
        // execute() blocks the calling thread until the HTTP call completes; a null challenge
        // sends null for both challenge fields.
        val response = loginService.startLoginWithEmail(
            StartLoginWithEmailRequest(email, challenge?.challenge, challenge?.method?.method)
        ).execute()
        if (response.isSuccessful) {
            // No payload is expected on success, so None means the flow started without error.
            return None
        } else {
            val error = StartLoginWithEmailError.UNKNOWN
            val apiError = APIErrorResponse.parseFromRetrofitResponse(response)
            parent.log("${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${apiError.status}: ${apiError.type} | ${apiError.message}${apiError.hint?.let { " | hint: $it" } ?: ""}")
            // A type of "USER_NOT_FOUND" maps to USER_NOT_FOUND, while an unlisted or null type
            // such as "RATE_LIMITED" yields UNKNOWN.
            val parsedError = StartLoginWithEmailError.values().find { it.name == apiError.type } ?: error
            return Some(parsedError)
        }
    }

    enum class ConfirmLoginWithEmailError {
        INTERNAL_SERVER_ERROR,
        INVALID_CLIENT,
        TOO_MANY_REQUESTS,
        INVALID_REQUEST,
        INVALID_EMAIL_FORMAT,
        INVALID_SECRET,
        UNKNOWN
    }

    /**
     * Finishing the email to verification code login flow.
     * @param email The email
     * @param code The verification code
     * @param challengeVerifier The challengeVerifier. If you supplied the challenge parameter to the startLoginWithEmail
     *                          function you also need to supply the challengeVerifier here.
     */
    fun confirmLoginWithEmail(email: String, code: String, challengeVerifier: String? = null): Either<ConfirmLoginWithEmailError, TokenPair> {
        val response = loginService.confirmLoginWithEmail(
            ConfirmLoginWithEmailRequest(email, code, challengeVerifier)
        ).execute()
        if (response.isSuccessful) {
            // A 2xx response without a body is treated as exceptional and thrown, not returned as
            // a Left.
            val body = response.body() ?: throw UnexpectedEmptyBodyError()
            return Right(TokenPair(body.accessToken, body.refreshToken))
        } else {
            val error = ConfirmLoginWithEmailError.UNKNOWN
            val apiError = APIErrorResponse.parseFromRetrofitResponse(response)
            parent.log("${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${apiError.status}: ${apiError.type} | ${apiError.message}${apiError.hint?.let { " | hint: $it" } ?: ""}")
            val parsedError = ConfirmLoginWithEmailError.values().find { it.name == apiError.type } ?: error
            return Left(parsedError)
        }
    }

    /**
     * Carries the server's hint text, filled only when the error type is EMAIL_NOT_VERIFIED.
     */
    data class UnverifiedEmailHint(val hint: String)

    enum class LoginWithGoogleError {
        INTERNAL_SERVER_ERROR,
        INVALID_CLIENT,
        TOO_MANY_REQUESTS,
        INVALID_REQUEST,
        INVALID_EXTERNAL_TOKEN,
        USER_SCHEDULED_FOR_DELETION,
        EMAIL_NOT_VERIFIED,
        USER_NOT_FOUND,
        UNKNOWN
    }

    /**
     * Left pairs the mapped error with an optional UnverifiedEmailHint; Right holds the access and
     * refresh tokens.
     */
    fun loginWithGoogle(googleToken: String): Either<Pair<LoginWithGoogleError, UnverifiedEmailHint?>, TokenPair> =
        resultFromResponse(
            loginService.loginWithGoogle(LoginWithSocialRequest(googleToken)).execute(),
            LoginWithGoogleError.UNKNOWN
        )

    enum class LoginWithAppleError {
        INTERNAL_SERVER_ERROR,
        INVALID_CLIENT,
        TOO_MANY_REQUESTS,
        INVALID_REQUEST,
        INVALID_EXTERNAL_TOKEN,
        USER_SCHEDULED_FOR_DELETION,
        EMAIL_NOT_VERIFIED,
        USER_NOT_FOUND,
        UNKNOWN
    }

    fun loginWithApple(appleToken: String): Either<Pair<LoginWithAppleError, UnverifiedEmailHint?>, TokenPair> =
        resultFromResponse(
            loginService.loginWithApple(LoginWithSocialRequest(appleToken)).execute(),
            LoginWithAppleError.UNKNOWN
        )

    /**
     * defaultError is both the fallback value and the source of the enum whose constants are
     * searched, so T's names must match API error types.
     */
    private fun <T : Enum<*>> resultFromResponse(
        response: Response<LoginApi.SuccessfulLoginResponse>,
        defaultError: T
    ): Either<Pair<T, UnverifiedEmailHint?>, TokenPair> {
        if (response.isSuccessful) {
            val body = response.body() ?: throw UnexpectedEmptyBodyError()
            return Right(TokenPair(body.accessToken, body.refreshToken))
        } else {
            val error = defaultError
            val apiError = APIErrorResponse.parseFromRetrofitResponse(response)
            // The hint is kept only when the type is exactly EMAIL_NOT_VERIFIED and a hint is
            // present; any other error gets null even if the server sent one.
            val hint = if (apiError.type == "EMAIL_NOT_VERIFIED") apiError.hint?.let { UnverifiedEmailHint(it) } else null
            parent.log("${response.raw().request().method()} ${response.raw().request().url().encodedPath()} -> ${apiError.status}: ${apiError.type} | ${apiError.message}${apiError.hint?.let { " | hint: $it" } ?: ""}")
            // Reflection lists every constant of defaultError's enum, so passing
            // LoginWithAppleError.UNKNOWN lets "USER_NOT_FOUND" resolve to
            // LoginWithAppleError.USER_NOT_FOUND.
            val parsedError = error.javaClass.enumConstants.find { it.name == apiError.type } ?: error
            return Left(Pair(parsedError, hint))
        }
    }

    /**
     * Initialized during construction, before any method can run, from the parent's Retrofit
     * configuration.
     */
    private val loginService = parent.retrofit.create(LoginApi::class.java)
}
