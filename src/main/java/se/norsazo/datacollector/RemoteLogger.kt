/*
 * Lets the host app receive tracker errors with a tag, message and cause.
 */
package se.norsazo.datacollector

/**
 * Receives the tracker's errors, so that an app can report them to its own error service.
 */
interface RemoteLogger {
    fun error(tag: String, message: String, throwable: Throwable)
}
