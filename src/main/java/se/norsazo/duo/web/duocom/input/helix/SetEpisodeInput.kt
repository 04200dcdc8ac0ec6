/*
 * Decodes a JSON string into an episode request with an optional callback reference; null input or
 * a failed decode yields null.
 */
package se.norsazo.duo.web.duocom.input.helix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import se.norsazo.duo.web.duocom.input.laxJson
import timber.log.Timber

@Serializable
data class SetEpisodeInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String? = null,
    val episode: String?
) {
    companion object {
        @JvmStatic
        fun fromJSON(json: String?): SetEpisodeInput? = json?.let {
            try {
                // Returns from fromJSON directly, so the null below is reached only after an
                // exception has been caught and logged.
                return laxJson.decodeFromString<SetEpisodeInput?>(it)
            } catch (e: Exception) {
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
            }
            null
        }
    }
}
