/*
 * Decodes a JSON string into a launch request, returning null rather than throwing when the input
 * is null or cannot be decoded.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * The callback reference is read from the key duoComCallbackReference, and a missing payload
 * becomes an empty object.
 */
@Serializable
data class LaunchSubAppInput (
  @SerialName("duoComCallbackReference") val callbackReference: String,
  val payload: JsonObject = JsonObject(mapOf()),
  val subAppData: SubAppDataInput,
) {
  companion object {
    /**
     * Lets Java callers call LaunchSubAppInput.fromJSON directly.
     */
    @JvmStatic
    fun fromJSON(json: String?): LaunchSubAppInput? {
      var res: LaunchSubAppInput? = null
      if (json != null) {
        try {
          res = laxJson.decodeFromString<LaunchSubAppInput?>(json)
        } catch (e: Exception) {
          // The failure is only logged, so res stays null.
          Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
        }
      }
      return res
    }
  }
}
