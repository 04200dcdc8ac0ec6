/*
 * Lookup and record of unlocked achievements; implementations decide how they are stored.
 */
package se.norsazo.duo.achievements

/**
 * The achievements known to be unlocked, so that they are not sent again.
 */
interface AchievementCache {
    fun isUnlocked(achievement: Achievement): Boolean

    fun addUnlocked(achievement: Achievement)
}
