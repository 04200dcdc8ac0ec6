/*
 * Maps video event subtypes to wire strings; fromString looks up by wire value and returns null
 * for unknown ones, e.g. "mediavariant_change" gives StreamUpdated.
 */
package se.norsazo.datacollector

enum class VideoEventSubType(val value: String) {
    Error("error"),
    Ended("ended"),
    Exited("exited"),
    Buffer("buffer"),
    Seek("seek"),
    StreamUpdated("mediavariant_change"),
    ;

    companion object {
        private val map = VideoEventSubType.values().associateBy(VideoEventSubType::value)
        fun fromString(type: String) = map[type]
    }
}
