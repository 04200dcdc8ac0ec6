/*
 * Registers a new account with the auth backend, either by email or by an external Google token,
 * and reports the result through caller-supplied callbacks. Each method wraps a blocking SDK call
 * in a Single that runs on the IO scheduler and delivers its result on the Android main thread.
 * Email registration first asks UnoAuthLoginService for a login challenge and sends it with the
 * request. Every SDK error code is turned into an SVTAuthError, either directly or through shared
 * handler functions that also take onFailure. A thrown exception becomes SVTAuthError.UNKNOWN. The
 * object keeps no state between calls.
 */
package se.norsazo.duo.auth.services

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.sentry.SentryLevel
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.http.unoAuthClient
import se.norsazo.uno.auth.api.sdk.Challenge
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.Option
import se.norsazo.uno.auth.api.sdk.registration.RegistrationClient.RegisterWithEmailError
import se.norsazo.uno.auth.api.sdk.registration.RegistrationClient.RegisterWithGoogleError
import timber.log.Timber

internal object UnoAuthRegistrationService {
    private const val LOG_TAG = "UnoAuthRegistrationSvc"

    fun registerWithEmail(
        email: String,
        approvedTermsVersion: Int,
        onSuccess: () -> Unit,
        onFailure: (SVTAuthError) -> Unit
    ) {
        // fromCallable defers both the challenge creation and the network request until
        // subscription, so they run on the IO thread rather than on the caller's thread.
        Single.fromCallable {
            // The challenge is built inside the same callable, so each registration attempt gets
            // its own challenge and method pair.
            val challengePair = UnoAuthLoginService.newLoginChallenge()
            unoAuthClient.registration.registerWithEmail(
                email, approvedTermsVersion, Challenge(challengePair.challenge, challengePair.method)
            )
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The SDK returns an Option of error: None means the registration was accepted,
                // which is why onSuccess takes no argument and no tokens come back from this path.
                if (it == Option.None) {
                    Timber.tag(LOG_TAG).d("successfully registered with email")
                    onSuccess()
                } else if (it is Option.Some) {
                    Timber.tag(LOG_TAG).e("failed to register with email: ${it.value}")
                    // Some codes map straight to an SVTAuthError, and others go through shared
                    // handlers. INTERNAL_SERVER_ERROR maps directly to UNKNOWN, while the SDK's
                    // own UNKNOWN goes through onUnknownFailure instead.
                    when (it.value) {
                        RegisterWithEmailError.INVALID_CLIENT -> onInvalidClient(onFailure)
                        RegisterWithEmailError.TOO_MANY_REQUESTS -> onTooManyRequests(onFailure)
                        RegisterWithEmailError.INVALID_REQUEST -> onInvalidRequest(onFailure)
                        RegisterWithEmailError.DOMAIN_NOT_ALLOWED -> onFailure(SVTAuthError.DOMAIN_NOT_ALLOWED)
                        // The submitted terms version is passed along with onFailure, so the
                        // handler receives the value the backend rejected.
                        RegisterWithEmailError.INVALID_TERMS_VERSION -> onInvalidTermsVersionDuringRegistration(approvedTermsVersion, onFailure)
                        RegisterWithEmailError.EMAIL_ALREADY_EXISTS -> onFailure(SVTAuthError.EMAIL_ALREADY_IN_USE)
                        RegisterWithEmailError.EMAIL_SENDING_FAILED -> onFailure(SVTAuthError.FAILED_TO_SEND_EMAIL)
                        RegisterWithEmailError.INVALID_EMAIL_FORMAT -> onFailure(SVTAuthError.EMAIL_FORMAT_ERROR)
                        RegisterWithEmailError.INTERNAL_SERVER_ERROR -> onFailure(SVTAuthError.UNKNOWN)
                        RegisterWithEmailError.UNKNOWN -> onUnknownFailure(onFailure)
                    }
                }
            }, {
                // Any exception from the callable ends here, including one thrown while creating
                // the challenge, and it is reported as UNKNOWN without further detail.
                Timber.tag(LOG_TAG).e(it, "failed to register with email")
                onFailure(SVTAuthError.UNKNOWN)
            })
    }

    /**
     * Unlike email registration, no challenge is sent, and success yields tokens instead of a bare
     * signal.
     */
    fun registerWithGoogle(
        externalToken: String,
        approvedTermsVersion: Int,
        onSuccess: (TokenPair) -> Unit,
        onFailure: (SVTAuthError) -> Unit,
    ) {
        Single.fromCallable {
            unoAuthClient.registration.registerWithGoogle(externalToken, approvedTermsVersion)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The result is an Either: Left carries a RegisterWithGoogleError and Right
                // carries the issued tokens.
                if (it is Either.Left) {
                    Timber.tag(LOG_TAG).e("failed to register with google: ${it.value}")
                    when (it.value) {
                        RegisterWithGoogleError.INVALID_CLIENT -> onInvalidClient(onFailure)
                        RegisterWithGoogleError.TOO_MANY_REQUESTS -> onTooManyRequests(onFailure)
                        RegisterWithGoogleError.INVALID_REQUEST -> onInvalidRequest(onFailure)
                        RegisterWithGoogleError.INVALID_EXTERNAL_TOKEN -> onFailure(SVTAuthError.GOOGLE_TOKEN_IS_INVALID)
                        RegisterWithGoogleError.INVALID_EMAIL_FORMAT -> onFailure(SVTAuthError.EMAIL_FORMAT_ERROR)
                        RegisterWithGoogleError.INVALID_TERMS_VERSION -> onInvalidTermsVersionDuringRegistration(approvedTermsVersion, onFailure)
                        RegisterWithGoogleError.SOCIAL_ACCOUNT_INSUFFICIENT -> {
                            // This is the only case that also records an info-level Sentry event
                            // before reporting GOOGLE_HAS_NO_EMAIL.
                            SentryHelper.logEvent("got SOCIAL_ACCOUNT_INSUFFICIENT from registration with Google", level = SentryLevel.INFO)
                            onFailure(SVTAuthError.GOOGLE_HAS_NO_EMAIL)
                        }

                        RegisterWithGoogleError.SOCIAL_ID_ALREADY_EXISTS -> onFailure(SVTAuthError.GOOGLE_IS_CONNECTED_TO_ANOTHER_ACCOUNT)
                        RegisterWithGoogleError.EMAIL_ALREADY_EXISTS -> onFailure(SVTAuthError.EMAIL_ALREADY_IN_USE)
                        RegisterWithGoogleError.DOMAIN_NOT_ALLOWED -> onFailure(SVTAuthError.DOMAIN_NOT_ALLOWED)
                        RegisterWithGoogleError.USER_SCHEDULED_FOR_DELETION -> onFailure(SVTAuthError.USER_SCHEDULED_FOR_DELETION)
                        RegisterWithGoogleError.INTERNAL_SERVER_ERROR -> onFailure(SVTAuthError.UNKNOWN)
                        RegisterWithGoogleError.UNKNOWN -> onUnknownFailure(onFailure)
                    }
                } else if (it is Either.Right) {
                    Timber.tag(LOG_TAG).d("successfully registered with google")
                    // The SDK's token response is copied into the app's TokenPair, access token
                    // first and refresh token second.
                    onSuccess(TokenPair(it.value.accessToken, it.value.refreshToken))
                }
            }, {
                Timber.tag(LOG_TAG).e(it, "failed to register with google")
                onFailure(SVTAuthError.UNKNOWN)
            })
    }
}
