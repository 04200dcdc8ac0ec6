/*
 * Keeps running playback counters from ExoPlayer callbacks and pushes a new PlaybackStats
 * snapshot, plus the total buffering time, to the callback after each change. Dropped frames and
 * the bandwidth estimate notify on every callback. State changes notify only when a buffering
 * period ends. The counters are never reset, so one instance covers everything it has heard since
 * it was created.
 */
package se.norsazo.player.analytics;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;

import se.norsazo.player.model.PlaybackStats;

/**
 * Counts dropped frames, rebuffers and the time spent buffering, and follows the bandwidth
 * estimate; each change is handed to the callback.
 */
public class PlaybackStatsListener implements AnalyticsListener {

    private final Callback callback;
    private int droppedFrames;
    private long bitrateEstimate;
    private int rebufferCount;
    private long bufferingTimeTotal;
    private long bufferingStartedAt = -1;
    private boolean hasPlayed;

    public PlaybackStatsListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        // Each entry into buffering restarts the timer, but it counts as a rebuffer only after
        // playback has once reached READY, so the first load's buffering is never counted.
        if (state == Player.STATE_BUFFERING) {
            bufferingStartedAt = eventTime.realtimeMs;
            if (hasPlayed) {
                rebufferCount++;
            }
        } else if (bufferingStartedAt >= 0) {
            // Example: buffering starting at 5,000 ms and ready at 5,800 ms adds 800 ms to the
            // total.
            bufferingTimeTotal += eventTime.realtimeMs - bufferingStartedAt;
            bufferingStartedAt = -1;
            // hasPlayed is set only when buffering ends in READY, so a player that reaches READY
            // without buffering first does not yet count later buffering as rebuffers.
            hasPlayed |= state == Player.STATE_READY;
            changed();
        }
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        this.droppedFrames += droppedFrames;
        changed();
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        this.bitrateEstimate = bitrateEstimate;
        changed();
    }

    private void changed() {
        // A new PlaybackStats is built on every change, so each callback receives a separate
        // snapshot.
        callback.onVideoPlaybackStatsChanged(new PlaybackStats(droppedFrames, bitrateEstimate, rebufferCount), bufferingTimeTotal);
    }

    public interface Callback {
        void onVideoPlaybackStatsChanged(PlaybackStats playbackStats, long bufferingTimeTotal);
    }
}
