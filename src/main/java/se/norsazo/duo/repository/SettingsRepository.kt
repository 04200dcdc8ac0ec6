/*
 * Each read and write of the flag goes straight to SharedUserPrefs; nothing is cached here, so
 * every access reflects the stored value.
 */
package se.norsazo.duo.repository

import se.norsazo.duo.helpers.SharedUserPrefs

/**
 * Settings that the Settings screen reads and writes, kept in the user's preferences.
 */
class SettingsRepository(private val userPrefs: SharedUserPrefs) {
    var askedForDevicePushNotificationPermission: Boolean
        get() = userPrefs.getAskedForDevicePushNotificationPermission()
        set(value) = userPrefs.setAskedForDevicePushNotificationPermission(value)
}
