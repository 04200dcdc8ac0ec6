package se.norsazo.duo.analytics

import android.app.Application
import android.os.Handler
import android.os.Looper
import java.util.Locale
import se.norsazo.datacollector.CustomEventValue
import se.norsazo.datacollector.Referrer
import se.norsazo.datacollector.Tracker
import se.norsazo.datacollector.TrackerConfigBuilder
import se.norsazo.datacollector.VideoPlayback
import se.norsazo.duo.AppConstants
import se.norsazo.duo.DuoApp
import se.norsazo.duo.helpers.BackgroundForegroundListener
import se.norsazo.duo.helpers.BackgroundForegroundObserver
import se.norsazo.duo.video.DuoVideoManager
import se.norsazo.player.event.VideoPlayerEvent
import se.norsazo.player.statistics.VideoPlayerStatsEvent
import timber.log.Timber

/**
 * Instances are created only through asApp, one per app name, each adding that name to every
 * event.
 */
class HelixAnalytics private constructor(appName: String) {
    data class ClickEvent(
        val name: String,
        val contentId: String? = null,
        val contentType: String? = if (contentId != null) "video" else null,
        val eventValues: List<EventValue> = listOf(),
    )

    data class ViewEvent(
        val viewId: String,
        val viewType: String,
        val contentId: String? = null,
        val contentType: String? = if (contentId != null) "video" else null,
        val eventValues: List<EventValue> = listOf(),
    )

    data class CustomEvent(
        val type: String,
        val name: String,
        val contentId: String? = null,
        val contentType: String? = if (contentId != null) "video" else null,
        val eventValues: List<EventValue> = listOf(),
    )

    data class NonInteractiveEvent(
        val name: String,
        val eventValues: List<EventValue> = listOf(),
    )

    data class VideoEvent(val event: VideoPlayerEvent)
    data class VideoStatsEvent(val event: VideoPlayerStatsEvent)

    data class SeekEvent(val type: SeekEventType, val position: Long, val sessionId: String)
    enum class SeekEventType {
        START, STOP
    }

    data class EventValue(val key: String, val stringValue: String? = null, val numericValue: Double? = null) {
        internal fun toCustomEventValue(): CustomEventValue = CustomEventValue(key = key, stringValue = stringValue, numericValue = numericValue)
    }

    /**
     * Lowercased with the default locale, so the app value and view URL prefix can differ by
     * device language (for example, under a Turkish locale).
     */
    private val appName: String = appName.lowercase(Locale.getDefault())

    /**
     * Keyed by video session id; entries are only added or replaced, never removed here.
     */
    private val videoPlaybacks = mutableMapOf<String, VideoPlayback>()

    /**
     * Tracking failures are logged and swallowed so analytics never breaks the calling flow; the
     * video and seek overloads have no such guard.
     */
    fun track(event: ClickEvent) {
        try {
            val (name, contentId, contentType, eventValues) = event
            tracker.trackClick(
                name = name,
                contentId = contentId,
                contentType = contentType,
                *(enrichEventValues(eventValues)),
            )
        } catch (e: Exception) {
            onException(e)
        }
    }

    fun track(event: ViewEvent) {
        try {
            // Builds "app/contentId/viewId" when a content id is present, else "app/viewId"; e.g.
            // app "duo", content "abc", view "start" gives "duo/abc/start".
            val viewUrl = "$appName/${event.contentId?.let { "$it/" } ?: ""}${event.viewId}"
            val (_, viewType, contentId, contentType, eventValues) = event
            tracker.trackView(
                name = "view",
                contentId = contentId,
                contentType = contentType,
                viewId = viewUrl,
                viewType = viewType,
                referrer = null,
                *(enrichEventValues(eventValues)),
            )
        } catch (e: Exception) {
            onException(e)
        }
    }

    fun track(event: CustomEvent) {
        try {
            val (type, name, contentId, contentType, eventValues) = event
            tracker.track(
                type = type,
                name = name,
                contentId = contentId,
                contentType = contentType,
                *(enrichEventValues(eventValues)),
            )
        } catch (e: Exception) {
            onException(e)
        }
    }

    fun track(event: NonInteractiveEvent) {
        try {
            val (name, eventValues) = event
            tracker.trackNonInteractive(
                name = name,
                *(enrichEventValues(eventValues)),
            )
        } catch (e: Exception) {
            onException(e)
        }
    }

    fun track(videoEvent: VideoEvent) {
        val event = videoEvent.event
        // A missing session falls back to the empty-string key, so all such events share one map
        // entry and overwrite each other's playback.
        val sessionId = event.videoSession?.sessionId ?: ""
        val videoPlayback = videoPlaybacks[sessionId]
        // numeric type codes of VideoPlayerEvent
        when (event.type) {
            // Each code 0 replaces any playback already stored under this session id, so a
            // restarted session begins a fresh playback rather than resuming the old one.
            0 -> {
                val (contentId) = AnalyticsHelper.mustExtractContentIdAndContentTypeForVideo(event.video)
                val newVideoPlayback = VideoPlayback(
                    trackerConfig = tracker,
                    sessionId = sessionId,
                    contentId = contentId,
                )
                newVideoPlayback.start(eventValues = enrichEventValues())
                // The playback is started before it is stored; if content id extraction or start
                // throws, nothing is stored and later events for this session are dropped.
                videoPlaybacks[sessionId] = newVideoPlayback
            }

            3 -> {
                videoPlayback?.playing(
                    positionMillis = event.positionInMillis,
                    eventValues = enrichEventValues(),
                )
            }

            4 -> {
                videoPlayback?.paused(
                    positionMillis = event.positionInMillis,
                    eventValues = enrichEventValues(),
                )
            }

            // Error, end and exit also report the background audio duration, read at the moment of
            // the event.
            10 -> {
                videoPlayback?.error(
                    errorPositionMillis = event.positionInMillis,
                    eventValues = enrichEventValues(withAudioDuration = true)
                )
            }

            5 -> {
                videoPlayback?.ended(
                    endPositionMillis = event.positionInMillis,
                    eventValues = enrichEventValues(withAudioDuration = true)
                )
            }

            6 -> {
                videoPlayback?.exited(
                    exitPositionMillis = event.positionInMillis,
                    eventValues = enrichEventValues(withAudioDuration = true)
                )
            }

            // Position updates carry no event values, unlike the other playback events.
            7 -> {
                videoPlayback?.positionUpdated(
                    positionMillis = event.positionInMillis,
                )
            }
        }
    }

    fun track(statsEvent: VideoStatsEvent) {
        val event = statsEvent.event
        // numeric type codes of VideoPlayerStatsEvent
        when (event.type) {
            0 -> {
                val videoPlayback = videoPlaybacks[event.sessionId ?: ""]
                videoPlayback?.start(eventValues = enrichEventValues())
            }

            1 -> {
                val videoPlayback = videoPlaybacks[event.sessionId ?: ""]
                videoPlayback?.completion(
                    eventValues = enrichEventValues(),
                )
            }

            3 -> {
                val (contentId, contentType) = AnalyticsHelper.mustExtractContentIdAndContentTypeForVideo(event.video)
                tracker.trackVideoReport(
                    contentId = contentId ?: "",
                    contentType = contentType ?: "",
                    eventValues = *arrayOf(
                        *(event.numericValues.map { (key, value) -> CustomEventValue(key, numericValue = value.toDouble()) }
                            .toTypedArray()),
                        *(event.stringValues.map { (key, value) -> CustomEventValue(key, value) }.toTypedArray()),
                        CustomEventValue(key = "playback_id", stringValue = event.sessionId ?: "<null>"),
                        *(enrichEventValues()),
                    )
                )
            }

            else -> {}
        }
    }

    fun track(event: SeekEvent) {
        when (event.type) {
            SeekEventType.START -> {
                val videoPlayback = videoPlaybacks[event.sessionId]
                videoPlayback?.seekStart(
                    seekStartPositionMillis = event.position,
                )
            }

            SeekEventType.STOP -> {
                val videoPlayback = videoPlaybacks[event.sessionId]
                videoPlayback?.seekStop(
                    seekStopPositionMillis = event.position,
                )
            }
        }
    }

    // the app and login values are always set here, caller-supplied ones are dropped
    private fun enrichEventValues(eventValues: List<EventValue> = emptyList(), withAudioDuration: Boolean = false) = (eventValues
            .filter { it.key !in arrayOf(KEY_APP, KEY_LOGGED_IN) }
            .map { it.toCustomEventValue() } +
            CustomEventValue(key = KEY_APP, stringValue = appName) +
            CustomEventValue(key = KEY_LOGGED_IN, stringValue = AnalyticsHelper.getLoggedInText()) +
            listOfNotNull(
                if (withAudioDuration) {
                    CustomEventValue(
                        key = "playing_time_seconds_background",
                        numericValue = DuoVideoManager.getBackgroundAudioDuration().toDouble()
                    )
                } else {
                    null
                }
            )
        ).toTypedArray()

    private fun onException(e: Exception) {
        Timber.tag(LOG_TAG).e(e, "failed to track to Helix due to error")
    }

    companion object {
        private val LOG_TAG = HelixAnalytics::class.simpleName

        /**
         * Created on first use from the application context; every instance shares this one
         * tracker.
         */
        val tracker: Tracker by lazy {
            Tracker(
                TrackerConfigBuilder(DuoApp.context.applicationContext as Application)
                    .setProduct("ovrigt", "duo")
                    .setServerBaseUrl(if (DuoApp.isRemoteConfigInitialized()) DuoApp.urls.helix.ifEmpty { AppConstants.HELIX_BASE_URL } else AppConstants.HELIX_BASE_URL)
                    .setLogging(AppConstants.IS_DEBUG)
                    .build()
            ).also(::followAppLifecycle)
        }

        /** The tracker's sessions follow the app going to the background and coming back. */
        private fun followAppLifecycle(tracker: Tracker) {
            Handler(Looper.getMainLooper()).post {
                BackgroundForegroundObserver.getInstance().addListener(object : BackgroundForegroundListener {
                    override fun onBackground() = tracker.inBackground()
                    override fun onForeground() = tracker.inForeground()
                })
            }
        }

        private const val KEY_APP = "app"
        private const val KEY_LOGGED_IN = "inloggad"

        fun asApp(appName: String) = HelixAnalytics(appName)

        /**
         * Read during companion initialisation, so first touching the companion also builds the
         * tracker.
         */
        val clientId: String = tracker.getClientId()

        fun setReferrerForNextView(url: String) {
            tracker.setReferrerForNextView(url.let(::Referrer))
        }

        fun setUserToken(token: String) {
            tracker.setActiveUserToken(token)
        }

        fun clearUserToken() {
            tracker.clearActiveUserToken()
        }
    }
}
