/*
 * Parses a WebSocket frame into a type and a data payload, returning null when the input is null,
 * has no "type", or its "data" is missing or not a JSON object; data is kept as re-serialized JSON
 * text.
 */
package se.norsazo.duo.connect.websocket

import org.json.JSONObject
import se.norsazo.duo.helpers.JSONHelper

data class Message(
    val type: String,
    val data: String
) {
    companion object {
        @JvmStatic
        fun fromJSON(json: String?): Message? {
            json ?: return null
            val rootHelper = JSONHelper(json)
            val type = rootHelper.getStringByKey("type") ?: return null
            val dataHelper: JSONObject = rootHelper.getRootJsonObject()?.optJSONObject("data") ?: return null
            return Message(
                type,
                dataHelper.toString()
            )
        }
    }
}
