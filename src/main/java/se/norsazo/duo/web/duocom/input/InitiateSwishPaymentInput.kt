/*
 * Decodes JSON into an InitiateSwishPaymentInput via laxJson; callbackReference comes from the
 * duoComCallbackReference key, projectId and amount have no defaults, and message defaults to an
 * empty string.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber

@Serializable
data class InitiateSwishPaymentInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String,
    val projectId: String,
    val amount: Int,
    val message: String = ""
) {
    companion object {

        @JvmStatic
        fun fromJSON(json: String?): InitiateSwishPaymentInput? =
            json?.let {
                // A null json returns null without decoding; a decode failure, such as a missing
                // projectId or amount, is logged and returns null.
                try {
                    laxJson.decodeFromString<InitiateSwishPaymentInput?>(it)
                } catch (e: Exception) {
                    Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                    null
                }
            }

    }
}
