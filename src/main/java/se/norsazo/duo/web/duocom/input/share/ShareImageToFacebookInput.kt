/*
 * Holds the JSON payload for sharing an image to Facebook, with a required imageData and an
 * optional callback reference read from the key duoComCallbackReference. fromJSON returns null for
 * null input or when decoding fails.
 */
package se.norsazo.duo.web.duocom.input.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import se.norsazo.duo.web.duocom.input.laxJson
import timber.log.Timber

@Serializable
data class ShareImageToFacebookInput(
		@SerialName("duoComCallbackReference") val callbackReference: String? = null,
		val imageData: String
) {

	companion object {

		@JvmStatic
		fun fromJSON(json: String?): ShareImageToFacebookInput? {

			var result: ShareImageToFacebookInput? = null

			json?.let {
				try {
					// Input without imageData fails to decode here and ends up as null after the
					// warning.
					result = laxJson.decodeFromString(json)
				} catch (e: Exception) {
					Timber.tag("LaxJson::decode").w(e, "failed to decode json string")
				}
			}


			return result
		}
	}
}
