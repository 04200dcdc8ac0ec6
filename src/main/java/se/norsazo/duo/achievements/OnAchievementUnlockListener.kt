/*
 * Unlock callback; info may be null, so listeners must manage without a title, image or
 * description.
 */
package se.norsazo.duo.achievements

/**
 * Hears each achievement that the server newly unlocked, with its title, image and description
 * when the server sent them.
 */
interface OnAchievementUnlockListener {
    fun onUnlock(achievement: Achievement, info: AchievementInfo?)
}
