/*
 * Player event carrying a PlaybackStats snapshot and the total buffering time, the same pair that
 * PlaybackStatsListener's callback receives.
 */
package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.PlaybackStats;

/** Type 13: detailed playback statistics changed. */
public class VideoPlaybackStatsChangedEvent extends VideoPlayerEvent {

    private final PlaybackStats playbackStats;
    private final long bufferingTimeTotal;

    public VideoPlaybackStatsChangedEvent(VideoSession videoSession, PlaybackStats playbackStats, long bufferingTimeTotal) {
        // The type is always 13 and the position always 0, since these events are not tied to a
        // playback position.
        super(13, videoSession, 0);
        this.playbackStats = playbackStats;
        this.bufferingTimeTotal = bufferingTimeTotal;
    }

    public PlaybackStats getPlaybackStats() {
        return playbackStats;
    }

    public long getBufferingTimeTotal() {
        return bufferingTimeTotal;
    }
}
