/*
 * Decodes JSON into a HideMediaPlayerInput via laxJson, reading callbackReference from the
 * duoComCallbackReference key; animated is true when the key is absent.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber

@Serializable
data class HideMediaPlayerInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String,
    val animated: Boolean = true
) {
    companion object {

        @JvmStatic
        fun fromJSON(json: String?): HideMediaPlayerInput? =
            json?.let {
                // A null json returns null without decoding; any decode exception is logged as a
                // warning and also yields null.
                try {
                    laxJson.decodeFromString<HideMediaPlayerInput?>(it)
                } catch (e: Exception) {
                    Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                    null
                }
            }

    }
}
