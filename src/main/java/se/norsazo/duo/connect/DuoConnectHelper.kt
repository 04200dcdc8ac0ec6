package se.norsazo.duo.connect

import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

object DuoConnectHelper {

    @JvmField
    val duoConnectUserStateChange = SVTAuth.UserChangeListener { user: SVTUser?, prev: SVTUser?, _: GuardianApprovalState ->
        val loggedIn = user != null && prev == null
        val loggedOut = user == null && prev != null

        when {
            loggedIn -> DuoConnectService.onLogin()
            loggedOut -> DuoConnectService.onLogout()
        }
    }
}
