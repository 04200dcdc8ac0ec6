/*
 * Receives statistics events, with the same single-method shape as VideoPlayerEventListener.
 */
package se.norsazo.player.statistics;

public interface VideoPlayerStatsEventListener {
    void handle(VideoPlayerStatsEvent event);
}
