package se.norsazo.duo.achievements

import org.json.JSONException
import org.json.JSONObject

/**
 * Your! Achievement
 * Will JSON serialize as {"code": <code>}
 *
 * @property code Achievement code
 */
open class Achievement(val code: Int) {

    /**
     * Achievement as JSON object
     *
     * @return JSONObject
     */
    open fun toJsonObject(): JSONObject {
        return JSONObject().put("code", code)
    }

    /**
     * Achievement as JSON string
     *
     * @return String JSON achievement
     */
    fun toJsonString(): String {
        return toJsonObject().toString()
    }

    /**
     * Matches on code alone, so any achievement with the same code counts as contained.
     */
    open fun contains(other: Achievement): Boolean {
        return other.code == this.code
    }

    companion object Deserializer : AchievementDeserializer {
        /**
         * Differs from the partial deserializers' 0, which sets this one's place after sorting.
         */
        private const val priority = 100

        override fun getPriority(): Int = priority

        @Throws(JSONException::class)
        override fun fromJsonString(string: String): Achievement? {
            // A missing "code" key throws JSONException and a non-integer value throws
            // ClassCastException; AchievementFactory swallows both.
            return JSONObject(string)["code"]?.let {
                Achievement(it as Int)
            }
        }
    }
}
