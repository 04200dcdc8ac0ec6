/*
 * Decodes a JSON string into a typed modal-presentation input through the shared laxJson instance.
 * Only duoComCallbackReference is required: route, width and height default to null, and payload
 * defaults to an empty object.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

@Serializable
internal data class PresentModalWebViewInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String,
    val route: String? = null,
    val width: String? = null,
    val height: String? = null,
    val payload: JsonObject = JsonObject(mapOf()),
) {
    companion object {
        // Returns null when the json is missing or cannot be decoded.
        @JvmStatic
        fun fromJSON(json: String?): PresentModalWebViewInput? = if (json != null) {
            try {
                // The target type is nullable, so a literal JSON null decodes to null here without
                // throwing.
                laxJson.decodeFromString<PresentModalWebViewInput?>(json)
            } catch (e: Exception) {
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                null
            }
        } else {
            null
        }
    }
}
