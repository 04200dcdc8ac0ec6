package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber

/**
 * Useful if only the callback reference needed in the input and the rest of the data should be ignored
 */
@Serializable
data class CallbackReferenceInput(@SerialName("duoComCallbackReference") val ref: String) {

    companion object {
        @JvmStatic
        fun fromJSONAsString(json: String?): String? {
            return fromJSON(json)?.ref
        }

        @JvmStatic
        fun fromJSON(json: String?): CallbackReferenceInput? {
            return json?.let {
                try {
                    // Decoding to a nullable type makes a JSON null yield null. Any decode
                    // exception is logged as a warning and also yields null, as does a null json.
                    return@let laxJson.decodeFromString<CallbackReferenceInput?>(it)
                } catch (e: Exception) {
                    Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                }

                return null
            }
        }
    }
}
