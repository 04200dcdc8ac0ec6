/*
 * The logging interface that the collector's classes take, so any implementation can be passed in.
 */
package se.norsazo.datacollector.utils

interface Logger {
    fun debug(tag: String, message: String)

    fun error(tag: String, message: String, throwable: Throwable)

    /** Whether messages of this android.util.Log level are logged. */
    fun isEnabled(level: Int): Boolean
}
