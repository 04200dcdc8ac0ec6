/*
 * Parses one JSON video event and passes it to Tracker.trackVideo. The event values are converted
 * by JsonEvent.eventValues. Any parse or tracking exception is caught and logged with the JSON,
 * and the event is dropped.
 */
package se.norsazo.datacollector

import org.json.JSONObject
import se.norsazo.datacollector.utils.Logger

/**
 * Tracks a video event described as JSON: {"type": "play"|"pause"|"end"|"heartbeat", "subtype",
 * "position" (ms), "playbackId", "contentId", "isLive", "eventValues": {key: value}}. A malformed
 * event is logged and dropped.
 */
class JsonVideoEvent(private val tracker: Tracker, private val log: Logger) {
    fun handle(json: String) {
        try {
            val o = JSONObject(json)
            // An unrecognised type is raised as an exception so that the catch below logs it.
            val type = VideoEventType.fromString(o.getString("type")) ?: throw IllegalArgumentException("unknown video event type")
            val subType = VideoEventSubType.fromString(o.optString("subtype"))
            // position, playbackId and contentId are required, and a missing one throws. isLive
            // defaults to false.
            tracker.trackVideo(type, subType, o.getLong("position"), o.getString("playbackId"), o.getString("contentId"),
                    o.optBoolean("isLive"), *JsonEvent.eventValues(o.optJSONObject("eventValues")))
        } catch (e: Exception) {
            log.error(TAG, "Failed to track json video event $json", e)
        }
    }

    companion object {
        private const val TAG = "JsonVideoEvent"
    }
}
