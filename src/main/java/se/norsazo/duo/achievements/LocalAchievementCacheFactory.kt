/*
 * A stateless singleton adapter for PersistenceService that hands both directions of the
 * conversion to LocalAchievementCache.
 */
package se.norsazo.duo.achievements

import se.norsazo.duo.helpers.PersistenceService

/**
 * Turns a LocalAchievementCache into the string that PersistenceService stores, and back.
 */
object LocalAchievementCacheFactory : PersistenceService.Factory<LocalAchievementCache> {
    override fun fromPersistableString(string: String): LocalAchievementCache =
        LocalAchievementCache.fromPersistableString(string)

    override fun toPersistableString(value: LocalAchievementCache): String = value.toPersistableString()
}
