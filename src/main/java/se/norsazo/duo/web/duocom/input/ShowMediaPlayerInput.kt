package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber
import kotlin.jvm.JvmStatic

/**
 * Data class holding the arguments of a `showMediaPlayer` call.
 *
 * @property callbackReference The reference to call back once a result of the method call is available.
 * @property animated Whether or not the transition should be animated.
 */
@Serializable
data class ShowMediaPlayerInput(
    @SerialName("duoComCallbackReference")
    val callbackReference: String,
    val animated: Boolean = true,
) {
    /**
     * The static factory lets Java callers decode without going through the Companion object.
     */
    companion object {
        /**
         * Creates a [ShowMediaPlayerInput] instance from a JSON string.
         *
         * @return A [ShowMediaPlayerInput] instance if decoding succeeded or `null` otherwise.
         */
        @JvmStatic
        fun fromJSON(json: String?): ShowMediaPlayerInput? =
            json?.let {
                try {
                    // Decoding to a nullable type lets a JSON null literal yield null instead of
                    // throwing, so callers get null for both a null payload and a malformed one.
                    laxJson.decodeFromString<ShowMediaPlayerInput?>(it)
                } catch (e: Exception) {
                    // Malformed input is only logged as a warning and never rethrown, so a bad
                    // call payload cannot crash the caller.
                    Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
                    null
                }
            }
    }
}
