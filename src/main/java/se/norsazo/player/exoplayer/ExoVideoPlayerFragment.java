/*
 * Hosts a PlayerView for an ExoVideoPlayer handed in at construction, optionally as a dialog.
 * onCreateView inflates the view and attaches the player. The fragment's resume, pause, destroy
 * and hidden callbacks are passed on to that view, and subtitle and thumbnail access go through
 * it, so onCreateView must have run first.
 */
package se.norsazo.player.exoplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import se.norsazo.player.R;
import se.norsazo.player.SubtitlesControl;
import se.norsazo.player.VideoPlayerFragment;
import se.norsazo.player.thumbnail.ThumbnailSurface;

public class ExoVideoPlayerFragment extends VideoPlayerFragment {

    private static final String TAG = "ExoVideoPlayerFragment";

    private ExoVideoPlayer videoPlayer;
    private PlayerView playerView;

    public ExoVideoPlayerFragment(ExoVideoPlayer exoVideoPlayer, boolean showsDialog, boolean showsSettings, boolean isPlayOnCreateEnabled, float startTime) {
        super(showsDialog, showsSettings);
        this.videoPlayer = exoVideoPlayer;
    }

    /**
     * With this constructor videoPlayer stays null, so onCreateView finishes the hosting activity.
     */
    public ExoVideoPlayerFragment() {
        super(false, false);
    }

    @Override
    public SubtitlesControl getSubtitlesControl() {
        return playerView.getSubtitlesControl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The third argument attaches the inflated layout to the container only when the fragment
        // is shown as a dialog.
        playerView = (PlayerView) inflater.inflate(R.layout.fragment_exoplayer_video,
                container, showsDialog);
        if (videoPlayer != null) {
            if (showsDialog) {
                getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            // An exception while attaching the player is printed and swallowed, so the view is
            // still returned, without a player.
            try {
                playerView.setPlayer(videoPlayer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getActivity().finish();
        }
        setupToggleFullscreenListener(playerView);

        return playerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        playerView.resume();
    }

    @Override
    public void onPause() {
        // The view pauses the player before the fragment's own pause handling; onResume resumes it
        // only after super.onResume.
        playerView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // playerView is still null if onCreateView never ran.
        if(playerView != null) {
            playerView.destroy();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // PlayerView also applies this visibility to its video surface.
        playerView.setVisibility((hidden) ? View.GONE : View.VISIBLE);
    }

    public ThumbnailSurface getThumbnailView() {
        return playerView.getThumbnailSurface();
    }

    @Override
    public boolean supportsPlayBeforeShown() {
        return true;
    }
}
