/*
 * Wraps the Uno auth SDK's current-user calls in callback style. Each public method hands a
 * request lambda that takes a token to call. call reads the access token from TokenStorage, runs
 * the blocking SDK call on the io scheduler, and delivers onSuccess or onError on the main thread.
 * callOption adapts SDK calls that return an Option of an error into the Either shape that call
 * expects. getSelfAndGuardianApprovalState skips the approval-state request when getSelf fails.
 * Error names are looked up first in a per-call special map, then in mapError.
 */
package se.norsazo.duo.auth.services

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import se.norsazo.duo.auth.SVTAuthSessionManager
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.auth.services.serviceresources.SVTUserAccount
import se.norsazo.duo.http.unoAuthClient
import se.norsazo.uno.auth.api.sdk.Either
import se.norsazo.uno.auth.api.sdk.Option
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState
import se.norsazo.uno.auth.api.sdk.users.User
import timber.log.Timber

/**
 * Calls on the signed-in user (the stored access token). Work runs on the io scheduler and
 * callbacks run on the main thread; the SDK's errors become SVTAuthErrors.
 */
object UnoAuthCurrentUserService {
    /**
     * Tag for Timber, so every failure logged here can be filtered together.
     */
    private const val LOG_TAG = "UnoAuthCurrentUser"

    /** The user and the user's guardian approval state, fetched one after the other. */
    fun getSelfAndGuardianApprovalState(onSuccess: (Pair<SVTUser, GuardianApprovalState>) -> Unit, onError: (SVTAuthError) -> Unit) =
        call("getSelf", onError, { token ->
            when (val self = unoAuthClient.currentUser.getSelf(token)) {
                is Either.Left -> self
                is Either.Right -> when (val state = unoAuthClient.guardianApproval.getGuardianApprovalState(token)) {
                    is Either.Left -> Either.Left(state.value)
                    is Either.Right -> Either.Right(Pair(toSVTUser(self.value), state.value))
                }
            }
        }, onSuccess)

    /**
     * Like the other methods without a result, this goes through callOption, where an empty Option
     * means success.
     */
    fun addGoogleAccount(googleIdToken: String, onSuccess: () -> Unit, onError: (SVTAuthError) -> Unit) =
        callOption("addGoogleAccount", onError, { unoAuthClient.currentUser.addGoogleAccount(it, googleIdToken) }, onSuccess)

    fun removeGoogleAccount(onSuccess: () -> Unit, onError: (SVTAuthError) -> Unit) =
        callOption("removeGoogleAccount", onError, { unoAuthClient.currentUser.removeGoogleAccount(it) }, onSuccess)

    /**
     * The special map gives TOO_MANY_REQUESTS a phone-specific error here; without it, mapError
     * would route the name to onTooManyRequests.
     */
    fun startAddPhoneNumber(phoneNumber: String, onSuccess: () -> Unit, onError: (SVTAuthError) -> Unit) =
        callOption("startAddPhoneNumber", onError, { unoAuthClient.currentUser.startAddPhoneNumber(it, phoneNumber) }, onSuccess,
            mapOf("TOO_MANY_REQUESTS" to SVTAuthError.PHONE_REQUEST_RATE_EXCEEDED))

    /**
     * INVALID_CODE maps to the phone code error here instead of mapError's email code error.
     */
    fun confirmAddPhoneNumber(securityCode: String, onSuccess: () -> Unit, onError: (SVTAuthError) -> Unit) =
        callOption("confirmAddPhoneNumber", onError, { unoAuthClient.currentUser.confirmAddPhoneNumber(it, securityCode) }, onSuccess,
            mapOf("INVALID_CODE" to SVTAuthError.PHONE_VERIFICATION_CODE_WAS_NOT_ACCEPTED))

    fun updateTerms(version: Int, onSuccess: () -> Unit, onError: (SVTAuthError) -> Unit) =
        callOption("updateTerms", onError, { unoAuthClient.currentUser.updateAcceptedTerms(it, version) }, onSuccess)

    fun confirmUpdatingEmail(code: String, onSuccess: () -> Unit, onError: (SVTAuthError) -> Unit) =
        callOption("confirmUpdatingEmail", onError, { unoAuthClient.currentUser.confirmUpdatingEmail(it, code) }, onSuccess)

    fun resendVerificationEmail(onSuccess: () -> Unit, onError: (SVTAuthError) -> Unit) =
        callOption("resendVerificationEmail", onError, { unoAuthClient.currentUser.resendEmailVerification(it) }, onSuccess,
            mapOf("EMAIL_SENDING_FAILED" to SVTAuthError.FAILED_TO_SEND_VERIFICATION_EMAIL))

    /**
     * The ID token the SDK issues for the given scope strings is handed to onSuccess as it comes.
     */
    fun getIDToken(scope: Array<String>, onSuccess: (String) -> Unit, onError: (SVTAuthError) -> Unit) =
        call("getIDToken", onError, { unoAuthClient.token.getIDToken(it, scope) }, onSuccess)

    /** The SDK's user as the app keeps it; account types are the lowercase keys of SVTAccountTypes. */
    private fun toSVTUser(user: User) = SVTUser().apply {
        userId = user.id
        user.accounts.forEach { addAccount(SVTUserAccount(it.type.name.lowercase(), it.value, it.verified)) }
    }

    /**
     * Turns an Option-returning SDK call into an Either: Some holds the error enum and becomes
     * Left.
     */
    private fun callOption(name: String, onError: (SVTAuthError) -> Unit, request: (String) -> Option<Enum<*>>, onSuccess: () -> Unit, special: Map<String, SVTAuthError> = emptyMap()) =
        call(name, onError, { token ->
            when (val result = request(token)) {
                is Option.Some -> Either.Left(result.value)
                // Unit is the success value; the wrapper lambda below drops it and calls onSuccess
                // with no argument.
                Option.None -> Either.Right(Unit)
            }
        }, { onSuccess() }, special)

    /**
     * Runs [request] with the stored access token; without one the user is not logged in. An
     * invalid token is refreshed and the request runs once more with the new [refreshedToken].
     */
    private fun <T> call(name: String, onError: (SVTAuthError) -> Unit, request: (String) -> Either<Enum<*>, T>, onSuccess: (T) -> Unit, special: Map<String, SVTAuthError> = emptyMap(), refreshedToken: String? = null) {
        // A refreshed token wins over the stored one, so the retry never reads TokenStorage again.
        // With neither, onError fires synchronously on the caller's thread and nothing is
        // scheduled.
        val accessToken = refreshedToken ?: TokenStorage.tokenPair?.accessToken ?: return onError(SVTAuthError.USER_IS_NOT_LOGGED_IN)
        // fromCallable defers the blocking SDK call until subscription. subscribeOn moves it to
        // io, and observeOn brings result handling back to the main thread, so callbacks may touch
        // views.
        Single.fromCallable { request(accessToken) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                when (result) {
                    is Either.Right -> onSuccess(result.value)
                    is Either.Left -> {
                        Timber.tag(LOG_TAG).e("%s failed: %s", name, result.value)
                        // Only the first attempt may refresh, because the retry passes newToken as
                        // refreshedToken. A second INVALID_TOKEN therefore falls to the else
                        // branch, where mapError reports USER_IS_NOT_LOGGED_IN unless special
                        // names it.
                        if (result.value.name == "INVALID_TOKEN" && refreshedToken == null) {
                            SVTAuthSessionManager.refreshSession(object : SVTAuthSessionManager.OnTokenRefresh {
                                // Repeats the same request, special map and callbacks with the new
                                // token.
                                override fun onRefreshSuccess(newToken: String) = call(name, onError, request, onSuccess, special, newToken)
                                // A failed refresh reports the session manager's error instead of
                                // the original INVALID_TOKEN.
                                override fun onRefreshFailure(errorType: SVTAuthError) = onError(errorType)
                            })
                        } else {
                            // The per-call map wins over the shared one. For example, INVALID_CODE
                            // from confirmAddPhoneNumber yields
                            // PHONE_VERIFICATION_CODE_WAS_NOT_ACCEPTED, while from
                            // confirmUpdatingEmail it yields
                            // EMAIL_VERIFICATION_CODE_WAS_NOT_ACCEPTED.
                            special[result.value.name]?.let(onError) ?: mapError(result.value.name, onError)
                        }
                    }
                }
            }, {
                // An exception thrown by the request, rather than a returned Left, is logged with
                // its stack trace and reported as UNKNOWN, with no refresh attempt.
                Timber.tag(LOG_TAG).e(it, "%s failed", name)
                onError(SVTAuthError.UNKNOWN)
            })
    }

    /**
     * Matches on the enum constant's name, so errors from different SDK enums that share a name
     * map alike; names not listed go to onUnknownFailure.
     */
    private fun mapError(type: String, onError: (SVTAuthError) -> Unit) = when (type) {
        "INVALID_CLIENT" -> onInvalidClient(onError)
        "TOO_MANY_REQUESTS" -> onTooManyRequests(onError)
        "INVALID_REQUEST" -> onInvalidRequest(onError)
        "ACCEPTED_TERMS_OUTDATED" -> onError(SVTAuthError.TOO_OLD_TERMS_VERSION)
        "INVALID_TOKEN" -> onError(SVTAuthError.USER_IS_NOT_LOGGED_IN)
        "USER_NOT_FOUND" -> onError(SVTAuthError.USER_NOT_FOUND)
        "INVALID_TERMS_VERSION" -> onError(SVTAuthError.INVALID_TERMS_VERSION)
        "EMAIL_ALREADY_EXISTS" -> onError(SVTAuthError.EMAIL_ALREADY_EXISTS)
        "EMAIL_ALREADY_VERIFIED" -> onError(SVTAuthError.EMAIL_ALREADY_VERIFIED)
        "STORED_EMAIL_INVALID" -> onError(SVTAuthError.STORED_EMAIL_INVALID)
        "INVALID_PHONE_FORMAT" -> onError(SVTAuthError.PHONE_FORMAT_ERROR)
        "PHONE_ALREADY_ADDED" -> onError(SVTAuthError.PHONE_ALREADY_ADDED_TO_ACCOUNT)
        "SMS_SENDING_FAILED" -> onError(SVTAuthError.FAILED_TO_SEND_SMS)
        "INVALID_EXTERNAL_TOKEN" -> onError(SVTAuthError.GOOGLE_TOKEN_IS_INVALID)
        "SOCIAL_ID_ALREADY_EXISTS" -> onError(SVTAuthError.GOOGLE_IS_CONNECTED_TO_ANOTHER_ACCOUNT)
        "INVALID_CODE" -> onError(SVTAuthError.EMAIL_VERIFICATION_CODE_WAS_NOT_ACCEPTED)
        else -> onUnknownFailure(onError)
    }
}
