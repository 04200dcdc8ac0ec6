/*
 * Player event that says whether the current video has a clear-speech audio track.
 */
package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;

/** Type 12: whether the video has a clear-speech audio track. */
public class VideoPlayerClearSpeechEvent extends VideoPlayerEvent {

    private final boolean clearSpeechAvailable;

    /**
     * The type comes from the caller, and the position is always 0.
     */
    public VideoPlayerClearSpeechEvent(int type, VideoSession videoSession, boolean clearSpeechAvailable) {
        super(type, videoSession, 0);
        this.clearSpeechAvailable = clearSpeechAvailable;
    }

    public boolean isClearSpeechAvailable() {
        return clearSpeechAvailable;
    }
}
