/*
 * Converts one player's start, play, pause, seek, end and position callbacks into Tracker video
 * calls. All of them share this playback's sessionId as playback id. lastEventPosition and playing
 * are the only state. Every event goes through send, which updates lastEventPosition, while start
 * and completion use a separate Tracker call and update neither field.
 */
package se.norsazo.datacollector

/**
 * One playback of one video in a player session: turns the player's state changes into video
 * events that share the session id as playback id. While playing, a heartbeat is sent each time
 * the position has moved HEARTBEAT_INTERVAL_MS past the last event.
 */
class VideoPlayback(private val trackerConfig: Tracker, private val sessionId: String, private val contentId: String?) {
    /**
     * Updated on every sent event, including pauses and seeks, so the heartbeat gap is measured
     * from the most recent event of any kind.
     */
    private var lastEventPosition: Long = 0
    private var playing = false

    fun start(eventValues: Array<CustomEventValue>) {
        trackerConfig.trackVideoStartOrCompletion("video_start", contentId, CONTENT_TYPE, *eventValues)
    }

    fun completion(eventValues: Array<CustomEventValue>) {
        trackerConfig.trackVideoStartOrCompletion("video_completion", contentId, CONTENT_TYPE, *eventValues)
    }

    fun playing(positionMillis: Long, eventValues: Array<CustomEventValue>) {
        playing = true
        send(VideoEventType.Play, null, positionMillis, eventValues)
    }

    fun paused(positionMillis: Long, eventValues: Array<CustomEventValue>) {
        playing = false
        send(VideoEventType.Pause, null, positionMillis, eventValues)
    }

    fun error(errorPositionMillis: Long, eventValues: Array<CustomEventValue>) {
        end(VideoEventSubType.Error, errorPositionMillis, eventValues)
    }

    fun ended(endPositionMillis: Long, eventValues: Array<CustomEventValue>) {
        end(VideoEventSubType.Ended, endPositionMillis, eventValues)
    }

    fun exited(exitPositionMillis: Long, eventValues: Array<CustomEventValue>) {
        end(VideoEventSubType.Exited, exitPositionMillis, eventValues)
    }

    /**
     * Example: play reported at 10_000 ms means 69_999 sends nothing and 70_000 sends a heartbeat.
     * The next heartbeat is then due at 130_000. When paused or ended, no heartbeat is sent.
     */
    fun positionUpdated(positionMillis: Long) {
        if (playing && positionMillis - lastEventPosition >= HEARTBEAT_INTERVAL_MS) {
            send(VideoEventType.Heartbeat, null, positionMillis, emptyArray())
        }
    }

    /**
     * Reports a Pause with subtype Seek but leaves playing as it was, so seekStop can report the
     * state the player returns to.
     */
    fun seekStart(seekStartPositionMillis: Long) {
        send(VideoEventType.Pause, VideoEventSubType.Seek, seekStartPositionMillis, emptyArray())
    }

    fun seekStop(seekStopPositionMillis: Long) {
        send(if (playing) VideoEventType.Play else VideoEventType.Pause, VideoEventSubType.Seek, seekStopPositionMillis, emptyArray())
    }

    /**
     * Clears playing so that later position updates send no heartbeats.
     */
    private fun end(subType: VideoEventSubType, positionMillis: Long, eventValues: Array<CustomEventValue>) {
        playing = false
        send(VideoEventType.End, subType, positionMillis, eventValues)
    }

    private fun send(type: VideoEventType, subType: VideoEventSubType?, positionMillis: Long, eventValues: Array<CustomEventValue>) {
        lastEventPosition = positionMillis
        // A null contentId is sent as "", and isLive is always false here.
        trackerConfig.trackVideo(type, subType, positionMillis, sessionId, contentId ?: "", false, *eventValues)
    }

    companion object {
        const val HEARTBEAT_INTERVAL_MS = 60_000L
        private const val CONTENT_TYPE = "video"
    }
}
