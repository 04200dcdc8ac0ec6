/*
 * Holds the settings a sub-app supplies as JSON, decoded by kotlinx.serialization through laxJson.
 * The nested preference classes map the analytics, audio sync and minimum app version blocks, and
 * fromJSON is the entry point.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber

/**
 * Properties with defaults may be missing from the JSON, while id, url, name, the four colors and
 * analytics must be present.
 */
@Serializable
data class SubAppDataInput(
    val id: String,
    val url: String,
    val name: String,
    val primaryColor: String,
    val secondaryColor: String,
    val primaryTextColor: String,
    val secondaryTextColor: String,
    val analytics: AnalyticsPreferences,
    val audioSync: AudioSyncPreferences? = null,
    val sounds: HashMap<String, String> = hashMapOf(),
    val requiredAppVersion: KillSwitchPreferences? = null,
    val handlesUI: Boolean = false,
    val appRequireUserAccount: Boolean = false,
    val willTriggerViewReady: Boolean = true,
    val shouldRunFullscreen: Boolean = false,
    val handlesAndroidBackButton: Boolean = false
) {

    @Serializable
    data class AnalyticsPreferences(val id: String, val analyticsImplemented: Boolean = true)

    @Serializable
    data class AudioSyncPreferences(val enabled: Boolean = false, val url: String? = null)

    @Serializable
    data class KillSwitchPreferences(val android: String? = null)

    companion object {
        @JvmStatic
        fun fromJSON(json: String?): SubAppDataInput? {
            return try {
                // A null input makes the function return null before any decoding.
                laxJson.decodeFromString(json ?: return null)
            } catch (e: Exception) {
                // Any decoding exception is logged as a warning and turned into null, so callers
                // get null for both missing and malformed input.
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                null
            }
        }
    }
}
