/*
 * Turns an incoming deep-link URI into an auth action based on its path segments. The last
 * segment, with every dot removed, is used as the code: a login path posts it as a sticky event on
 * the default EventBus, and an email-change path confirms the change and reports back through
 * DeepLinkCallback. Only the email-change branch ever calls the callback.
 */
package se.norsazo.duo.auth.services

import android.net.Uri
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.auth.events.AuthDeeplinkLoginVerifyEmailCodeEvent
import se.norsazo.duo.auth.resources.SVTAuthError

class DeepLinkService {

    companion object {
        private const val PATH_LOGIN = "logga-in"
        private const val PATH_CHANGE_EMAIL = "byt-epost"
    }

    fun handleDeepLink(deepData: Uri, callbackHandler: DeepLinkCallback) {
        // A URI with no last segment does nothing; for "/logga-in/ab.cd" the code becomes "abcd".
        deepData.lastPathSegment?.replace(".", "")?.let { code ->

            val pathSegments = deepData.pathSegments ?: return@handleDeepLink

            when {

                // Login is checked first, so a URI containing both path segments is handled as a
                // login; postSticky keeps the event for subscribers that register later.
                pathSegments.contains(PATH_LOGIN) -> {
                    val event = AuthDeeplinkLoginVerifyEmailCodeEvent(code)
                    EventBus.getDefault().postSticky(event)
                }

                pathSegments.contains(PATH_CHANGE_EMAIL) -> {
                    confirmEmailChange(code, callbackHandler)
                }
            }
        }
    }

    /**
     * Confirms the change, then reloads the user and guardian approval state and stores them
     * through UserService.setUser before reporting success; a failure at either step reports
     * CONFIRM_EMAIL_CHANGE with that step's error.
     */
    private fun confirmEmailChange(magicLinkCode: String, callbackHandler: DeepLinkCallback) {
        UnoAuthCurrentUserService.confirmUpdatingEmail(magicLinkCode, {
            UnoAuthCurrentUserService.getSelfAndGuardianApprovalState({ (user, guardianApprovalState) ->
                UserService.setUser(user, guardianApprovalState)
                callbackHandler.success(DeepLinkType.CONFIRM_EMAIL_CHANGE)
            }, {
                callbackHandler.failure(DeepLinkType.CONFIRM_EMAIL_CHANGE, it)
            })
        }, {
            callbackHandler.failure(DeepLinkType.CONFIRM_EMAIL_CHANGE, it)
        })
    }

    interface DeepLinkCallback {
        fun success(type: DeepLinkType)
        fun failure(type: DeepLinkType, error: SVTAuthError)
    }

    enum class DeepLinkType {
        LOGIN_VERIFY_EMAIL,
        VERIFY_EMAIL,
        CONFIRM_EMAIL_CHANGE,
    }
}
