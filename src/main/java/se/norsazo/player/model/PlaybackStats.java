/*
 * Immutable snapshot of three counters, with a toString that prints them on one line.
 */
package se.norsazo.player.model;

/** Detailed playback statistics of the current session. */
public class PlaybackStats {

    private final int droppedFrames;
    private final long bitrateEstimate;
    private final int rebufferCount;

    public PlaybackStats(int droppedFrames, long bitrateEstimate, int rebufferCount) {
        this.droppedFrames = droppedFrames;
        this.bitrateEstimate = bitrateEstimate;
        this.rebufferCount = rebufferCount;
    }

    @Override
    public String toString() {
        // For example, 3, 4500000 and 1 print as PlaybackStats{droppedFrames=3,
        // bitrateEstimate=4500000, rebufferCount=1}.
        return "PlaybackStats{droppedFrames=" + droppedFrames + ", bitrateEstimate=" + bitrateEstimate
                + ", rebufferCount=" + rebufferCount + "}";
    }
}
