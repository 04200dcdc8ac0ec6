/*
 * Contract for a video player addressed by video id. Callers set PlaybackParameters and register
 * VideoPlayerEventListeners, then load, or load and play from a start position, and drive playback
 * with play, pause, seek and stop. release ends the player's use, and getState returns an int
 * among VideoPlayerState's constants.
 */
package se.norsazo.player;

import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.model.MmsUiStatistics;

/**
 * A player that loads videos by id through a registry and reports what it does as
 * VideoPlayerEvents.
 */
public interface VideoPlayer {

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    /** One of the VideoPlayerState values. */
    int getState();

    void addListener(VideoPlayerEventListener... videoPlayerEventListeners);

    void removeListener(VideoPlayerEventListener videoPlayerEventListener);

    void load(String videoId);

    void load(String videoId, MmsUiStatistics mmsUiStatistics);

    void loadAndPlay(String videoId, long startPositionMs);

    void loadAndPlay(String videoId, long startPositionMs, MmsUiStatistics mmsUiStatistics);

    void preload(String... videoIds);

    void play();

    void pause();

    void stop();

    void release();

    long getPositionInMillis();

    void seek(long positionInMillis);

    void seek(long positionInMillis, boolean shouldPlay);

    boolean hasSubtitles();
}
