/*
 * Decodes a JSON string into a view event record with the lenient laxJson decoder, returning null
 * for null input or for any decoding failure, which is logged as a warning.
 */
package se.norsazo.duo.web.duocom.input.helix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonPrimitive
import se.norsazo.duo.web.duocom.input.laxJson
import timber.log.Timber

/**
 * Only viewId is required; the callback reference is read from the key duoComCallbackReference.
 */
@Serializable
data class ViewEventInput (
        @SerialName("duoComCallbackReference")
        val callbackReference: String?  =  null,
        val viewId: String,
        val viewType: String? = null,
        val eventValues: Map<String, JsonPrimitive>? = null,
        val episode: String? = null
) {
    companion object {
        @JvmStatic
        fun fromJSON(json: String?): ViewEventInput? {
            return try {
                // Decoding as a nullable type means a JSON null literal also yields null.
                json?.let { laxJson.decodeFromString<ViewEventInput?>(it) }
            } catch (e: Exception) {
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                return null
            }
        }
    }
}
