package se.norsazo.duo.web.duocom.input.helix

import kotlinx.serialization.SerialName
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonPrimitive
import se.norsazo.duo.web.duocom.input.laxJson
import timber.log.Timber

/** A dataclass representing a duo click event. */
@kotlinx.serialization.Serializable
data class ClickEventInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String? = null,
    val name: String,
    val eventValues: Map<String, JsonPrimitive>? = null,
    val episode: String? = null,
) {
    companion object {
        /**
         * Create and return a [ClickEventInput] instance from a json string,
         * or null if the string is null or can't be decoded.
         */
        @JvmStatic
        fun fromJSON(json: String?): ClickEventInput? = try {
            json?.let {
                // Decoding to the nullable type lets a JSON literal null yield null instead of
                // throwing. Missing optional fields fall back to their defaults, but a missing
                // name makes decoding fail.
                laxJson.decodeFromString<ClickEventInput?>(it)
            }
        } catch (e: Exception) {
            // Any decode failure is logged as a warning and reported as null, so callers never see
            // the exception.
            Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
            null
        }
    }
}
