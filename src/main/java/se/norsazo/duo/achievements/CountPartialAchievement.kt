/*
 * Achievement carrying a numeric count, serialized with both "code" and "count" and read back by
 * its companion deserializer.
 */
package se.norsazo.duo.achievements

import org.json.JSONException
import org.json.JSONObject

class CountPartialAchievement(code: Int, val count: Int) : Achievement(code) {

    override fun toJsonObject(): JSONObject {
        return JSONObject().put("code", code).put("count", count)
    }

    /**
     * Never reports containing another achievement, not even one with the same code and count.
     */
    override fun contains(other: Achievement): Boolean {
        return false
    }

    companion object Deserializer : AchievementDeserializer {
        private const val priority = 0

        override fun getPriority(): Int = priority

        @Throws(JSONException::class)
        override fun fromJsonString(string: String): Achievement? {
            // A missing field makes JSONObject throw; a present non-Int value gives null, so
            // {"code":5,"count":3} yields count 3 but "count":"3" yields null.
            val obj = JSONObject(string)
            val code = obj["code"] as? Int
            val count = obj["count"] as? Int

            return if (code != null && count != null) CountPartialAchievement(
                code,
                count
            ) else null
        }
    }
}
