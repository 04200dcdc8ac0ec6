/*
 * Defines the transport contract: an implementation connects and disconnects one socket and
 * reports messages, opens and closes to each registered Listener. Listener methods default to
 * no-ops, so a subscriber overrides only what it needs.
 */
package se.norsazo.duo.connect.websocket

abstract class WebSocketService {
    /**
     * A set, so adding the same listener twice registers it once.
     */
    protected val listeners: MutableSet<Listener> = HashSet()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    abstract fun connect()

    abstract fun disconnect()

    abstract class Listener {
        open fun onNewMessage(message: String) {}
        open fun onConnectionOpened() {}
        open fun onConnectionClosed(reason: CloseReason) {}
    }

    sealed class CloseReason {
        object Normal: CloseReason()

        /**
         * The error is optional, and a refresh failure supplies its own.
         */
        class Failure(val error: Throwable? = null): CloseReason()
    }
}
