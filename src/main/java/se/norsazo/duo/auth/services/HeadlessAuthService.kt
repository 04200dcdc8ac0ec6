/*
 * Links a Google account to the current user without its own UI: it forces a fresh Google sign-in,
 * takes the account's ID token, and sends it to UnoAuthCurrentUserService.addGoogleAccount. The
 * outcome goes to the UnoVoidResult handler, and @JvmStatic lets Java call it as a static method.
 */
package se.norsazo.duo.auth.services

import kotlin.jvm.JvmStatic
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.resources.SVTAuthError
import timber.log.Timber

object HeadlessAuthService {

    private const val LOG_TAG = "HeadlessAuthService"

    @JvmStatic
    fun addGoogleToAccount(callbackHandler: SVTAuth.UnoVoidResult) {
        GoogleService.forceLoginAndGetProfile({ account ->
            val idToken = account.idToken?.takeIf { it.isNotBlank() }
            if (idToken == null) {
                callbackHandler.failure(SVTAuthError.NOT_LOGGED_IN_TO_GOOGLE)
                return@forceLoginAndGetProfile
            }

            Timber.tag(LOG_TAG).d("addGoogleToAccount :: forceLoginAndGetProfile : success")

            UnoAuthCurrentUserService.addGoogleAccount(idToken, {
                callbackHandler.success()
            }, { error ->
                callbackHandler.failure(error)
            })
        }, { error ->
            Timber.tag(LOG_TAG).e("addGoogleToAccount :: forceLoginAndGetProfile : failed with error = %s", error)
            // Google errors, including user cancellation, are passed on unchanged.
            callbackHandler.failure(error)
        })
    }
}
