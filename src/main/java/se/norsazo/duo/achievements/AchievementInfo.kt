/*
 * Parses an achievement's display data from a JSON string and yields null instead of throwing.
 */
package se.norsazo.duo.achievements

import org.json.JSONException
import org.json.JSONObject

/**
 * What the server tells about an unlocked achievement: {"title", "image", "description"}.
 */
class AchievementInfo(val title: String?, val image: String?, val description: String?) {
    companion object {
        /**
         * Null when the string is not a JSON object.
         */
        fun fromJsonString(string: String?): AchievementInfo? {
            return try {
                // A null input leaves the whole function through the elvis return before any
                // parsing happens.
                val json = JSONObject(string ?: return null)
                // The null fallback in optString leaves any missing key as null rather than an
                // empty string.
                AchievementInfo(json.optString("title", null), json.optString("image", null), json.optString("description", null))
            } catch (e: JSONException) {
                null
            }
        }
    }
}
