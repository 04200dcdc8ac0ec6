/*
 * Reports whether a spoken-captions audio track exists. Unlike the loaded and position events, the
 * caller passes the type in, and the position is always 0.
 */
package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;

/** Type 11: whether the video has a spoken-captions audio track. */
public class VideoPlayerSpokenCaptionsEvent extends VideoPlayerEvent {

    private final boolean spokenCaptionsAvailable;

    public VideoPlayerSpokenCaptionsEvent(int type, VideoSession videoSession, boolean spokenCaptionsAvailable) {
        super(type, videoSession, 0);
        this.spokenCaptionsAvailable = spokenCaptionsAvailable;
    }

    public boolean isSpokenCaptionsAvailable() {
        return spokenCaptionsAvailable;
    }
}
