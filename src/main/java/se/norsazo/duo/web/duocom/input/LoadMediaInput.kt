/*
 * Models a load-media request read from JSON; callbackReference and id are required, and the other
 * fields default to null.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber
import kotlin.jvm.JvmStatic

@Serializable
data class LoadMediaInput (
    @SerialName("duoComCallbackReference")
    val callbackReference: String,
    val id: String,
    val autostart: Boolean? = null,
    val backgroundDescription: String? = null,
    val backgroundTitle: String? = null,
    val backgroundImageData: String? = null,
) {
    companion object {
        @JvmStatic
        fun fromJSON(json: String?): LoadMediaInput? {
            return try {
                // Null input returns null without any decoding.
                json?.let { laxJson.decodeFromString<LoadMediaInput?>(it) }
            } catch (e: Exception) {
                Timber.tag("LaxJson::decode")
                    .w(e, "failed to decode json string")
                // Any decoding exception is logged as a warning and turned into null, so callers
                // must check for null.
                null
            }
        }
    }
}
