/*
 * Decodes a JSON string into a callback reference, color and content mode, all as strings; null
 * input or any decoding exception yields null.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import timber.log.Timber

/**
 * No field has a default, so a missing key throws and fromJSON returns null.
 */
@Serializable
data class SetStatusBarColorInput(
  @SerialName("duoComCallbackReference") val callbackReference: String,
  val color: String,
  val contentMode: String,
) {
  companion object {
    @JvmStatic
    fun fromJSON(json: String?): SetStatusBarColorInput? =
      json?.let {
        try {
          laxJson.decodeFromString<SetStatusBarColorInput?>(it)
        } catch (e: Exception) {
          Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
          null
        }
      }
  }
}
