/*
 * Decodes a JSON string into a named event with an optional callback reference and primitive-only
 * values; null input or any decode failure yields null, and failures are logged.
 */
package se.norsazo.duo.web.duocom.input.helix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import se.norsazo.duo.web.duocom.input.laxJson
import timber.log.Timber

@Serializable
data class NonInteractiveEventInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String? = null,
    val name: String,
    val eventValues: Map<String, JsonPrimitive>? = null
) {
    companion object {
        @JvmStatic
        fun fromJSON(json: String?): NonInteractiveEventInput? = json?.let {
            try {
                // Returns from fromJSON itself because let is inline, so only a thrown exception
                // falls through to the null below.
                return laxJson.decodeFromString<NonInteractiveEventInput?>(it)
            } catch (e: Exception) {
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
            }
            null
        }
    }
}
