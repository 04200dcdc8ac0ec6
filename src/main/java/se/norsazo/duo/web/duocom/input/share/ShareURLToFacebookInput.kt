/*
 * Describes a request to share a URL to Facebook, read from JSON through the shared laxJson
 * decoder; fromJSON is the entry point and yields either the decoded input or null.
 */
package se.norsazo.duo.web.duocom.input.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import se.norsazo.duo.web.duocom.input.laxJson
import timber.log.Timber
import kotlin.jvm.JvmStatic

@Serializable
data class ShareURLToFacebookInput(
    @SerialName(value = "duoComCallbackReference")
    val callbackReference: String? = null,
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val imageUrl: String? = null) {

    companion object {
        // Returns null when the input is null or cannot be decoded
        @JvmStatic
        fun fromJSON(json: String?): ShareURLToFacebookInput? {
            return if (json != null) {
                try {
                    // Decoding as a nullable type lets a JSON literal null yield null without
                    // throwing.
                    laxJson.decodeFromString<ShareURLToFacebookInput?>(json)
                }
                catch (e: Exception) {
                    // Any failure is only logged as a warning, so callers see null rather than an
                    // exception.
                    Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                    null
                }
            } else {
                null
            }

        }

    }
}
