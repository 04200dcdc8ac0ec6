/*
 * Holds feedback fields tied to a callback reference and decodes them from a JSON string without
 * throwing.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic
import timber.log.Timber

/**
 * Only the callback reference is required and is read from the key duoComCallbackReference; the
 * other fields default to null.
 */
@Serializable
data class TriggerFeedbackInput(
    @SerialName("duoComCallbackReference")
    val callbackReference : String,
    val topic : String? = null,
    val message : String? = null,
    val email : String? = null,
    val name : String? = null
) {
    companion object {
        // Returns null when the input is null or cannot be decoded
        @JvmStatic
        fun fromJSON(json : String?): TriggerFeedbackInput? {
            return try {
                if (json != null) {
                    laxJson.decodeFromString<TriggerFeedbackInput?>(json)
                }
                else {
                    null
                }
            }
            catch(e : java.lang.Exception) {
                // Any decoding failure, such as a missing callback reference, is logged as a
                // warning and returned as null.
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                null
            }
        }
    }
}
