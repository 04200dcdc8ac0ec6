package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;

/** Type 10; code 1 = the video lookup failed, 2 = playback failed. */
public class VideoPlayerErrorEvent extends VideoPlayerEvent {

    private final int errorCode;
    private final Exception exception;

    public VideoPlayerErrorEvent(VideoSession videoSession, long positionInMillis, int errorCode, Exception exception) {
        super(10, videoSession, positionInMillis);
        this.errorCode = errorCode;
        this.exception = exception;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Exception getException() {
        return exception;
    }
}
