/*
 * Decodes a JSON string into an optional callback reference, width and height, all kept as
 * strings; null input or any decoding exception yields null, and a failure also logs a warning.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber

/**
 * Every field defaults to null, so a JSON object without these keys still decodes.
 */
@Serializable
data class SetModalWebViewSizeInput(
  @SerialName("duoComCallbackReference") val callbackReference: String? = null,
  val width: String? = null,
  val height: String? = null,
) {
  companion object {
    @JvmStatic
    fun fromJSON(json: String?): SetModalWebViewSizeInput? {
      return json?.let {
        try {
          laxJson.decodeFromString<SetModalWebViewSizeInput?>(it)
        } catch (e: Exception) {
          Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
          null
        }
      }
    }
  }
}
