/*
 * Owns the four control views and the gradient behind them. init wires clicks to DuoVideoManager
 * and starts with everything hidden. showAll reveals each control that its ShownVideoControlStatus
 * flag allows and, while the video plays, schedules hideRunnable on the main looper. Every show or
 * hide first cancels that pending post, so only one is ever queued.
 */
package se.norsazo.duo.video;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import se.norsazo.duo.R;

/**
 * The on-screen controls over the sub-app video: close, play/pause, fullscreen and mute. Each one
 * is shown only when the sub-app's launch allowed it; while the video plays they hide after a
 * while, a tap on the video shows them again. Clicks go to DuoVideoManager.
 */
class VideoButtonManager {

    private static final long HIDE_DELAY_MS = 3000;

    private final DuoVideoManager manager;
    private final ImageButton close;
    private final CheckBox playPause;
    private final CheckBox fullscreen;
    private final CheckBox mute;
    private final View gradient;
    private final ShownVideoControlStatus shown;
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the exact post that
     * hideDelayed made.
     */
    private final Runnable hideRunnable = this::hideAll;

    VideoButtonManager(DuoVideoManager manager, ImageButton close, CheckBox playPause, CheckBox fullscreen,
                       CheckBox mute, ShownVideoControlStatus shown) {
        this.manager = manager;
        this.close = close;
        this.playPause = playPause;
        this.fullscreen = fullscreen;
        this.mute = mute;
        this.shown = shown;
        // Looked up once, from close's parent, so that parent must contain video_gradient_view
        // when this object is constructed.
        this.gradient = ((View) close.getParent()).findViewById(R.id.video_gradient_view);
    }

    void init() {
        close.setOnClickListener(v -> manager.closeClicked());
        // checked = playing (the button then offers pause)
        playPause.setOnClickListener(v -> {
            // The CheckBox has already toggled when onClick runs: tapping while paused (unchecked)
            // makes it checked, so play is requested.
            if (playPause.isChecked()) {
                manager.playClicked();
            } else {
                manager.pauseClicked();
            }
        });
        fullscreen.setOnClickListener(v -> manager.toggleFullscreenClicked());
        mute.setOnClickListener(v -> {
            if (mute.isChecked()) {
                manager.muteClicked();
            } else {
                manager.unmuteClicked();
            }
        });
        hideAllInstantly();
    }

    void setMuteChecked(boolean muted) {
        mute.setChecked(muted);
    }

    /** 0 = paused, 1 = playing. */
    void changeState(int state) {
        // Any value other than 1 shows paused. setChecked does not fire the OnClickListener, so
        // syncing the state never calls back into the manager.
        playPause.setChecked(state == 1);
    }

    void setButtonToPauseState() {
        changeState(0);
    }

    void showAll(boolean playing) {
        // Cancelling first means that a tap while the timer runs restarts the full 3000 ms. When
        // paused, no hide is scheduled and the controls stay until something hides them.
        clearDelaydButtonHideHandler();
        changeState(playing ? 1 : 0);
        showGradient();
        setShown(close, shown.getClose());
        setShown(playPause, shown.getPlayToggle());
        setShown(fullscreen, shown.getFullscreenToggle());
        setShown(mute, shown.getMuteToggle());
        if (playing) {
            hideDelayed();
        }
    }

    void hideAll() {
        hideAllInstantly();
    }

    void hideAllInstantly() {
        // Hides every control, allowed or not, along with the gradient, and drops any pending
        // delayed hide.
        clearDelaydButtonHideHandler();
        gradient.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        playPause.setVisibility(View.GONE);
        fullscreen.setVisibility(View.GONE);
        mute.setVisibility(View.GONE);
    }

    void hideDelayed() {
        // Calls at 0 ms and at 2000 ms leave a single post, which hides the controls at 5000 ms.
        clearDelaydButtonHideHandler();
        hideHandler.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    void clearDelaydButtonHideHandler() {
        hideHandler.removeCallbacks(hideRunnable);
    }

    boolean playPauseBtnVisible() {
        return playPause.getVisibility() == View.VISIBLE;
    }

    void hidePlayPause() {
        playPause.setVisibility(View.GONE);
    }

    void showGradient() {
        // The gradient's height follows manager.getVideoHeight() each time it is shown.
        gradient.getLayoutParams().height = manager.getVideoHeight();
        gradient.setVisibility(View.VISIBLE);
    }

    void showClose() {
        setShown(close, shown.getClose());
    }

    /**
     * Only the checkbox state changes; as with changeState, no click reaches the manager.
     */
    void onPortrait() {
        fullscreen.setChecked(false);
    }

    void onFullscreen() {
        fullscreen.setChecked(true);
    }

    void setHeight(int height) {
        gradient.getLayoutParams().height = height;
        gradient.requestLayout();
    }

    void removeListeners() {
        close.setOnClickListener(null);
        playPause.setOnClickListener(null);
        fullscreen.setOnClickListener(null);
        mute.setOnClickListener(null);
    }

    void destroy() {
        // Cancelling the pending hide keeps hideRunnable from touching the views after teardown,
        // and clearing the listeners stops clicks from reaching the manager.
        clearDelaydButtonHideHandler();
        removeListeners();
    }

    private static void setShown(View view, boolean allowed) {
        view.setVisibility(allowed ? View.VISIBLE : View.GONE);
    }
}
