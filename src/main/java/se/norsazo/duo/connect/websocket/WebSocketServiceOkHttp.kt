/*
 * Implements the socket contract with OkHttp, authenticating with the stored bearer access token.
 * connect builds a fresh client and request each time and hands OkHttp an internal listener. That
 * listener's callbacks update the isConnected and isConnecting flags and fan events out to every
 * registered Listener. Callbacks from a socket that is no longer the current one leave the flags
 * alone, so a late close or failure of a dropped socket cannot disturb a newer one. A 401 while
 * connecting triggers a token refresh and a new connect instead of a reported failure.
 */
package se.norsazo.duo.connect.websocket

import android.content.Context
import io.sentry.SentryLevel
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import se.norsazo.duo.auth.SVTAuthSessionManager
import se.norsazo.duo.auth.resources.AuthHelper
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.TokenStorage
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.http.client.CorrelationIdInterceptor
import timber.log.Timber

class WebSocketServiceOkHttp(
    private val url: String,
    private val applicationContext: Context
) : WebSocketService() {
    private var webSocket: WebSocket? = null
    private val isConnected = AtomicBoolean(false)
    /**
     * True from connect until onOpen, a failure or close of the current socket, or disconnect;
     * isConnected is true only between onOpen and one of those.
     */
    private val isConnecting = AtomicBoolean(false)

    override fun connect() {
        // Fast path outside the lock; the synchronized check-and-set then lets only one of several
        // racing callers start connecting.
        if (isConnected.get() || isConnecting.get()) return
        synchronized(this) {
            if (isConnecting.get()) return
            isConnecting.set(true)
        }

        // With no stored access token nothing is opened, and a later connect may try again.
        TokenStorage.tokenPair?.accessToken?.let { accessToken ->
            Timber.tag(LOG_TAG).d("connecting WebSocket...")
            // Each connection gets its own client with 30-second read, write and connect timeouts.
            // The token is read at this point, so a connect after a refresh uses the new one.
            val client = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(CorrelationIdInterceptor(applicationContext))
                .build()
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $accessToken")
                .addHeader("User-Agent", AuthHelper.getCustomUserAgent())
                .build()

            webSocket = client.newWebSocket(request, InternalWebSocketListener(this))
        } ?: isConnecting.set(false)
    }

    override fun disconnect() {
        // A socket that is still connecting is cancelled here, since isConnected turns true only
        // in onOpen.
        if (webSocket == null || !(isConnected.get() || isConnecting.get())) return
        Timber.tag(LOG_TAG).d("disconnecting WebSocket...")
        // An open socket gets a normal close handshake with code 1000, while one still connecting
        // is cancelled outright.
        if (isConnected.get()) webSocket?.close(WS_CODE_NORMAL_CLOSURE, "disconnecting") else webSocket?.cancel()
        // Clearing the reference marks this socket as stale, so its later onFailure is ignored and
        // its onClosed leaves the flags alone.
        webSocket = null
        isConnected.set(false)
        isConnecting.set(false)
        Timber.tag(LOG_TAG).d("WebSocket disconnected")
    }

    /**
     * On success, connect runs again, which can proceed because onFailure already cleared both
     * flags. On failure, listeners get a Failure, letting the DuoConnect layer apply its retry
     * limit.
     */
    private fun attemptTokenRefresh() {
        Timber.tag(LOG_TAG).e("attempting to refresh access token and reconnect...")
        SVTAuthSessionManager.refreshSession(object : SVTAuthSessionManager.OnTokenRefresh {
            override fun onRefreshSuccess(accessToken: String) {
                Timber.tag(LOG_TAG).i("successfully refreshed access token, reconnecting WebSocket...")
                connect()
            }

            override fun onRefreshFailure(error: SVTAuthError?) {
                Timber.tag(LOG_TAG).e("failed to refresh access token: ${error?.name}")
                listeners.forEach { it.onConnectionClosed(CloseReason.Failure(Error(error?.name ?: "failed to refresh"))) }
            }
        })
    }

    private class InternalWebSocketListener(
        private val owner: WebSocketServiceOkHttp
    ): WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            Timber.tag(LOG_TAG).i("WebSocket connection opened")
            owner.listeners.forEach { it.onConnectionOpened() }
            owner.isConnected.set(true)
            owner.isConnecting.set(false)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            Timber.tag(LOG_TAG).d("got text message: %s", text)
            owner.listeners.forEach { it.onNewMessage(text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            super.onMessage(webSocket, bytes)
            // Binary frames are decoded as UTF-8 and delivered through the same onNewMessage as
            // text frames.
            val bytesAsString = bytes.utf8()
            Timber.tag(LOG_TAG).d("got byte message: %s", bytesAsString)
            owner.listeners.forEach { it.onNewMessage(bytesAsString) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            Timber.tag(LOG_TAG).i("WebSocket connection closed (code: %d): %s ", code, reason.ifEmpty { "<empty>" })
            // Only the current socket resets the flags, but listeners still hear about every
            // close, including one for a socket disconnect already dropped.
            if (owner.webSocket === webSocket) {
                owner.isConnected.set(false)
                owner.isConnecting.set(false)
            }
            owner.listeners.forEach { it.onConnectionClosed(CloseReason.Normal) }
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?
        ) {
            super.onFailure(webSocket, t, response)
            // Failures of a replaced or cancelled socket are ignored, so the failure a cancel
            // produces in disconnect never reaches listeners.
            if (owner.webSocket !== webSocket) return
            owner.isConnected.set(false)
            owner.isConnecting.set(false)
            owner.webSocket = null

            // A 401 is not passed on here; the refresh path decides what listeners hear, so it
            // does not by itself count as a DuoConnect retry.
            if (response?.code == 401) {
                Timber.tag(LOG_TAG).w(t, "got unauthorized error when connecting")
                owner.attemptTokenRefresh()
                return
            }
            // A 403 is only reported to Sentry here and then continues into the generic failure
            // below.
            if (response?.code == 403) {
                Timber.tag(LOG_TAG).e(t, "got forbidden error when connecting")
                SentryHelper.logEvent("got forbidden error from DuoConnect",
                    exc = t,
                    level = SentryLevel.ERROR,
                    extra = mapOf(
                    "response" to response
                ))
            }

            Timber.tag(LOG_TAG).e(t, "WebSocket failure, response: %s", response)
            owner.listeners.forEach { it.onConnectionClosed(CloseReason.Failure(t)) }
        }
    }

    companion object {
        private const val LOG_TAG = "WebSocketServiceOkHttp"
        private const val WS_CODE_NORMAL_CLOSURE = 1000
    }
}
