/*
 * Refreshes and revokes auth tokens with the backend and reports each result through onSuccess and
 * onFailure callbacks. Both methods run the blocking SDK call on the IO scheduler and deliver the
 * result on the Android main thread. SDK error codes are mapped to SVTAuthError using the same
 * shared handlers as the registration service. A refresh rejected as forbidden or unauthorized
 * also logs the user out through the SVTAuth singleton.
 */
package se.norsazo.duo.auth.services

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.http.unoAuthClient
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.Option
import se.norsazo.uno.auth.api.sdk.token.TokenClient.RefreshTokenError
import se.norsazo.uno.auth.api.sdk.token.TokenClient.RevokeTokenError
import timber.log.Timber

internal object UnoAuthTokenService {
    private const val LOG_TAG = "UnoAuthTokenService"

    fun refreshTokenPair(
        refreshToken: String,
        onSuccess: (TokenPair) -> Unit,
        onFailure: (SVTAuthError) -> Unit
    ) {
        // The refresh request runs lazily on the IO thread, and its Either result is observed on
        // the main thread.
        Single.fromCallable {
            unoAuthClient.token.refreshTokens(refreshToken)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it is Either.Left) {
                    Timber.tag(LOG_TAG).e("failed to refresh token pair")
                    when (it.value) {
                        RefreshTokenError.INVALID_CLIENT -> onInvalidClient(onFailure)
                        RefreshTokenError.TOO_MANY_REQUESTS -> onTooManyRequests(onFailure)
                        RefreshTokenError.INVALID_REQUEST -> onInvalidRequest(onFailure)
                        // Logout is called first, and only then is the failure reported. It is
                        // reported through onUnknownFailure, not as
                        // REFRESH_TOKEN_WAS_NOT_ACCEPTED.
                        RefreshTokenError.FORBIDDEN_OR_UNAUTHORIZED -> {
                            SVTAuth.getInstance().logout()
                            onUnknownFailure(onFailure)
                        }
                        // An INVALID_TOKEN response gets its own error code and, unlike
                        // FORBIDDEN_OR_UNAUTHORIZED, does not trigger a logout.
                        RefreshTokenError.INVALID_TOKEN -> onFailure(SVTAuthError.REFRESH_TOKEN_WAS_NOT_ACCEPTED)
                        RefreshTokenError.INTERNAL_SERVER_ERROR -> onFailure(SVTAuthError.UNKNOWN)
                        RefreshTokenError.UNKNOWN -> onUnknownFailure(onFailure)
                    }
                } else if (it is Either.Right) {
                    Timber.tag(LOG_TAG).i("successfully refreshed token pair")
                    // On success, the new access and refresh tokens are handed to the caller as a
                    // TokenPair.
                    onSuccess(TokenPair(it.value.accessToken, it.value.refreshToken))
                }
            }, {
                Timber.tag(LOG_TAG).e(it, "failed to refresh token pair")
                onFailure(SVTAuthError.UNKNOWN)
            })
    }

    /**
     * This uses the same Option convention as email registration: None means success, so onSuccess
     * takes no argument.
     */
    fun revokeToken(
        refreshToken: String,
        onSuccess: () -> Unit,
        onFailure: (SVTAuthError) -> Unit
    ) {
        Single.fromCallable {
            unoAuthClient.token.revokeToken(refreshToken)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it == Option.None) {
                    Timber.tag(LOG_TAG).i("successfully revoked token")
                    onSuccess()
                } else if (it is Option.Some) {
                    // No error is logged on this path, unlike the Either-based refresh, which logs
                    // before dispatching.
                    when (it.value) {
                        RevokeTokenError.INVALID_CLIENT -> onInvalidClient(onFailure)
                        RevokeTokenError.TOO_MANY_REQUESTS -> onTooManyRequests(onFailure)
                        RevokeTokenError.INVALID_REQUEST -> onInvalidRequest(onFailure)
                        RevokeTokenError.INTERNAL_SERVER_ERROR -> onFailure(SVTAuthError.UNKNOWN)
                        RevokeTokenError.UNKNOWN -> onUnknownFailure(onFailure)
                    }
                }
            }, {
                // A thrown exception, such as a network failure inside the callable, is reported
                // as UNKNOWN.
                Timber.tag(LOG_TAG).e(it, "failed to token token")
                onFailure(SVTAuthError.UNKNOWN)
            })
    }
}
