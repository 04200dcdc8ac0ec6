/*
 * Runs three login flows of the auth SDK client (email start, email confirm, Google token) off the
 * main thread and turns each SDK result into a callback on the main thread. Each flow wraps one
 * blocking client call in a Single that subscribes on the io scheduler and observes on the Android
 * main thread, so onSuccess and onFailure run on the main thread. The email flow is two calls that
 * share lastChallengeSecret. startLoginWithEmail makes and keeps a random secret and sends only
 * its S256 hash. confirmLoginWithEmail later sends the raw secret as the verifier, together with
 * the code. SDK error enums are mapped onto SVTAuthError values, some directly and some through
 * shared failure helpers.
 */
package se.norsazo.duo.auth.services

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.sentry.SentryLevel
import java.security.SecureRandom
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.helpers.hashSecretUsingS256Method
import se.norsazo.duo.http.unoAuthClient
import se.norsazo.uno.auth.api.sdk.Challenge
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.Option
import se.norsazo.uno.auth.api.sdk.login.LoginClient
import timber.log.Timber

object UnoAuthLoginService {
    private const val LOG_TAG = "UnoAuthLoginService"

    /**
     * Alphabet for the login secret: 26 upper-case letters, 26 lower-case letters and 10 digits,
     * 62 characters in all.
     */
    private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    /**
     * Raw secret from the most recent newLoginChallenge call. Each new challenge overwrites it,
     * confirmLoginWithEmail reads it, and it is cleared only after a successful confirmation. If
     * confirmation runs before any start, or after a success, null is sent as the verifier.
     */
    private var lastChallengeSecret: String? = null

    /**
     * The hashed challenge plus the method that names how it was derived, as sent to the server
     * inside a Challenge.
     */
    data class ChallengePair(val challenge: String, val method: Challenge.Method)

    /**
     * Creates a fresh secret, stores it in lastChallengeSecret and returns only its hashed form.
     * Calling it again discards the previous secret, so a confirmation for an earlier start can no
     * longer send the matching verifier.
     */
    fun newLoginChallenge(): ChallengePair {
        val allowedCharacters = ALPHANUMERIC
        val random = SecureRandom()
        val secretLength = 32
        /**
         * Each of the 32 positions draws an index from 0 to 61 with SecureRandom, so there are
         * 62^32 possible secrets, about 190 bits. For example, index 0 gives 'A' and index 61
         * gives '9'.
         */
        val secretChars =
            (0 ..< secretLength).map { allowedCharacters[random.nextInt(allowedCharacters.length)] }
        val secret = secretChars.joinToString("")
        /**
         * The raw value is stored before hashing, because confirmLoginWithEmail sends the raw
         * value back, not the hash.
         */
        lastChallengeSecret = secret

        val savedChallenge = hashSecretUsingS256Method(secret)

        /**
         * The method is fixed to S256 to match the hashSecretUsingS256Method call above.
         */
        return ChallengePair(savedChallenge, Challenge.Method.S256)
    }

    /**
     * Starts the email login. The challenge is built inside the background callable, so
     * lastChallengeSecret is replaced on the io thread on every call, even if the request then
     * fails. The SDK returns an Option of an error, so None is the success case and Some holds the
     * reason.
     */
    fun startLoginWithEmail(
        email: String,
        onSuccess: () -> Unit,
        onFailure: (failureType: SVTAuthError) -> Unit,
    ) {
        Single
            .fromCallable {
                val challenge = newLoginChallenge()
                unoAuthClient.login.startLoginWithEmail(
                    email = email,
                    challenge =
                        Challenge(
                            challenge = challenge.challenge,
                            method = challenge.method,
                        ),
                )
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    when (result) {
                        is Option.None -> {
                            Timber.tag(
                                LOG_TAG,
                            ).i("successfully started login with email")
                            // No tokens come back at this step; the caller's next step is
                            // confirmLoginWithEmail with the received code, which relies on the
                            // secret stored when the challenge was built.
                            onSuccess()
                        }

                        is Option.Some -> {
                            Timber.tag(LOG_TAG).e(
                                "failed to start login with email: ${result.value}",
                            )
                            when (result.value) {
                                LoginClient.StartLoginWithEmailError.UNKNOWN -> {
                                    onUnknownFailure(onFailure)
                                }

                                LoginClient.StartLoginWithEmailError.INVALID_CLIENT -> {
                                    onInvalidClient(onFailure)
                                }

                                // Server errors are reported as UNKNOWN directly rather than
                                // through onUnknownFailure.
                                LoginClient.StartLoginWithEmailError.INTERNAL_SERVER_ERROR -> {
                                    onFailure(SVTAuthError.UNKNOWN)
                                }

                                // User-related errors
                                LoginClient.StartLoginWithEmailError.USER_NOT_FOUND -> {
                                    onFailure(SVTAuthError.USER_NOT_FOUND)
                                }

                                LoginClient.StartLoginWithEmailError.USER_SCHEDULED_FOR_DELETION -> {
                                    onFailure(SVTAuthError.USER_SCHEDULED_FOR_DELETION)
                                }

                                // Email-related errors
                                LoginClient.StartLoginWithEmailError.INVALID_EMAIL_FORMAT -> {
                                    onFailure(SVTAuthError.EMAIL_FORMAT_ERROR)
                                }

                                LoginClient.StartLoginWithEmailError.EMAIL_SENDING_FAILED -> {
                                    onFailure(SVTAuthError.FAILED_TO_SEND_EMAIL)
                                }

                                // Request-related errors
                                LoginClient.StartLoginWithEmailError.INVALID_REQUEST -> {
                                    onInvalidRequest(onFailure)
                                }

                                // In this flow rate limiting maps straight to an email-specific
                                // error, whereas the confirm and Google flows go through
                                // onTooManyRequests.
                                LoginClient.StartLoginWithEmailError.TOO_MANY_REQUESTS -> {
                                    onFailure(SVTAuthError.EMAIL_REQUEST_RATE_EXCEEDED)
                                }
                            }
                        }
                    }
                },
                { error ->
                    Timber.tag(LOG_TAG).e(error, "failed to login with email")
                    // Any exception thrown by the blocking call, such as a network failure, ends
                    // up here and is reported as UNKNOWN. The secret stored at the start is kept.
                    onFailure(SVTAuthError.UNKNOWN)
                },
            )
    }

    /**
     * Finishes the email login by sending the code with the raw secret from the last
     * startLoginWithEmail. Here Either.Left carries the error and Right carries the tokens. The
     * secret is read on the io thread when the callable runs, not at the moment this method is
     * called.
     */
    fun confirmLoginWithEmail(
        email: String,
        code: String,
        onSuccess: (result: TokenPair) -> Unit,
        onFailure: (failureType: SVTAuthError) -> Unit,
    ) {
        Single
            .fromCallable {
                unoAuthClient.login.confirmLoginWithEmail(
                    email = email,
                    code = code,
                    challengeVerifier = lastChallengeSecret,
                )
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    when (result) {
                        is Either.Left -> {
                            Timber.tag(LOG_TAG).e(
                                "failed to confirm login with email: ${result.value}",
                            )
                            when (result.value) {
                                LoginClient.ConfirmLoginWithEmailError.UNKNOWN -> {
                                    onUnknownFailure(onFailure)
                                }

                                LoginClient.ConfirmLoginWithEmailError.INVALID_CLIENT -> {
                                    onInvalidClient(onFailure)
                                }

                                LoginClient.ConfirmLoginWithEmailError.INTERNAL_SERVER_ERROR -> {
                                    onFailure(SVTAuthError.UNKNOWN)
                                }

                                // Challenge/secret verification errors
                                LoginClient.ConfirmLoginWithEmailError.INVALID_SECRET -> {
                                    // INVALID_SECRET from the server is shown to the user as a
                                    // verification code that was not accepted.
                                    onFailure(
                                        SVTAuthError.EMAIL_VERIFICATION_CODE_WAS_NOT_ACCEPTED,
                                    )
                                }

                                // Email validation errors
                                LoginClient.ConfirmLoginWithEmailError.INVALID_EMAIL_FORMAT -> {
                                    onFailure(SVTAuthError.EMAIL_FORMAT_ERROR)
                                }

                                // Request-related errors
                                LoginClient.ConfirmLoginWithEmailError.INVALID_REQUEST -> {
                                    onInvalidRequest(onFailure)
                                }

                                LoginClient.ConfirmLoginWithEmailError.TOO_MANY_REQUESTS -> {
                                    onTooManyRequests(onFailure)
                                }
                            }
                        }
                        is Either.Right -> {
                            Timber.tag(LOG_TAG).i(
                                "successfully logged in with email",
                            )
                            // Cleared only on success, so after a rejected code the user can retry
                            // with the same secret without starting the login again.
                            lastChallengeSecret = null
                            // Copies the two tokens out of the SDK result into the app's
                            // TokenPair.
                            onSuccess(
                                TokenPair(
                                    accessToken = result.value.accessToken,
                                    refreshToken = result.value.refreshToken,
                                ),
                            )
                        }
                    }
                },
                { error ->
                    Timber.tag(LOG_TAG).e(error, "failed to confirm login with email")
                    // Only thrown exceptions reach this handler; SDK error values are handled in
                    // the branch above.
                    onFailure(SVTAuthError.UNKNOWN)
                },
            )
    }

    /**
     * Logs in with a token obtained from Google. It uses no challenge and leaves
     * lastChallengeSecret untouched. The failure callback's second argument can be non-null only
     * in the EMAIL_NOT_VERIFIED branch.
     */
    fun loginWithGoogle(
        externalToken: String,
        onSuccess: (result: TokenPair) -> Unit,
        onFailure: (failureType: SVTAuthError, emailThatShouldBeVerified: String?) -> Unit,
    ) {
        Single
            .fromCallable {
                unoAuthClient.login.loginWithGoogle(
                    googleToken = externalToken,
                )
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    when (result) {
                        is Either.Left -> {
                            Timber.tag(LOG_TAG).e(
                                "failed to login with google: ${result.value}",
                            )
                            // The error value is a pair. first is the error kind, and second is an
                            // optional hint object that is read only for an unverified email.
                            when (result.value.first) {
                                LoginClient.LoginWithGoogleError.UNKNOWN -> {
                                    // The two-argument callback is passed through
                                    // onFailureWithNullHint before it goes to the same helpers
                                    // that the email flows call with their one-argument callbacks.
                                    onUnknownFailure(onFailureWithNullHint(onFailure))
                                }

                                LoginClient.LoginWithGoogleError.INVALID_CLIENT -> {
                                    onInvalidClient(onFailureWithNullHint(onFailure))
                                }

                                LoginClient.LoginWithGoogleError.INTERNAL_SERVER_ERROR -> {
                                    onFailure(SVTAuthError.UNKNOWN, null)
                                }

                                // User-related errors
                                LoginClient.LoginWithGoogleError.USER_NOT_FOUND -> {
                                    onFailure(
                                        SVTAuthError.GOOGLE_USER_NOT_FOUND,
                                        null,
                                    )
                                }

                                LoginClient.LoginWithGoogleError.USER_SCHEDULED_FOR_DELETION -> {
                                    onFailure(
                                        SVTAuthError.USER_SCHEDULED_FOR_DELETION,
                                        null,
                                    )
                                }

                                // Email verification errors
                                LoginClient.LoginWithGoogleError.EMAIL_NOT_VERIFIED -> {
                                    // Both the hint and its text can be absent, so email may be
                                    // null even in this branch.
                                    val hint = result.value.second
                                    val email = hint?.hint
                                    // Reported to Sentry at INFO level before the caller is
                                    // notified.
                                    SentryHelper.logEvent(
                                        "got EMAIL_NOT_VERIFIED from login with Google",
                                        level = SentryLevel.INFO,
                                    )
                                    onFailure(
                                        SVTAuthError.EMAIL_MUST_BE_VERIFIED_GOOGLE,
                                        email,
                                    )
                                }

                                // Token validation errors
                                LoginClient.LoginWithGoogleError.INVALID_EXTERNAL_TOKEN -> {
                                    onFailure(
                                        SVTAuthError.GOOGLE_TOKEN_IS_INVALID,
                                        null,
                                    )
                                }

                                // Request-related errors
                                LoginClient.LoginWithGoogleError.INVALID_REQUEST -> {
                                    onInvalidRequest(onFailureWithNullHint(onFailure))
                                }

                                LoginClient.LoginWithGoogleError.TOO_MANY_REQUESTS -> {
                                    onTooManyRequests(onFailureWithNullHint(onFailure))
                                }
                            }
                        }
                        is Either.Right -> {
                            Timber.tag(LOG_TAG).i(
                                "successfully logged in with google",
                            )
                            onSuccess(
                                TokenPair(
                                    accessToken = result.value.accessToken,
                                    refreshToken = result.value.refreshToken,
                                ),
                            )
                        }
                    }
                },
                { error ->
                    Timber.tag(LOG_TAG).e(error, "failed to login with google")
                    // Exceptions from the call end here as UNKNOWN with no email hint.
                    onFailure(SVTAuthError.UNKNOWN, null)
                },
            )
    }
}
