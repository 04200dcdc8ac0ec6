/*
 * Immutable statistics record for one playback, tied to a session id and a video. Numeric and
 * string values live in separate maps, both stored as given. The type tells listeners which values
 * to expect.
 */
package se.norsazo.player.statistics;

import java.util.Map;

import se.norsazo.player.model.Video;

/**
 * A statistics event of one playback: type 0 start, 1 completion, 3 report (with its values).
 */
public class VideoPlayerStatsEvent {

    private final int type;
    private final String sessionId;
    private final Video video;
    /**
     * Typed as Number so ints, longs and doubles can share one map; readers choose the conversion
     * themselves.
     */
    private final Map<String, Number> numericValues;
    /**
     * Text values are kept apart from the numbers, so a reader never has to test what kind of
     * value a key holds.
     */
    private final Map<String, String> stringValues;

    public VideoPlayerStatsEvent(int type, String sessionId, Video video, Map<String, Number> numericValues,
                                 Map<String, String> stringValues) {
        this.type = type;
        this.sessionId = sessionId;
        this.video = video;
        this.numericValues = numericValues;
        this.stringValues = stringValues;
    }

    public int getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Video getVideo() {
        return video;
    }

    public Map<String, Number> getNumericValues() {
        return numericValues;
    }

    public Map<String, String> getStringValues() {
        return stringValues;
    }
}
