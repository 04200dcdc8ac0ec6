/*
 * Collects the settings for a player, and build turns them into an ExoVideoPlayer. The registry,
 * parameters, Nielsen info and the detailed-analytics flag are single fields. Stats listeners and
 * event listeners accumulate in lists in the order they are registered. build applies only what
 * was set, wraps all stats listeners in one AnalyticsCollector and attaches the event listeners
 * last.
 */
package se.norsazo.player;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.norsazo.player.analytics.AnalyticsCollector;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.exoplayer.ExoVideoPlayer;
import se.norsazo.player.model.NielsenAppInfo;
import se.norsazo.player.registry.VideoRegistry;
import se.norsazo.player.statistics.VideoPlayerStatsEventListener;

/**
 * Builds the ExoPlayer based VideoPlayer with its registry, parameters, listeners and statistics.
 */
public class VideoPlayerBuilder {

    private final Context context;
    private VideoRegistry videoRegistry;
    private PlaybackParameters playbackParameters;
    private NielsenAppInfo nielsenAppInfo;
    private boolean detailedPlayerAnalytics;
    /**
     * Never attached to the player one by one; build hands the whole list to a single
     * AnalyticsCollector.
     */
    private final List<VideoPlayerStatsEventListener> statsEventListeners = new ArrayList<>();
    private final List<VideoPlayerEventListener> eventListeners = new ArrayList<>();

    public VideoPlayerBuilder(Context context) {
        this.context = context;
    }

    public VideoPlayerBuilder setVideoRegistry(VideoRegistry videoRegistry) {
        this.videoRegistry = videoRegistry;
        return this;
    }

    public VideoPlayerBuilder setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
        return this;
    }

    public VideoPlayerBuilder setNielsenAppInfo(NielsenAppInfo nielsenAppInfo) {
        this.nielsenAppInfo = nielsenAppInfo;
        return this;
    }

    public VideoPlayerBuilder detailedPlayerAnalytics(boolean detailedPlayerAnalytics) {
        this.detailedPlayerAnalytics = detailedPlayerAnalytics;
        return this;
    }

    public VideoPlayerBuilder registerPlayerAnalyticsListener(VideoPlayerStatsEventListener listener) {
        statsEventListeners.add(listener);
        return this;
    }

    public VideoPlayerBuilder registerEventListener(VideoPlayerEventListener listener) {
        eventListeners.add(listener);
        return this;
    }

    public VideoPlayer build() {
        // The registry is passed as is and is null if setVideoRegistry was never called.
        ExoVideoPlayer player = new ExoVideoPlayer(context, videoRegistry, detailedPlayerAnalytics);
        // Without parameters nothing is applied here, and the player keeps its own initial
        // settings.
        if (playbackParameters != null) {
            player.setPlaybackParameters(playbackParameters);
        }
        if (nielsenAppInfo != null) {
            player.addNielsenAnalyticsListener(nielsenAppInfo);
        }
        // No collector is made when no stats listener was registered, so that player gathers no
        // statistics.
        if (!statsEventListeners.isEmpty()) {
            // The collector keeps this very list, not a copy, so a stats listener registered after
            // build also receives that player's statistics.
            AnalyticsCollector collector = new AnalyticsCollector(statsEventListeners);
            // The collector is attached twice: as a player event listener it sees session events
            // such as loaded and ended, and as an AnalyticsListener it receives the load,
            // bandwidth, dropped-frame and format callbacks.
            player.addListener(collector);
            player.addAnalyticsListener(collector);
        }
        // When no event listener was registered, an empty array is passed.
        player.addListener(eventListeners.toArray(new VideoPlayerEventListener[0]));
        return player;
    }
}
