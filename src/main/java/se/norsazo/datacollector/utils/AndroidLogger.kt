/*
 * A process-wide Logger on android.util.Log. Debug output passes only when enable has been called
 * and the level threshold is met, while errors skip that gate entirely.
 */
package se.norsazo.datacollector.utils

import android.util.Log
import se.norsazo.datacollector.RemoteLogger

/**
 * Logs to logcat from the enabled level up; errors are always logged and also handed to the
 * remote logger, if one is set.
 */
object AndroidLogger : Logger {
    @Volatile private var remoteLogger: RemoteLogger? = null
    @Volatile private var enabled = false
    @Volatile private var level = Log.ERROR

    fun setRemoteLogger(logger: RemoteLogger?) {
        remoteLogger = logger
    }

    fun enable(enable: Boolean, level: Int) {
        this.enabled = enable
        this.level = level
    }

    override fun debug(tag: String, message: String) {
        if (isEnabled(Log.DEBUG)) Log.d(tag, message)
    }

    override fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
        remoteLogger?.error(tag, message, throwable)
    }

    /**
     * Android levels rise from VERBOSE 2 to ERROR 6. After enable(true, Log.INFO), a DEBUG message
     * is dropped because 3 >= 4 is false.
     */
    override fun isEnabled(level: Int): Boolean = enabled && level >= this.level
}
