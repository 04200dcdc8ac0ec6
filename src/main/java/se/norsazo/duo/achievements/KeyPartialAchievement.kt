/*
 * Achievement tied to a string key, serialized with "code" and "key" and parsed back by its
 * companion deserializer.
 */
package se.norsazo.duo.achievements

import org.json.JSONException
import org.json.JSONObject

open class KeyPartialAchievement(code: Int, val key: String) : Achievement(code) {

    override fun toJsonObject(): JSONObject {
        return JSONObject().put("code", code).put("key", key)
    }

    /**
     * Matches only another KeyPartialAchievement with equal code and key; a plain Achievement with
     * the same code gives false.
     */
    override fun contains(other: Achievement): Boolean {
        return if (other is KeyPartialAchievement) {
            return other.code == this.code && other.key == this.key
        } else false
    }

    companion object Deserializer : AchievementDeserializer {
        private const val priority = 0

        override fun getPriority(): Int = priority

        @Throws(JSONException::class)
        override fun fromJsonString(string: String): Achievement? {
            // Both fields must be present and of the right type: a missing field throws, a
            // wrong-typed one returns null, so {"code":7,"key":1} gives null.
            val obj = JSONObject(string)
            val code = obj["code"] as? Int
            val key = obj["key"] as? String

            return if (code != null && key != null) KeyPartialAchievement(
                code,
                key
            ) else null
        }
    }
}
