package se.norsazo.duo.achievements

object AchievementFactory {
    private val deserializers: ArrayList<AchievementDeserializer> = ArrayList()

    init {
        deserializers.add(CountPartialAchievement.Deserializer)
        deserializers.add(Achievement.Deserializer)
        deserializers.add(KeyPartialAchievement.Deserializer)
        deserializers.add(UnlockedKeysPartialAchievement.Deserializer)
        // The sort relies on AchievementDeserializer being Comparable, which is presumably ordered
        // by getPriority.
        deserializers.sort()
    }

    /**
     * Instantiate achievement of joint type contained in [string]
     *
     * @param string JSON string containing an achievement
     * @return Specialised Achievement instance
     */
    fun fromJsonString(string: String): Achievement? {
        // Every deserializer runs, not just until the first match; failures become null. The first
        // non-null result in sorted order wins. A bare {"code": n} check would also accept partial
        // objects, so the sort decides which type wins.
        return deserializers.map {
            try {
                it.fromJsonString(string)
            } catch (e: Exception) {
                null
            }
        }.firstOrNull { it != null }
    }
}
