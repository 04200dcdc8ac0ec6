/*
 * Accepts achievements, either from the DuoAchievement enum or as JSON parsed by
 * AchievementFactory, and queues each on the executor as an UnlockAchievementRunnable. Each
 * runnable takes the one-permit semaphore, skips achievements the cache already reports as
 * unlocked, and otherwise sends the unlock request. The permit is given back only in a response
 * callback, so the next queued runnable checks the cache only after the previous request has
 * finished. A 201 response records the achievement in the cache, persists it and passes the parsed
 * AchievementInfo to every registered listener. The companion holds the shared PersistenceService;
 * createService sets it up, so it must run before persistService.
 */
package se.norsazo.duo.achievements

import io.sentry.SentryLevel
import org.json.JSONException
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.AuthenticatedUrlRequestService
import se.norsazo.duo.helpers.PersistenceService
import se.norsazo.duo.helpers.SentryHelper
import timber.log.Timber
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

class AchievementService internal constructor(
    private var cache: AchievementCache,
    private val unlockAchievementService: UnlockAchievementService,
    private val executor: Executor
) {
    /**
     * Listeners are called in the order they were added, and only after a 201 response.
     */
    private val achievementUnlockListeners: MutableList<OnAchievementUnlockListener> =
        ArrayList<OnAchievementUnlockListener>()
    /**
     * One fair permit, held from the cache check until a response callback fires, so at most one
     * unlock request is in flight and queued runnables take their turn in arrival order.
     */
    private val semaphore: Semaphore = Semaphore(1, true)

    /**
     * Add listener for achievement unlocks
     *
     * @param onAchievementUnlockListener Listener to add
     */
    fun addAchievementUnlockListener(onAchievementUnlockListener: OnAchievementUnlockListener) {
        achievementUnlockListeners.add(onAchievementUnlockListener)
    }

    /**
     * Remove listener for achievement unlocks
     *
     * @param onAchievementUnlockListener Listener to remove
     */
    fun removeAchievementUnlockListener(onAchievementUnlockListener: OnAchievementUnlockListener) {
        achievementUnlockListeners.remove(onAchievementUnlockListener)
    }

    /**
     * Register unlocked duo achievement
     *
     * @param duoAchievement Achievement
     */
    fun unlockDuoAchievement(duoAchievement: DuoAchievement) {
        unlockAchievement(duoAchievement.toAchievement())
    }

    /**
     * Unlock Achievement
     *
     * @param string Achievement JSON string
     */
    @Throws(JSONException::class)
    fun unlockAchievement(string: String) {
        // Throws when no deserializer yields an achievement, for example when the string is not
        // JSON or has no "code".
        parseAchievement(string)?.also { unlockAchievement(it) }
            ?: throw JSONException("Failed to parse achievement")
    }

    private fun unlockAchievement(achievement: Achievement) {
        executor.execute(
            UnlockAchievementRunnable(
                achievement
            )
        )
    }

    internal fun parseAchievement(string: String): Achievement? {
        return AchievementFactory.fromJsonString(string)
    }

    /**
     * Empty local cache
     */
    fun clearCache() {
        // Swaps in an empty cache and writes it out, so achievements unlocked earlier are sent to
        // the server again the next time they are unlocked.
        this.cache = LocalAchievementCache.emptyCache()
        persistService(this)
    }

    private fun persist() {
        persistService(this)
    }

    /**
     * Key and count are filled only for KeyPartialAchievement and CountPartialAchievement; other
     * kinds log an empty string in those fields.
     */
    private fun logUnlockErrorToSentry(achievement: Achievement, error: String) {
        SentryHelper.logEvent(
            message = "AchievementService failed to unlock achievement",
            level = SentryLevel.INFO,
            extra = mapOf(
                "error" to error,
                "unlockCode" to achievement.code,
                "unlockKey" to ((achievement as? KeyPartialAchievement)?.key ?: ""),
                "unlockCount" to ((achievement as? CountPartialAchievement)?.count ?: "")
            )
        )
    }

    private inner class UnlockAchievementRunnable(val achievement: Achievement) : Runnable {
        override fun run() {
            // Blocks this executor thread until the previous request's callback releases the
            // permit.
            semaphore.acquire()
            if (!cache.isUnlocked(achievement)) {
                unlockAchievementService.unlockAchievement(
                    achievement,
                    object : AuthenticatedUrlRequestService.AuthenticatedRequestResponse {
                        override fun success(successData: String?, statusCode: Int) {
                            try {
                                // Only 201 counts as a new unlock; any other success status frees
                                // the permit but leaves the cache and listeners untouched.
                                if (statusCode == 201) {
                                    cache.addUnlocked(achievement)
                                    persist()
                                    val info = AchievementInfo.fromJsonString(successData)
                                    for (listener in achievementUnlockListeners) {
                                        listener.onUnlock(achievement, info)
                                    }
                                }
                            } finally {
                                // Released in finally so that an exception from the cache,
                                // persistence or a listener does not leave later runnables blocked
                                // at acquire.
                                semaphore.release()
                            }
                        }

                        override fun failure(errorData: String?) {
                            semaphore.release()
                            Timber.tag(LOG_TAG)
                                .i("AchievementService :: failed to unlock achievement :: Error response = %s", errorData)
                            logUnlockErrorToSentry(achievement, errorData.toString())
                        }

                        override fun internalError(error: SVTAuthError) {
                            semaphore.release()
                            // A user who is not logged in is an expected case and is not logged.
                            if (error != SVTAuthError.USER_IS_NOT_LOGGED_IN) {
                                Timber.tag(LOG_TAG)
                                    .i("AchievementService :: failed to unlock achievement :: Internal error =  %s", error.name)
                                logUnlockErrorToSentry(achievement, "Internal error: " + error.name)
                            }
                        }
                    })
            } else {
                // Already unlocked: no request is sent, so the permit is returned at once.
                semaphore.release()
            }
        }
    }

    companion object PersistenceHelper {
        /**
         * Set by createService; calling persistService before that fails because the lateinit
         * property is still uninitialised.
         */
        private lateinit var persistenceService: PersistenceService<LocalAchievementCache>
        private val LOG_TAG = PersistenceHelper::class.java.simpleName

        fun createService(): AchievementService {
            persistenceService = PersistenceService(
                "achievementsUnlockedCache",
                LocalAchievementCacheFactory
            )
            return AchievementService(
                cache = persistenceService.restore(),
                unlockAchievementService = AmigoUnlockAchievementService(),
                executor = Executors.newSingleThreadExecutor(),
            )
        }

        /**
         * Only a LocalAchievementCache is written; other cache types are skipped silently.
         */
        fun persistService(achievementService: AchievementService) {
            achievementService.cache.let {
                if (it is LocalAchievementCache) {
                    persistenceService.persist(it)
                }
            }
        }
    }
}
