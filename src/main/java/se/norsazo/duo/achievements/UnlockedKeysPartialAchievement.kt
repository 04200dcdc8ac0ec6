/*
 * Represents one achievement code plus the list of keys unlocked under it, serialized as JSON with
 * "code" and "keys" fields. The companion deserializer rebuilds it from that JSON. contains checks
 * whether a KeyPartialAchievement with the same code has its key in the list.
 */
package se.norsazo.duo.achievements

import org.json.JSONArray
import org.json.JSONObject

open class UnlockedKeysPartialAchievement(
    code: Int,
    val keys: List<String>
) :
    Achievement(code) {
    companion object Deserializer : AchievementDeserializer {
        override fun getPriority(): Int = 1

        override fun fromJsonString(string: String): Achievement? {
            return JSONObject(string).let { json ->
                val code = json["code"] as? Int
                val keysArray = json.getJSONArray("keys")
                val keys = mutableListOf<String>()
                for (i in 0 until keysArray.length()) {
                    keys.add(keysArray[i] as String)
                }
                code?.let { UnlockedKeysPartialAchievement(it, keys) }
            }
        }
    }

    override fun toJsonObject(): JSONObject {
        return JSONObject()
            .put("code", code)
            .put("keys", JSONArray(keys))
    }

    override fun contains(other: Achievement): Boolean {
        return (other as? KeyPartialAchievement)?.let { it.code == code && keys.contains(other.key) }
            ?: false
    }
}
