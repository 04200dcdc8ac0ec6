/*
 * Stores one value per key as a string in a single preferences file shared by all instances,
 * converting through the Factory in both directions. Two instances with the same key read and
 * write the same stored value.
 */
package se.norsazo.duo.helpers

import android.content.Context
import se.norsazo.duo.DuoApp

/**
 * Keeps one value across restarts, stored as a string under key in the app's preferences; the
 * factory turns the value into that string and back (an empty string when nothing is stored).
 */
class PersistenceService<T>(private val key: String, private val factory: Factory<T>) {

    interface Factory<T> {
        fun fromPersistableString(string: String): T

        fun toPersistableString(value: T): String
    }

    /**
     * A getter, so the preferences are fetched from the application context at each restore or
     * persist and never at construction.
     */
    private val preferences
        get() = DuoApp.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun restore(): T = factory.fromPersistableString(preferences.getString(key, null) ?: "")

    fun persist(value: T) {
        // apply writes to disk in the background, but a restore right after persist already sees
        // the new value in memory.
        preferences.edit().putString(key, factory.toPersistableString(value)).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "DuoPersistence"
    }
}
