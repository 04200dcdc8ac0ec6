/*
 * Decodes a JSON share-to-SMS request into a data holder, and yields null instead of throwing when
 * the input is null or cannot be parsed.
 */
package se.norsazo.duo.web.duocom.input.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import se.norsazo.duo.web.duocom.input.laxJson
import timber.log.Timber

@Serializable
data class ShareToSMSInput(
    @SerialName("duoComCallbackReference") val callbackReference: String? = null,
    val text: String? = null,
    val imageData: String? = null,
    val recipients: List<String> = emptyList(),
) {
    companion object {
        @JvmStatic
        fun fromJSON(json: String?): ShareToSMSInput? = if (json == null) {
            null
        } else {
            try {
                laxJson.decodeFromString(serializer(), json)
            } catch (e: Exception) {
                // Any exception, not only a parse error, is logged as a warning and turned into
                // null.
                Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                null
            }
        }
    }
}
