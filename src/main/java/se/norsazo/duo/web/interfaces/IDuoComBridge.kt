/*
 * Contract between a web screen and the object that serves its page's JavaScript calls: it lists
 * the callable commands, reports through an EventListener whether sent events were handled, and is
 * told of lifecycle changes and destruction.
 */
package se.norsazo.duo.web.interfaces

/**
 * The JavaScript bridge of one web screen.
 */
interface IDuoComBridge {
    /** Names of the commands the page may call. */
    fun getAvailableMethods(): List<String>

    fun setEventHandlerListener(listener: EventListener)

    fun destroy()

    fun enteringBackground()

    fun enteringForeground()

    /** Answers one call of the page (the JSON is handed to its callback). */
    interface CallbackReference {
        fun call(data: String)
    }

    /** Hears whether the page handled an event that the app sent it. */
    interface EventListener {
        fun onEvent(requestCode: Int, handled: Boolean)
    }
}
