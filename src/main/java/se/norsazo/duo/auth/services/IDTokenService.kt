/*
 * Holds the current ID token in memory and keeps analytics in step with it. The token is fetched
 * from the auth user service on login and cleared on logout. The token is requested with two named
 * claims.
 */
package se.norsazo.duo.auth.services

import io.sentry.SentryLevel
import se.norsazo.duo.analytics.HelixAnalytics
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.helpers.SentryHelper
import timber.log.Timber

object IDTokenService {

    internal val LOG_TAG = IDTokenService::class.java.simpleName

    var token: String? = null
        /**
         * Every assignment, including clearing, is passed on to HelixAnalytics: a non-null value
         * sets the user token there and null clears it.
         */
        internal set(value) {
            field = value
            if (value != null) {
                HelixAnalytics.setUserToken(value)
            } else {
                HelixAnalytics.clearUserToken()
            }
        }

    fun fetchIDToken(callback: (() -> Unit)? = null) {
        UnoAuthCurrentUserService.getIDToken(arrayOf("helix_user_id", "user_id_hash"),
            { token ->
                this.token = token
                // The callback runs on success and on failure, so a caller waiting on it always
                // continues. On failure the previous token is left unchanged.
                callback?.invoke()
            }, { error ->
                Timber.tag(LOG_TAG).i("Failed to fetch ID Token %s", error.toString())
                SentryHelper.logEvent(error.toString(), level = SentryLevel.ERROR)
                callback?.invoke()
            })
    }

    private fun removeIDToken() {
        token = null
    }

    @JvmStatic
    fun onUserDidLogin() {
        fetchIDToken()
    }

    @JvmStatic
    fun onUserDidLogout() {
        removeIDToken()
    }
}
