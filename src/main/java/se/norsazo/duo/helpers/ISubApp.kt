/*
 * Contract a sub-app implements: it exposes its name, receives events with JSON-encoded data, and
 * receives answers addressed by a callback reference id.
 */
package se.norsazo.duo.helpers

/**
 * A running sub-app: the parts that feed it (video, audio sync) send it events and answers.
 */
interface ISubApp {
    val subAppName: String

    fun onAppEvent(eventName: String?, dataEncodedAsJson: String)

    fun respondToCallback(callbackReferenceID: String, dataEncodedAsJson: String)
}
