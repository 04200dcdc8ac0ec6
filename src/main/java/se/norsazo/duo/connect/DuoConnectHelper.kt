/*
 * Connects Duo Connect to app state. start builds a single WebSocket service for the relay URL and
 * feeds it three inputs through listeners: login state, foreground or background, and network
 * availability. It then pushes the current value of each input, so the service starts in step with
 * the app. Separately, duoConnectUserStateChange turns login and logout transitions into
 * DuoConnectService calls.
 */
package se.norsazo.duo.connect

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import se.norsazo.duo.DuoApp
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.connect.websocket.DuoConnectWebSocketService
import se.norsazo.duo.connect.websocket.WebSocketServiceOkHttp
import se.norsazo.duo.helpers.BackgroundForegroundListener
import se.norsazo.duo.helpers.BackgroundForegroundObserver
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

object DuoConnectHelper {

    /**
     * Reacts only to transitions: no previous user and a new user calls onLogin, and the reverse
     * calls onLogout. A switch from one user to another, or null to null, calls neither.
     */
    @JvmField
    val duoConnectUserStateChange = SVTAuth.UserChangeListener { user: SVTUser?, prev: SVTUser?, _: GuardianApprovalState ->
        val loggedIn = user != null && prev == null
        val loggedOut = user == null && prev != null

        when {
            loggedIn -> DuoConnectService.onLogin()
            loggedOut -> DuoConnectService.onLogout()
        }
    }

    private var webSocketService: DuoConnectWebSocketService? = null

    /**
     * Starts Duo Connect once the remote config is loaded: the WebSocket to the relay stays open
     * while the app is in the foreground, the user is logged in and there is a network.
     */
    @JvmStatic
    @Synchronized
    fun start(context: Context) {
        // Makes repeat calls do nothing, so the listeners below are never registered twice.
        // @Synchronized stops two concurrent calls from both getting past this check.
        if (webSocketService != null) return
        // The application context is used so the long-lived service does not keep an activity
        // alive.
        val service = DuoConnectWebSocketService(WebSocketServiceOkHttp(DuoApp.urls.duoConnectRelay, context.applicationContext))
        webSocketService = service
        val auth = SVTAuth.getInstance()
        auth.addUserStateChangeListener(duoConnectUserStateChange)
        // Unlike duoConnectUserStateChange, this reports the current state on every event,
        // including a switch between two users.
        auth.addUserStateChangeListener { user: SVTUser?, _: SVTUser?, _: GuardianApprovalState ->
            if (user != null) service.userLoggedIn() else service.userLoggedOut()
        }
        BackgroundForegroundObserver.getInstance().addListener(object : BackgroundForegroundListener {
            override fun onForeground() = service.inForeground()

            override fun onBackground() = service.inBackground()
        })
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivity.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = service.networkConnected()

                override fun onLost(network: Network) = service.networkDisconnected()
            })
        // These three checks push the network, login and foreground state that already hold at
        // start. The service then does not rely on a listener firing for them.
        if (connectivity.activeNetwork != null) service.networkConnected()
        if (auth.isLoggedIn) service.userLoggedIn()
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) service.inForeground()
    }
}
