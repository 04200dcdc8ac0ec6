/*
 * Process-wide holder, created eagerly when the class loads, that keeps the current Video,
 * ExoVideoPlayer and an activity Class. Separate components reach the same values through
 * getInstance.
 */
package se.norsazo.player.exoplayer;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import se.norsazo.player.PlaybackParameters;
import se.norsazo.player.model.Video;

public class PlayerInstanceKeeper {

    private Video video;
    private ExoVideoPlayer player;
    private Class activity;

    private MappingTrackSelector trackSelector;
    private ExoTrackSelection.Factory videoTrackSelectionFactory;

    private static PlayerInstanceKeeper instance;

    private PlaybackParameters playbackParameters;

    static {
        // Any failure in the constructor is rethrown as a RuntimeException, which fails class
        // initialization.
        try {
            instance = new PlayerInstanceKeeper();
        } catch (Exception e) {
            throw new RuntimeException("Failed to crate instance");
        }
    }

    /**
     * Private, so getInstance returns the only instance.
     */
    private PlayerInstanceKeeper() {

    }

    public static PlayerInstanceKeeper getInstance() {
        return instance;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public void setVideoPlayer(ExoVideoPlayer player) {
        this.player = player;
    }

    public ExoVideoPlayer getPlayer() {
        return player;
    }

    public Class getActivity() {
        return activity;
    }

    public void setActivity(Class activity) {
        this.activity = activity;
    }
}
