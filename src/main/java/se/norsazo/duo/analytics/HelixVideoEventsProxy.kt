/*
 * Passes video player events and player statistics events to a Helix analytics instance made for
 * the given app name. Each event is wrapped in the matching Helix event type, and null events are
 * dropped.
 */
package se.norsazo.duo.analytics

import se.norsazo.player.event.VideoPlayerEvent
import se.norsazo.player.event.VideoPlayerEventListener
import se.norsazo.player.statistics.VideoPlayerStatsEvent
import se.norsazo.player.statistics.VideoPlayerStatsEventListener

class HelixVideoEventsProxy(appName: String) : VideoPlayerEventListener, VideoPlayerStatsEventListener {
    private val helix= HelixAnalytics.asApp(appName)

    override fun handle(event:VideoPlayerEvent?){
        event?.let{ helix.track(HelixAnalytics.VideoEvent(it))}
    }

    override fun handle(event: VideoPlayerStatsEvent?) {
        event?.let { helix.track(HelixAnalytics.VideoStatsEvent(it)) }
    }
}
