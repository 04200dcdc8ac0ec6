/*
 * Builds the fragment that shows a given player, with two options (show as a dialog, toggle
 * fullscreen on touch) that stay false unless set.
 */
package se.norsazo.player;

import se.norsazo.player.exoplayer.ExoVideoPlayer;
import se.norsazo.player.exoplayer.ExoVideoPlayerFragment;

/**
 * Builds the fragment that shows a player built by VideoPlayerBuilder.
 */
public class VideoPlayerFragmentBuilder {

    private final VideoPlayer videoPlayer;
    private boolean showsDialog;
    private boolean toggleFullscreenOnTouch;

    public VideoPlayerFragmentBuilder(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    public VideoPlayerFragmentBuilder setShowsDialog(boolean showsDialog) {
        this.showsDialog = showsDialog;
        return this;
    }

    public VideoPlayerFragmentBuilder setToggleFullscreenOnTouch(boolean toggleFullscreenOnTouch) {
        this.toggleFullscreenOnTouch = toggleFullscreenOnTouch;
        return this;
    }

    public VideoPlayerFragment build() {
        // The cast works only for an ExoVideoPlayer, such as VideoPlayerBuilder.build returns; any
        // other VideoPlayer throws ClassCastException. The last two arguments are always false and
        // 0f.
        return new ExoVideoPlayerFragment((ExoVideoPlayer) videoPlayer, showsDialog, toggleFullscreenOnTouch, false, 0f);
    }
}
