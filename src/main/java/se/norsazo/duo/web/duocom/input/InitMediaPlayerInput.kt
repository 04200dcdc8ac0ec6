/*
 * Holds the settings for starting a media player, decoded from a JSON string with
 * kotlinx.serialization. Every field except the callback reference has a default, so keys missing
 * from the JSON take those values. fromJSON is the entry point, turning input or decode failures
 * into null instead of throwing.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlin.jvm.JvmStatic
import timber.log.Timber

@Serializable
data class InitMediaPlayerInput(
    // A reference that is needed to keep track of the callback that should be called.
    @SerialName("duoComCallbackReference") val callbackReference: String,

    val id: String? = null,
    val controls: Controls = Controls(),

    val animated: Boolean = true,
    val autostart: Boolean = true,
    val blurOnPause: Boolean = false,
    val fullscreenOnRotate: Boolean = false,
    val showFullscreenControl: Boolean = false,
    val playWhenAppIsInBackground: Boolean = false,
    val forceLive: Boolean = false,
    val hidden: Boolean = false,
    val muted: Boolean = false,
    val backgroundDescription: String? =  null,
    val backgroundTitle: String? = null,
    val backgroundImageData: String? = null
) {
    /**
     * Each flag defaults to true, so a missing controls object or key shows that control; the JSON
     * keys are the shorter SerialName values.
     */
    @Serializable
    data class Controls(
        @SerialName("close") val showCloseButton: Boolean = true,
        @SerialName("fullscreenToggle") val showFullscreenToggle: Boolean = true,
        @SerialName("playToggle") val showPlayToggle: Boolean = true,
        @SerialName("muteToggle") val showMuteToggle: Boolean = true
    )

    companion object {
        @JvmStatic
        fun fromJSON(json: String?) = if (json == null) {
            null
        } else {
            try {
                laxJson.decodeFromString<InitMediaPlayerInput?>(json)
            } catch (e: Exception) {
                // The failure is only logged as a warning; callers see just the null.
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                null
            }
        }
    }
}
