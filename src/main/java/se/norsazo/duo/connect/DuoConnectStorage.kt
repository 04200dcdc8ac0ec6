/*
 * Keeps one boolean in the given SharedPreferences under its own key.
 */
package se.norsazo.duo.connect

import android.content.SharedPreferences

/**
 * The user's Duo Connect settings kept on the device: whether the user lets the app share which
 * sub-app is open (off until the user or the server says otherwise).
 */
class DuoConnectStorage(private val preferences: SharedPreferences) {
    fun setUserLocationAllowed(allowed: Boolean) {
        // apply writes to disk in the background, but the in-memory value is what the next
        // isUserLocationAllowed call reads.
        preferences.edit().putBoolean(KEY_USER_LOCATION_ALLOWED, allowed).apply()
    }

    fun isUserLocationAllowed(): Boolean = preferences.getBoolean(KEY_USER_LOCATION_ALLOWED, false)

    companion object {
        private const val KEY_USER_LOCATION_ALLOWED = "userLocationAllowed"
    }
}
