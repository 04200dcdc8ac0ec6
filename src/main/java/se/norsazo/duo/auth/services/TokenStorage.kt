/*
 * Persists the access and refresh token pair in a private SharedPreferences file. Each read and
 * write goes to the preferences, so nothing is cached in this object. The pair is exposed only as
 * a whole, and blank tokens are stored as null.
 */
package se.norsazo.duo.auth.services

import android.content.Context
import android.content.SharedPreferences
import se.norsazo.duo.DuoApp

internal object TokenStorage {

    /**
     * Preferences file name
     */
    private const val PREFERENCES_NAME = "AuthSessionStorage"

    /**
     * Resolved from DuoApp on each access, so the app context must be set before any token is read
     * or written.
     */
    private val context: Context
        get() = DuoApp.context

    fun clear() {
        accessToken = null
        refreshToken = null
    }

    /** Token pair, to make setting and getting easier */
    var tokenPair: TokenPair?
        get() {
            // Returns null if either token is missing. For example, with an access token stored
            // but no refresh token, this gives null and hasTokenPair is false.
            return TokenPair(
                accessToken = accessToken ?: return null,
                refreshToken = refreshToken ?: return null
            )
        }
        set(tokenPair) {
            if (tokenPair == null) {
                accessToken = null
                refreshToken = null
            } else {
                accessToken = tokenPair.accessToken
                refreshToken = tokenPair.refreshToken
            }
        }

    val hasTokenPair: Boolean
        get() = tokenPair != null

    /** Access token */
    private var accessToken: String?
        get() = getString(KEY_ACCESS_TOKEN)
        set(value) = setString(KEY_ACCESS_TOKEN, if (value.isNullOrBlank()) null else value)
    /** Refresh token */
    private var refreshToken: String?
        get() = getString(KEY_REFRESH_TOKEN)
        set(value) = setString(KEY_REFRESH_TOKEN, if (value.isNullOrBlank()) null else value)

    private const val KEY_ACCESS_TOKEN = "authAccessToken"
    private const val KEY_REFRESH_TOKEN = "authRefreshToken"

    private fun setString(key: String, value: String?) {
        val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString(key, value)
            // commit writes synchronously and blocks the calling thread. Putting a null value
            // removes the key.
            commit()
        }
    }

    private fun getString(key: String): String? {
        val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Gives null when the key has never been written or was removed.
        return prefs.getString(key, null)
    }
}
