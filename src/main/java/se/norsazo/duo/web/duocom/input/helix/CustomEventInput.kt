/*
 * Decodes a custom analytics event sent by a web page into a data class whose optional fields
 * default to null. fromJSON parses through laxJson, so extra keys and loose syntax pass, but a
 * missing type or name fails.
 */
package se.norsazo.duo.web.duocom.input.helix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import se.norsazo.duo.web.duocom.input.laxJson
import timber.log.Timber

/** A Helix custom event as the page sends it (trackCustomEvent); type and name are required. */
@Serializable
data class CustomEventInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String? = null,
    val type: String,
    val name: String,
    val eventValues: Map<String, JsonPrimitive>? = null,
    val episode: String? = null
) {
    companion object {
        @JvmStatic
        fun fromJSON(json: String?): CustomEventInput? = json?.let {
            try {
                return laxJson.decodeFromString<CustomEventInput?>(it)
            } catch (e: Exception) {
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
            }
            // Reached only after decoding threw; a null input never gets here because the let
            // block is skipped and the whole call yields null.
            null
        }
    }
}
