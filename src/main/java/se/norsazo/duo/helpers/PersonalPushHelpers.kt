/*
 * Lazily sets up the personal push service and ties it to the app's sign-in state. getService
 * initializes PersonalPushService at most once per process, giving it the app context, an adapter
 * that routes its HTTP calls through SVTAuth's authenticated requests, and the push endpoint URL.
 * After initializing, it fetches the Firebase instance token in the background and hands it to the
 * service. unoPushUserStateChange turns sign-in and sign-out transitions into onLogin and onLogout
 * calls, initializing the service first if needed.
 */
package se.norsazo.duo.helpers

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import se.norsazo.duo.DuoApp
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.AuthenticatedUrlRequestService
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.uno.push.AuthenticatedUrlRequest
import se.norsazo.duo.uno.push.PersonalPushService
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

object PersonalPushHelpers {
    /**
     * Bridges the push service's request callback to SVTAuth: each request is forwarded unchanged,
     * and the three SVTAuth outcomes are reduced to the push service's success or failure.
     */
    private val unoPushAuthRequest = AuthenticatedUrlRequest { url, method, body, token, response ->
        SVTAuth.getInstance()
            .authenticatedUrlRequest(
                url,
                method,
                body,
                token,
                object : AuthenticatedUrlRequestService.AuthenticatedRequestResponse {
                    // The HTTP status code is dropped, so the push service sees only the body of a
                    // successful response.
                    override fun success(successData: String?, statusCode: Int) {
                        response.success(
                            successData
                        )
                    }

                    override fun failure(errorData: String?) {
                        response.failure(errorData)
                    }

                    override fun internalError(error: SVTAuthError) {
                        // Internal errors of any type are reported as ordinary failures.
                        response.failure(error.toString())
                    }
                }
            )
    }

    /**
     * Only a change from no user to a user, or the reverse, does anything; switching directly
     * between two signed-in users and any guardian approval state are ignored.
     */
    val unoPushUserStateChange = SVTAuth.UserChangeListener { newUser: SVTUser?, oldUser: SVTUser?, _: GuardianApprovalState ->
        if (oldUser == null && newUser != null) {
            getService().onLogin()
        } else if (oldUser != null && newUser == null) {
            getService().onLogout()
        }
    }

    /**
     * The same service as getService().
     */
    val service: PersonalPushService
        /**
         * JvmName is needed because the default getter name getService() would clash on the JVM
         * with the explicit getService() function below.
         */
        @JvmName("service") get() = getService()

    fun getService(): PersonalPushService {
        if (!PersonalPushService.isInitialized()) {
            PersonalPushService.initialize(
                DuoApp.context,
                unoPushAuthRequest,
                DuoApp.urls.personalPush
            )
            // The token arrives asynchronously, so callers receive the service before onNewToken
            // runs; only the success path delivers a token.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { id: InstanceIdResult ->
                PersonalPushService.getService().onNewToken(
                    id.token
                )
            }
        }
        return PersonalPushService.getService()
    }
}
