/*
 * Decodes a JSON string through the shared laxJson instance into a seek input, which holds the
 * callback reference and a timestamp that becomes 0 when absent.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber

@Serializable
internal data class SeekToPositionInMediaInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String,
    val timestamp: Int = 0
) {
    companion object {
        // Returns null when the json is missing or cannot be decoded.
        @JvmStatic
        fun fromJSON(json: String?): SeekToPositionInMediaInput? = if (json != null) {
            try {
                laxJson.decodeFromString<SeekToPositionInMediaInput?>(json)
            } catch (e: Exception) {
                // Decode failures are logged as warnings under the shared tag and then swallowed,
                // so callers only ever see null.
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                null
            }
        } else {
            null
        }
    }
}
