package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber
import kotlin.jvm.JvmStatic

/**
 * Data class holding the arguments of a `storeLocallyGeneratedAvatar` call.
 *
 * @property callbackReference The reference to call back once a result of the method call is available.
 * @property image The locally generated avatar image to store.
 */
@Serializable
data class StoreLocallyGeneratedAvatarInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String,
    val image: String,
) {
    /**
     * A null input string returns null before any decoding is attempted.
     */
    companion object {
        /**
         * Creates a [StoreLocallyGeneratedAvatarInput] instance from a JSON string.
         *
         * @return A [StoreLocallyGeneratedAvatarInput] instance if decoding succeeded or `null` otherwise.
         */
        @JvmStatic
        fun fromJSON(json: String?): StoreLocallyGeneratedAvatarInput? =
            json?.let {
                try {
                    // A missing image or callback reference throws here, since neither property
                    // has a default, and ends up as null.
                    laxJson.decodeFromString<StoreLocallyGeneratedAvatarInput?>(it)
                } catch (e: Exception) {
                    // Every decoding failure, including a missing field or a wrong type, is
                    // swallowed here and reported only through this warning.
                    Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                    null
                }
            }
    }
}
