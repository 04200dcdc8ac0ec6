/*
 * Video event types keyed by wire string; fromString matches the value, e.g. "play" gives Play,
 * and returns null otherwise.
 */
package se.norsazo.datacollector

enum class VideoEventType(val value: String) {
    Play("play"),
    Pause("pause"),
    End("end"),
    Heartbeat("heartbeat")
    ;

    companion object {
        private val map = VideoEventType.values().associateBy(VideoEventType::value)
        fun fromString(type: String) = map[type]
    }
}
