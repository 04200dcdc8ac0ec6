/*
 * Base player event: an int type, the video session it belongs to, a position in milliseconds and
 * an optional Bundle of extras. Subclasses fix or pass the type and add their own data. Listeners
 * switch on getType, as AnalyticsCollector does. getVideo and toString tolerate a null session.
 */
package se.norsazo.player.event;

import android.os.Bundle;

import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.Video;

/**
 * Something the player did, for one video session. Types: 0 load requested, 1 loaded,
 * 2 buffering, 3 playing, 4 paused (extras "seek" when caused by a seek), 5 ended, 6 stopped,
 * 7 position update, 8 subtitle status, 9 audio-only status, 10 error, 11 spoken captions,
 * 12 clear speech, 13 playback statistics changed.
 */
public class VideoPlayerEvent {

    private final int type;
    private final VideoSession videoSession;
    private final long positionInMillis;
    /**
     * Null unless the four-argument constructor was given a Bundle, as when a pause was caused by
     * a seek.
     */
    private final Bundle extras;

    public VideoPlayerEvent(int type, VideoSession videoSession, long positionInMillis) {
        this(type, videoSession, positionInMillis, null);
    }

    public VideoPlayerEvent(int type, VideoSession videoSession, long positionInMillis, Bundle extras) {
        this.type = type;
        this.videoSession = videoSession;
        this.positionInMillis = positionInMillis;
        this.extras = extras;
    }

    public int getType() {
        return type;
    }

    public VideoSession getVideoSession() {
        return videoSession;
    }

    public Video getVideo() {
        // Yields null rather than throwing when the event has no session.
        return videoSession != null ? videoSession.getVideo() : null;
    }

    public long getPositionInMillis() {
        return positionInMillis;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses show their own name. Example: a plain type-3
        // event with no session at 1500 ms prints VideoPlayerEvent{type=3, session=null,
        // video=null, position=1500}; extras appear only when non-null.
        return getClass().getSimpleName() + "{type=" + type
                + ", session=" + (videoSession != null ? videoSession.getSessionId() : null)
                + ", video=" + (getVideo() != null ? getVideo().getSvtId() : null)
                + ", position=" + positionInMillis
                + (extras != null ? ", extras=" + extras : "") + "}";
    }
}
