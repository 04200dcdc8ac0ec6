package se.norsazo.datacollector.model

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Implements the tracker's storage on one private SharedPreferences file. The client id is created
 * on first read as a random UUID and then kept for later reads. Snapshot and last-session maps are
 * stored as single strings of "key=value" lines, and getMap parses them back. The session number
 * is incremented under this object's lock and written synchronously.
 */
class Preferences(val context: Context) : IPreferences {
    /**
     * In-memory cache of the client id; empty until clientId is first read.
     */
    private var id: String

    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    }

    private val idLock = Any()

    override val clientId: String
        get() {
            // Returns the cached id directly once set. Otherwise it reads the stored id, and only
            // if that is empty does it take the lock and check the store again. The second check
            // means a thread that waited on the lock picks up the id the first thread just wrote.
            // Without it, that thread would generate a different UUID.
            var result = id
            if (result.isEmpty()) {
                id = sharedPreferences.getString(KEY_CLIENT_ID_KEY, "") ?: ""
                if (id.isEmpty()) {
                    synchronized(idLock) {
                        id = sharedPreferences.getString(KEY_CLIENT_ID_KEY, "") ?: ""
                        if (id.isEmpty()) {
                            id = UUID.randomUUID().toString()
                            sharedPreferences.edit().putString(KEY_CLIENT_ID_KEY, id).apply()
                        }
                    }
                }
                result = id
            }
            return result
        }

    override val lastSession: HashMap<String, String>
        get() = getMap(LAST_SESSION_KEY)

    init {
        id = ""
    }

    override fun saveLastSession(value: HashMap<String, String>) {
        saveMap(value, LAST_SESSION_KEY)
    }

    override fun saveSnapshot(value: HashMap<String, String>) {
        saveMap(value, SESSION_SNAPSHOT_KEY)
    }

    override val snapshot: HashMap<String, String>
        get() = getMap(SESSION_SNAPSHOT_KEY)

    override fun hasSnapshot(): Boolean {
        return sharedPreferences.contains(SESSION_SNAPSHOT_KEY)
    }

    /**
     * The lock keeps read, increment and write together for calls on this instance. commit writes
     * to disk before returning. The first call ever returns 1.
     */
    @Synchronized override fun getAndIncrementSessionNumber(): Int {
        val result = sharedPreferences.getInt(SESSION_SEQ_NO_KEY, 0) + 1
        sharedPreferences.edit().putInt(SESSION_SEQ_NO_KEY, result).commit()
        return result
    }

    /**
     * A null map leaves the stored value untouched. Each entry is followed by the line separator,
     * so {a=1, b=2} becomes "a=1\nb=2\n" on a "\n" platform.
     */
    override fun saveMap(value: Map<String, String>?, key: String) {
        if (value != null) {
            val sb = StringBuilder()

            for ((key1, value1) in value.entries) {
                sb.append("$key1=$value1")
                sb.append(NL)
            }
            sharedPreferences.edit().putString(key, sb.toString()).apply()
        }
    }

    override fun getMap(key: String): HashMap<String, String> {
        val result = HashMap<String, String>()
        val data = sharedPreferences.getString(key, "") ?: ""
        // Pieces that do not split into exactly two parts are dropped. This covers the empty piece
        // after the trailing separator and any key or value containing '='. A missing key yields
        // an empty map.
        val kvs = data.split(NL)
        for (kv in kvs) {
            val pair = kv.split('=')
            if (pair.size == 2) {
                result.put(pair[0], pair[1])
            }
        }

        return result
    }

    override fun saveInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    override fun getString(key: String, defaultValue: String): String {
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    override fun saveString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    override fun clearSnapshot() {
        sharedPreferences.edit().remove(SESSION_SNAPSHOT_KEY).apply()
    }

    override fun getAppStarted(): Long {
        // 0 when no start time has been saved.
        return sharedPreferences.getLong(APP_STARTED, 0)
    }

    override fun saveAppStarted(value: Long) {
        sharedPreferences.edit().putLong(APP_STARTED, value).apply()
    }

    companion object {
        private val STORE_NAME = "tracker_preferences"
        private val KEY_CLIENT_ID_KEY = "key-client-started"
        private val SESSION_SEQ_NO_KEY = "session-seq-no-key"
        private val LAST_SESSION_KEY = "last-session-end-key"
        private val SESSION_SNAPSHOT_KEY = "session-snapshot-key"
        private val APP_STARTED = "app_s"
        /**
         * Platform line separator; stored maps are split on the same value they were joined with.
         */
        private val NL = System.getProperty("line.separator")
    }
}
