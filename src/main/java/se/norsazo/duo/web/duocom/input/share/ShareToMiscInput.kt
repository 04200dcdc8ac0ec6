/*
 * Decodes share request JSON into an object whose fields are all optional and default to null;
 * fromJSON converts a possibly null string with the shared lax format and returns null instead of
 * throwing on bad input.
 */
package se.norsazo.duo.web.duocom.input.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import se.norsazo.duo.web.duocom.input.laxJson
import timber.log.Timber

@Serializable
data class ShareToMiscInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String? = null,
    val text: String? = null,
    val imageData: String? = null,
    val url: String? = null
) {
    companion object {
        /**
         * Parses with the lax json format; returns null for null input or when decoding fails
         */
        @JvmStatic
        fun fromJSON(json: String?): ShareToMiscInput? {
            return json?.let {
                try {
                    // The nullable type argument lets a JSON null literal decode to null.
                    laxJson.decodeFromString<ShareToMiscInput?>(it)
                } catch (e: Exception) {
                    Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                    null
                }
            }
        }
    }
}
