/*
 * Keeps one DuoConnect WebSocket open only while the app is in the foreground, a user is logged in
 * and the network is up, and posts its parsed messages to the default EventBus. Lifecycle, login
 * and network calls each flip one of three flags: a gain calls maybeConnect, which connects only
 * when all three hold, and a loss calls disconnect. The listener registered in init turns each
 * incoming text into a Message. When a connection fails while all three flags still hold, it
 * schedules a jittered reconnect on the main looper. reconnectAttempts drives that retry path and
 * is reset on a successful open and on every disconnect.
 */
package se.norsazo.duo.connect.websocket

import android.os.Handler
import android.os.Looper
import io.sentry.SentryLevel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.helpers.SentryHelper
import timber.log.Timber

class DuoConnectWebSocketService(
    private val ws: WebSocketService
) {
    private val isInForeground = AtomicBoolean(false)
    private val isUserLoggedIn = AtomicBoolean(false)
    private val isNetworkConnected = AtomicBoolean(false)

    /**
     * Counts the reconnects scheduled since the last open or disconnect; it caps retries and picks
     * the delay bracket.
     */
    private var reconnectAttempts = 0

    init {
        ws.addListener(object: WebSocketService.Listener() {
            override fun onNewMessage(message: String) {
                Timber.tag(LOG_TAG).d("got DuoConnect message: %s", message)
                // Text that cannot be parsed is reported to Sentry and dropped, so subscribers
                // only receive parsed Message events.
                val msg = Message.fromJSON(message)
                if (msg == null) {
                    Timber.tag(LOG_TAG).e("failed to parse message as DuoConnect message: %s", message)
                    SentryHelper.logEvent(
                        "failed to parse message from WebSocket as DuoConnect Message",
                        level = SentryLevel.ERROR,
                        extra = mapOf(
                            "message" to message
                        )
                    )
                    return
                }
                Timber.tag(LOG_TAG).d("successfully parsed message as type: %s, data: %s", msg.type, msg.data)
                EventBus.getDefault().post(DuoConnectMessageEvent(msg))
            }

            override fun onConnectionOpened() {
                Timber.tag(LOG_TAG).d("connection opened, resetting reconnect attempts")
                reconnectAttempts = 0
            }

            override fun onConnectionClosed(reason: WebSocketService.CloseReason) {
                // A Normal close needs no action; only a failure while the socket should be open
                // leads to a retry.
                if (reason is WebSocketService.CloseReason.Failure) {
                    if (isInForeground.get() && isUserLoggedIn.get() && isNetworkConnected.get()) {
                        Timber.tag(LOG_TAG).w("connection was closed when it should be open")
                        // With MAX_ATTEMPTS at 10, failures seen at counts 0 through 8 schedule
                        // retries, and the failure seen at count 9 gives up until an open or
                        // disconnect resets the count.
                        if (reconnectAttempts + 1 >= MAX_ATTEMPTS) {
                            Timber.tag(LOG_TAG).e(reason.error, "failed to connect after $MAX_ATTEMPTS attempts, giving up...")
                            SentryHelper.logEvent(
                                "failed to connect DuoConnect after $MAX_ATTEMPTS attempts",
                                exc = reason.error,
                                level = SentryLevel.ERROR,
                            )

                            return
                        }

                        // The delay is computed before the increment, so the first retry uses the
                        // shorter base delay.
                        val delay = getReconnectDelay()
                        reconnectAttempts++

                        Handler(Looper.getMainLooper()).postDelayed({
                            Timber.tag(LOG_TAG).d("reconnection attempt: %d", reconnectAttempts)
                            maybeConnect()
                        }, delay)
                    }
                }
            }
        })
    }

    fun inForeground() {
        Timber.tag(LOG_TAG).d("is in foreground")
        isInForeground.set(true)
        maybeConnect()
    }

    fun inBackground() {
        Timber.tag(LOG_TAG).d("is in background")
        isInForeground.set(false)
        disconnect()
    }

    fun userLoggedIn() {
        Timber.tag(LOG_TAG).d("user logged in")
        isUserLoggedIn.set(true)
        // Dropping any current socket first lets the next connect start afresh for the new login,
        // since connecting while open or connecting does nothing in the OkHttp service.
        disconnect()
        maybeConnect()
    }

    fun userLoggedOut() {
        Timber.tag(LOG_TAG).d("user logged out")
        isUserLoggedIn.set(false)
        disconnect()
    }

    fun networkConnected() {
        Timber.tag(LOG_TAG).d("network connected")
        isNetworkConnected.set(true)
        maybeConnect()
    }

    fun networkDisconnected() {
        Timber.tag(LOG_TAG).d("network disconnected")
        isNetworkConnected.set(false)
        disconnect()
    }

    private fun maybeConnect() {
        if (isInForeground.get() && isUserLoggedIn.get() && isNetworkConnected.get()) {
            Timber.tag(LOG_TAG).d("attempting to connect")
            ws.connect()
        }
    }

    private fun disconnect() {
        Timber.tag(LOG_TAG).d("disconnecting")
        reconnectAttempts = 0
        ws.disconnect()
    }

    /**
     * Returns the base delay times a random factor in [0.1, 1.0). The first retry waits from 500
     * to under 5000 ms, and later retries wait from 3000 to under 30000 ms.
     */
    private fun getReconnectDelay(): Long {
        val minDelayFactor = 0.1
        val maxDelayFactor = 1.0

        val delayFactor = Random.nextDouble(minDelayFactor, maxDelayFactor)

        val baseDelay = when (reconnectAttempts) {
            0 -> RECONNECT_BASE_DELAY_MS
            else -> RECONNECT_MAX_DELAY_MS
        }

        val resultingDelay = baseDelay * delayFactor

        return resultingDelay.toLong()
    }

    companion object {
        private const val LOG_TAG = "DuoConnectWebSocketService"
        private const val RECONNECT_BASE_DELAY_MS = 5000L
        private const val RECONNECT_MAX_DELAY_MS = 30000L
        private const val MAX_ATTEMPTS = 10
    }
}
