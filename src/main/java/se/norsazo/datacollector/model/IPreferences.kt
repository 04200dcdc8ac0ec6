/*
 * Declares persistent storage for a client id, a session sequence number, snapshot and
 * last-session string maps, and an app-start time. Maps written with saveMap are read back through
 * getMap under the same key.
 */
package se.norsazo.datacollector.model

interface IPreferences {
    val clientId: String

    val snapshot: HashMap<String, String>

    val lastSession: HashMap<String, String>

    fun hasSnapshot(): Boolean

    fun getAndIncrementSessionNumber(): Int

    fun saveMap(value: Map<String, String>?, key: String)

    fun getMap(key: String): HashMap<String, String>

    fun saveSnapshot(value: HashMap<String, String>)

    fun saveLastSession(value: HashMap<String, String>)

    fun saveInt(key: String, value: Int)

    fun getInt(key: String, defaultValue: Int): Int

    fun getString(key: String, defaultValue: String): String

    fun saveString(key: String, value: String)

    fun clearSnapshot()

    fun getAppStarted(): Long

    fun saveAppStarted(value: Long)
}
