/*
 * Position report that also carries the stream duration, so a listener can show progress from one
 * event without asking the player.
 */
package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;

/** Type 7, sent about once a second while playing. */
public class VideoPlayerPositionUpdatedEvent extends VideoPlayerEvent {

    private final long durationInMillis;

    public VideoPlayerPositionUpdatedEvent(VideoSession videoSession, long positionInMillis, long durationInMillis) {
        // The timer fills the duration from the player's getDuration at every tick.
        super(7, videoSession, positionInMillis);
        this.durationInMillis = durationInMillis;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }
}
