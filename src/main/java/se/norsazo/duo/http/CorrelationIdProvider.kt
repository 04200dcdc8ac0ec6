/*
 * Makes a new correlation ID string on each call to get, through one process-wide instance. After
 * a non-empty user ID is set, IDs take the form user:device:uuid. Before that, or after
 * resetUserId, they take the form service name plus UUID.
 */
package se.norsazo.duo.http

import android.content.Context
import java.util.UUID
import se.norsazo.duo.helpers.DevicePreferences

class CorrelationIdProvider private constructor(context: Context) {
    /**
     * This runs only the first time get is called with a user ID set.
     */
    private val deviceId: String by lazy { DevicePreferences(context).deviceId }
    private var userId: String? = null

    fun setUserId(userId: String) {
        // An empty string is ignored, so any earlier user ID is kept.
        if (userId.isNotEmpty()) {
            this.userId = userId
        }
    }

    fun resetUserId() {
        this.userId = null
    }

    fun get(): String {
        val id = UUID.randomUUID().toString()
        return userId?.let {
            "$it:$deviceId:$id"
        } ?: "$SERVICE_NAME:$id"
    }

    companion object {
        @Volatile
        private var INSTANCE: CorrelationIdProvider? = null

        fun getInstance(context: Context): CorrelationIdProvider {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CorrelationIdProvider(context).also { INSTANCE = it }
            }
        }
    }
}
