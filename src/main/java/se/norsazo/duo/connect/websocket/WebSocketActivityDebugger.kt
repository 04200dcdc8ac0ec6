/*
 * Shows each WebSocket event as a toast over the owning Activity, so a connection can be watched
 * by eye. Every toast goes through runOnUiThread, since Toast needs the UI thread and listener
 * callbacks may arrive on another thread.
 */
package se.norsazo.duo.connect.websocket

import android.app.Activity
import android.widget.Toast

class WebSocketActivityDebugger(
    private val owner: Activity
): WebSocketService.Listener() {

    override fun onNewMessage(message: String) {
        owner.runOnUiThread {
            Toast.makeText(owner, "WebSocket message: $message", Toast.LENGTH_LONG).show()
        }
    }

    override fun onConnectionOpened() {
        owner.runOnUiThread {
            Toast.makeText(owner, "WebSocket OPEN", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onConnectionClosed(reason: WebSocketService.CloseReason) {
        val reasonText = when (reason) {
            WebSocketService.CloseReason.Normal -> "NORMAL"
            is WebSocketService.CloseReason.Failure -> "FAILURE"
        }

        owner.runOnUiThread {
            Toast.makeText(owner, "WebSocket CLOSE ($reasonText)", Toast.LENGTH_SHORT).show()
        }
    }


}
