/*
 * Keeps unlocked achievements in a map with one entry per achievement code, and saves and restores
 * them as a JSON array of per-achievement JSON strings. isUnlocked finds the stored achievement
 * with the same code and asks whether it contains the queried one. addUnlocked replaces whatever
 * was stored under that code.
 */
package se.norsazo.duo.achievements

import org.json.JSONArray

/**
 * Not multi thread safe
 */
class LocalAchievementCache private constructor(private val cache: MutableMap<Int, Achievement>) :
    AchievementCache {
    companion object {
        fun emptyCache() = LocalAchievementCache(HashMap())

        fun fromPersistableString(string: String): LocalAchievementCache {
            // An empty string gives an empty cache, because JSONArray would throw when parsing it.
            return if (string.isNotEmpty()) {
                val jsonarray = JSONArray(string)
                val map = HashMap<Int, Achievement>()
                for (i in 0 until jsonarray.length()) {
                    val jsonStr = jsonarray.getString(i)
                    val achievement = AchievementFactory.fromJsonString(jsonStr)
                    // Entries the factory cannot parse come back null and are skipped. If two
                    // entries share a code, the later one wins.
                    achievement?.let { map[it.code] = it }
                }
                LocalAchievementCache(map)
            } else {
                emptyCache()
            }
        }
    }

    override fun isUnlocked(achievement: Achievement): Boolean {
        return cache[achievement.code]?.contains(achievement) ?: false
    }

    override fun addUnlocked(achievement: Achievement) {
        cache[achievement.code] = achievement
    }

    fun toPersistableString(): String {
        return JSONArray(cache.values.toList().map { it.toJsonString() }).toString()
    }
}
