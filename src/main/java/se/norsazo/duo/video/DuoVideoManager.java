/*
 * Drives one embedded video player for a sub-app: it takes DuoVideoEvent commands from the
 * EventBus, turns them into player calls, and reports player state back to the sub-app as named
 * app events and callback responses. Both the commands and the player's own events are posted to
 * the main looper before they are handled, so view and state changes happen on one thread. A
 * launch builds the player and adds its fragment into the canvas, then adds buttons, opens the
 * window by animating the canvas height and may load a video. Close, hide and destroy undo these
 * steps. Fields such as mWindowIsOpen, mVideoIsPaused, mCurrentVideo and isInitialized carry state
 * between these paths.
 */
package se.norsazo.duo.video;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.sentry.SentryLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import se.norsazo.duo.AppConstants;
import se.norsazo.duo.R;
import se.norsazo.duo.analytics.AnalyticsHelper;
import se.norsazo.duo.analytics.HelixAnalytics;
import se.norsazo.duo.analytics.HelixVideoEventsProxy;
import se.norsazo.duo.audiosync.audiosyncui.animations.ASAnimListener;
import se.norsazo.duo.events.AnimatableTypedDuoVideoEvent;
import se.norsazo.duo.events.DuoVideoEvent;
import se.norsazo.duo.events.DuoVideoLaunchEvent;
import se.norsazo.duo.events.LoadDuoVideoEvent;
import se.norsazo.duo.events.SeektoVideoEvent;
import se.norsazo.duo.events.TypedDuoVideoEvent;
import se.norsazo.duo.helpers.ISubApp;
import se.norsazo.duo.helpers.JSONHelper;
import se.norsazo.duo.helpers.SentryHelper;
import se.norsazo.duo.helpers.SharedUserPrefs;
import se.norsazo.duo.helpers.StringHelper;
import se.norsazo.duo.helpers.SysHelper;
import se.norsazo.duo.web.duocom.DuoComCallbackResponse;
import se.norsazo.player.PlaybackParametersBuilder;
import se.norsazo.player.VideoPlayerBuilder;
import se.norsazo.player.VideoPlayerFragment;
import se.norsazo.player.VideoPlayerFragmentBuilder;
import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.event.VideoPlayerPositionUpdatedEvent;
import se.norsazo.player.exoplayer.ExoVideoPlayer;
import se.norsazo.player.model.NielsenAppInfo;
import se.norsazo.player.model.Video;

import timber.log.Timber;

/**
 * A class to control a video player for subapps.
 *
 * The constructor calls onHostStart(), which makes this instance start listening to
 * video events from the subapp on the EventBus. onHostStop() stops listening.
 */

public class DuoVideoManager implements VideoPlayerEventListener {
    private static final String LOG_TAG = "DuoVideoManager";
    private static final String LOG_TAG_WEB = LOG_TAG + " | WEB";
    /**
     * True while playback is meant to be paused; showVideoButtons, loadVideo and the
     * LoadDuoVideoEvent branch read it to pick button state and whether to autostart.
     */
    private boolean mVideoIsPaused;
    /**
     * Set by no code in this class; when true, the loaded event starts playback and skips the
     * "ready" playback event, and the flag is cleared after one use.
     */
    private boolean loadingForLive;
    private boolean mAutostart;
    private boolean mForceLive;
    /**
     * When set by a launch event, showVideo lets the sensor pick the orientation so rotating the
     * device can switch to fullscreen.
     */
    private boolean mFullscreenOnRotate;
    private boolean mShowFullscreenButton;
    private boolean mAllowPlayInBackground;
    /**
     * True between showVideo and hideVideo; orientation handling, error display and pause graphics
     * act only while the window is open.
     */
    private boolean mWindowIsOpen;
    /**
     * Remembered mute choice, applied to the player on each loaded event and to the mute checkbox
     * when buttons are created, so it survives reloads.
     */
    private boolean mLoadMuted;
    /**
     * Type of the last player event, kept so getPlaybackState can report "complete" or "error"
     * when the player state itself maps to nothing.
     */
    private int mLastRecievedEventType;
    private ISubApp mCurrentSubApp;
    /**
     * -1 means unknown: the first position update after a launch or load fills it in, and
     * GET_DURATION sends JSON null until then. Closing sets it to 0.
     */
    private long mCurrentVideoDuration;
    /**
     * True until the first "play" event after a launch, so that event's JSON carries initial=true
     * and later ones false.
     */
    private boolean mVideoInitialRun;
    private boolean mBlurOnPause;
    private boolean isInitialized;
    /**
     * Guards displayError and hideErrorMsg so the error view is shown and hidden at most once per
     * episode.
     */
    private boolean mErrorShowing = false;
    /**
     * Last whole wall-clock second counted into backgroundAudioDuration, so several position
     * updates in one second add only 1.
     */
    private long ealpsedTime;
    /**
     * Static, so it is shared by all instances and read through getBackgroundAudioDuration; counts
     * seconds of audio-only playback and is reset on loaded, ended, error and stopped events.
     */
    static long backgroundAudioDuration;
    private Video mCurrentVideo;
    /**
     * Id from the last launch or load command; the error view's reload button relaunches with it.
     */
    private String mCurrentVideoId;
    // The player's session id, which Helix keys its video playbacks by.
    private String mCurrentSessionId = "";
    /**
     * Controls chosen by the last launch, reused when the error view relaunches the player.
     */
    private ShownVideoControlStatus mShowControls = new ShownVideoControlStatus(true, true, true, true);
    private ExoVideoPlayer mVideoPlayer;
    private Activity mHostActivity;
    private FrameLayout mVideoCanvas;
    private VideoButtonManager mButtonMan;
    private VideoPlayerFragment mVideoPlayerFragment;
    private FragmentManager mFragMan;
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread; holds the
     * delayed return to sensor orientation.
     */
    private final Handler fullscreenToggleHandler;
    /**
     * Kept so setHeight can cancel a running open or close animation that would otherwise
     * overwrite the new height.
     */
    private ValueAnimator videoWindowAnimator;
    private final long ANIMATION_DURATION = 300L;
    private final HelixAnalytics mHelix;

    /**
     * Subscribes to the EventBus right away through onHostStart, so a launch command can arrive
     * before any other call. mVideoIsPaused starts true and mCurrentVideoDuration starts at -1
     * (unknown).
     */
    public DuoVideoManager(FrameLayout videoCanvas, Activity hostActivity, ISubApp subApp, FragmentManager fragMan){
        mVideoCanvas = videoCanvas;
        mHostActivity = hostActivity;
        mCurrentSubApp = subApp;
        mFragMan = fragMan;
        mWindowIsOpen = false;
        mVideoInitialRun = true;
        mBlurOnPause = false;
        mLastRecievedEventType = -1;
        mCurrentVideoDuration = -1L;
        mVideoIsPaused = true;
        mShowFullscreenButton = false;
        this.onHostStart();
        this.fullscreenToggleHandler = new Handler();
        this.ealpsedTime = 0L;
        // backgroundAudioDuration is static, so creating a new manager also zeroes the count read
        // through getBackgroundAudioDuration.
        this.backgroundAudioDuration = 0L;
        // Helix tracker for this sub-app, used for click and seek tracking.
        mHelix = HelixAnalytics.Companion.asApp(subApp.getSubAppName());
    }

    /**
     * Builds the player only once per init cycle; when isInitialized is already true it returns
     * without running the callback, so nothing in a second launch's callback happens. Background
     * audio and autoplay are read from mAllowPlayInBackground and mAutostart at build time, so
     * those fields must be set before the first launch.
     */
    private void initializeVideoPlayer(final Runnable videoPlayerIsInitialized) {
        if(isInitialized)
            return;

        String statsSvtApp = mHostActivity.getString(R.string.stats_svt_app);
        HashMap<String,String> statCustomFields = new HashMap<>();
        statCustomFields.put("svt_app", statsSvtApp);

        HelixVideoEventsProxy analyticsProxy = new HelixVideoEventsProxy(mCurrentSubApp.getSubAppName());
        mVideoPlayer = (ExoVideoPlayer) new VideoPlayerBuilder(mHostActivity)
                .setVideoRegistry(new DuoVideoRegistry())
                .setPlaybackParameters(new PlaybackParametersBuilder()
                        .audioInBackground(mAllowPlayInBackground, DuoAudioOnlyNotificationService.class)
                        .isOnAutoplay(mAutostart)
                        .build()
                ).setNielsenAppInfo(new NielsenAppInfo(
                        "NIELSEN_APP_ID_PLACEHOLDER",
                        "8.6.4",
                        mCurrentSubApp.getSubAppName().toLowerCase(Locale.getDefault()),
                        HelixAnalytics.Companion.getClientId(),
                        AppConstants.IS_DEBUG
                ))
                .detailedPlayerAnalytics(true)
                .registerPlayerAnalyticsListener(analyticsProxy)
                .registerEventListener(analyticsProxy)
                .build();
        // Registers this manager so player events reach handle().
        mVideoPlayer.addListener(this);

        mVideoPlayerFragment = new VideoPlayerFragmentBuilder(mVideoPlayer)
                .setShowsDialog(false)
                .setToggleFullscreenOnTouch(false)
                .build();

        // The fragment has only just been built here, so this branch normally runs: the fragment
        // replaces whatever is in the canvas and the callback is queued to run once the
        // transaction commits. commitNow commits synchronously.
        if(!mVideoPlayerFragment.isAdded()) {
            Timber.tag(LOG_TAG_WEB).d("DuoVideoManager : VIDEO IS NOT ADDED : ADDING");
            final FragmentTransaction fragTransaction = mFragMan.beginTransaction();
            fragTransaction.replace(R.id.videocanvas, mVideoPlayerFragment, "duoVideoPlayerFragment");
            fragTransaction.runOnCommit(videoPlayerIsInitialized);
            fragTransaction.commitNow();
        } else {
            videoPlayerIsInitialized.run();
        }

        // Set only after the fragment step; closeVideoPlayer and destroy clear it so the next
        // launch builds a new player.
        isInitialized = true;
        triggerPlayerEvent("init", "{}");
    }

    /**
     * Inline height is 9/16 of the screen width; for a 1080 px wide screen that is 1080 × 0.5625 =
     * 607.5, rounded to 608.
     */
    private int getPortraitVideoPlayerHeight() {
        double scale = 0.5625;
        /*
         * 16:9 ratio.
         */
        return Math.round((float) (SysHelper.getScreenWidth() * scale));
    }

    /**
     * In landscape the player takes the full screen height.
     */
    private int getLandscapeVideoPlayerHeight() {
        return  SysHelper.getScreenHeight();
    }

    /**
     * Does nothing if a button manager already exists, so repeated launch callbacks keep the
     * existing buttons and their state.
     */
    private void addButtons(@NonNull ShownVideoControlStatus showControls) {
        if(mButtonMan != null) return;
        final ImageButton closeVideoButton = mVideoCanvas.findViewById(R.id.video_close);
        final CheckBox playPauseView = mVideoCanvas.findViewById(R.id.video_playpause);
        final CheckBox fullscreenView = mVideoCanvas.findViewById(R.id.video_toggle_fullscreen);
        final CheckBox muteToggleView = mVideoCanvas.findViewById(R.id.video_toggle_mute);
        mButtonMan = new VideoButtonManager(this,
                closeVideoButton,
                playPauseView,
                fullscreenView,
                muteToggleView,
                showControls
        );


        // The mute checkbox starts from the remembered mute choice, before init wires the buttons.
        mButtonMan.setMuteChecked(mLoadMuted);
        mButtonMan.init();
        /*
         * Restore tap to show buttons on the canvas,
         * as clearButtons() removes the canvas click listener.
         */
        setVideoCanvasClickListener();
    }

    /**
     * Hides the buttons at once, detaches their listeners and resets them to state 0 before
     * dropping the manager; the canvas tap listener goes too, so a later addButtons must restore
     * it.
     */
    private void clearButtons() {
        if(mButtonMan != null) {
            mButtonMan.hideAllInstantly();
            mButtonMan.removeListeners();
            mButtonMan.changeState(0);
            mButtonMan = null;
            mVideoCanvas.setOnClickListener(null);
        }
    }


    private void setVideoCanvasClickListener() {
        Timber.tag(LOG_TAG_WEB).d("DuoVideoManager : setVideoCanvasClickListener");
        // A tap on the canvas shows all buttons, telling the manager whether the player is playing
        // so it can choose the controls to show.
        mVideoCanvas.setOnClickListener(v -> {
            if(mButtonMan != null){
                mButtonMan.showAll(mVideoPlayer.getState() == VideoPlayerState.PLAYING);
            }
        });
    }

    /*
     *  Launches the videoplayer and loads the video referred to by id, if any.
     */
    public void launchVideoPlayer(@Nullable final String id,
                                  final boolean hidden,
                                  final @NonNull ShownVideoControlStatus showControls,
                                  final boolean animateTransitions) {
        // Stored before initialization so a reload from the error view can relaunch with the same
        // controls.
        mShowControls = showControls;

        Timber
            .tag(LOG_TAG)
            .d(
                "currentVideoId = %s, hidden = %b, shownControls = %s, animateTransitions = %s",
                id,
                hidden,
                showControls,
                animateTransitions
            );

        // Everything below runs as the init callback, after the fragment is attached; if the
        // player was already initialized none of it runs.
        initializeVideoPlayer(() -> {
            addButtons(showControls);
            hideVideoPauseGraphics();
            hideErrorMsg();

            // Per-launch state is reset: the next play event is flagged initial, duration is
            // unknown until a position update, and playback counts as paused until played.
            mVideoInitialRun = true;
            mCurrentVideoDuration = -1;
            mVideoIsPaused = true;

            // The ended event removes the canvas listener, so a relaunch adds it back.
            if (!mVideoCanvas.hasOnClickListeners()) {
                setVideoCanvasClickListener();
            }

            // Hidden launches play audio only and leave the window closed. A visible launch opens
            // the window, or only re-shows buttons if the window is already open.
            useAudioOnly(hidden);
            if (!hidden) {
                if (!mWindowIsOpen) {
                    if (mButtonMan != null) {
                        mButtonMan.clearDelaydButtonHideHandler();
                    }
                    showVideo(animateTransitions);
                } else {
                    showVideoButtons();
                }
            }

            // Loading is skipped for a null or empty id, leaving an empty player that a later
            // LoadDuoVideoEvent can fill.
            if (!StringHelper.isEmptyOrNull(id)) {
                loadVideo(id);
            }
        });
    }

    /*
    * Show the videoplayer
    */
    private void showVideo(final boolean animateTransitions) {
        // Leaves audio-only mode, which hideVideo or a hidden launch may have turned on.
        useAudioOnly(false);

        if (mFullscreenOnRotate) {
            mHostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Set before the animation starts, so state checks during the animation already see the
        // window as open.
        mWindowIsOpen = true;
        if(animateTransitions) {
            animateVideoHeight(0, getVideoHeight(), ANIMATION_DURATION,false);
        } else {
            // Even without animation the window still opens through a 1 ms animator, so the
            // will-open, did-open events and button display happen the same way.
            animateVideoHeight(0, getVideoHeight(), 1,false);
        }

    }
    /**
     * Package-private; picks the inline or fullscreen height from the current configuration
     * orientation.
     */
    int getVideoHeight() {
        if (isPortraitOrientation()) {
            return getPortraitVideoPlayerHeight();
        } else {
            return getLandscapeVideoPlayerHeight();
        }
    }

    private boolean isPortraitOrientation() {
        return (mHostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }


    /**
     * Direction comes from the two heights: start below end is an open, anything else, equal
     * heights included, is a close. Only an open sizes the player view to the final height up
     * front, and the canvas height is then stepped through each animated value.
     */
    private void animateVideoHeight(int startHeight, int endHeight, long duration, final boolean byUser) {

        final String animationType;
        if (startHeight < endHeight) {
            animationType = "open";
        } else {
            animationType = "close";
        }

        if(animationType.equals("open") && mVideoPlayerFragment != null) {
            Timber.tag(LOG_TAG_WEB).d("DuoVideoManager : animateVideoHeight : Open mVideoPlayerFragment = "+ mVideoPlayerFragment + " : view = " + mVideoPlayerFragment.getView());
            triggerPlayerEvent("will-open", "{}");
            // The player view gets its full height at once, so only the canvas grows and reveals
            // it.
            mVideoPlayerFragment.requireView().getLayoutParams().height = endHeight;
        }
        else {
            triggerPlayerEvent("will-close", getCloseEventString(byUser));
        }

        this.videoWindowAnimator = ValueAnimator
                                        .ofInt(startHeight, endHeight)
        .setDuration(duration);

        this.videoWindowAnimator.addUpdateListener(
            animation -> {
                mVideoCanvas.getLayoutParams().height = (int) animation.getAnimatedValue();
                mVideoCanvas.requestLayout();
            }
        );
        this.videoWindowAnimator.addListener(
                new ASAnimListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // destroy nulls the sub-app; an animation ending after that sends nothing
                        // and shows no buttons.
                        if(mCurrentSubApp == null) return;

                        if(animationType.equals("open")) {
                            // Buttons appear only after the open animation ends, so they are
                            // placed on a full-height canvas.
                            showVideoButtons();
                            triggerPlayerEvent("did-open", "{}");
                        }
                        else
                            triggerPlayerEvent("did-close", getCloseEventString(byUser));
                    }
        });
        this.videoWindowAnimator.start();

    }

    /**
     * Sends a click for "media-player/" plus the target, e.g. "media-player/pause", with the
     * content id and type the helper takes from the current video.
     */
    private void trackClick(final String target) {
        Pair<String, String> params = AnalyticsHelper.INSTANCE.extractContentIdAndContentTypeForVideo(mCurrentVideo);

        mHelix.track(
            new HelixAnalytics.ClickEvent(
                "media-player/" + target,
                params.getFirst(),
                params.getSecond(),
                new ArrayList()
            )
        );
    }

    /**
     * Each player event goes out under two names: "init" becomes "video-player:init" and then
     * "media-player:init".
     */
    private void triggerPlayerEvent(final String name, final String nicelyParsedJson) {
        triggerAppEvent("video-player:" + name, nicelyParsedJson);
        triggerAppEvent("media-player:" + name, nicelyParsedJson);
    }

    /**
     * Each playback event is sent twice, e.g. "play" as "video:play" and then
     * "media-playback-state:play".
     */
    private void triggerPlaybackEvent(final String name, final String nicelyParsedJson) {
        triggerAppEvent("video:" + name, nicelyParsedJson);
        triggerAppEvent("media-playback-state:" + name, nicelyParsedJson);
    }

    /**
     * Events are dropped once destroy has nulled the sub-app.
     */
    private void triggerAppEvent(final String name, final String nicelyParsedJson) {
        if(mCurrentSubApp != null) {
            mCurrentSubApp.onAppEvent(name, nicelyParsedJson);
        }
    }

    /*
     * Hides videoplayer; playback goes on as audio unless the player is muted
     */
    private void hideVideo(boolean byUser, final boolean animateTransitions) {
        // Only an open window is collapsed; the muted check below runs either way.
        if (mWindowIsOpen) {
            useAudioOnly(true);
            hideErrorMsg();
            if (mButtonMan != null) {
                mButtonMan.hideAll();
            }

            resetRequestedOrientation();
            hideVideoPauseGraphics();
            mWindowIsOpen = false;

            if(animateTransitions) {
                // Animated close goes from the current orientation's height down to 0;
                // animateVideoHeight then sends will-close and did-close.
                animateVideoHeight(getVideoHeight(), 0,ANIMATION_DURATION, byUser);
            } else {
                // Without animation the same will-close and did-close events are sent around an
                // immediate height change, so listeners see the same pair either way.
                triggerPlayerEvent("will-close", getCloseEventString(byUser));
                mVideoCanvas.getLayoutParams().height = 0;
                mVideoCanvas.requestLayout();
                triggerPlayerEvent("did-close", getCloseEventString(byUser));
            }
        }
        // A muted player hidden as audio only would play silently, so it is paused instead.
        if(mVideoPlayer != null && mVideoPlayer.isMuted()) {
            mVideoIsPaused = true;
            mVideoPlayer.pause();
        }
    }

    private void useAudioOnly(final boolean useAudioOnly) {
        if(mVideoPlayer != null) {
            mVideoPlayer.setForceAudioOnly(useAudioOnly);
        }
    }
    /*
     *  Destroys the video player.
     */
    private void closeVideoPlayer(boolean byUser, final boolean animateTransitions) {
        if(mVideoCanvas != null) {
            // Removed first so a tap during the close cannot show buttons for a released player.
            mVideoCanvas.setOnClickListener(null);
        }
        /* We need null checks on kill as destroy()
         * could already have killed everything and
         * it could be called twice, for instance when closing an uninitialized
         * player.
         */
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }

        hideVideo(byUser, animateTransitions);
        clearButtons();
        isInitialized = false;
        mCurrentVideo = null;
        // Set to 0, not -1: GET_DURATION then reports 0 until the next launch resets it to -1.
        mCurrentVideoDuration = 0L;
        triggerPlayerEvent("destroy", "{}");
    }

    private void resetRequestedOrientation() {
        if(mHostActivity != null) {
            mHostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Cancels any pending auto-hide, then shows playing controls only when autostart is on and
     * playback is not paused; otherwise it shows the paused controls.
     */
    private void showVideoButtons() {
        Timber.tag(LOG_TAG).d("mButtonMan = %s, mAutoStart = %b, mVideoIsPaused = %b", mButtonMan, mAutostart, mVideoIsPaused);
        if(mButtonMan == null)
            return;

        mButtonMan.clearDelaydButtonHideHandler();

        if (mAutostart && (!mVideoIsPaused)) {
            mButtonMan.changeState(1);
            mButtonMan.showAll(true);
        } else {
            mButtonMan.changeState(0);
            mButtonMan.showAll(false);
        }
    }

    /**
     * Receives all VideoPlayerEvents and handles them on the main thread.
     */
    @Override
    public void handle(@NonNull final VideoPlayerEvent videoPlayerEvent) {

        // Recorded on the calling thread before posting, so getPlaybackState and seek tracking see
        // the latest type and session id even before the posted handler runs.
        mLastRecievedEventType = videoPlayerEvent.getType();
        if (videoPlayerEvent.getVideoSession() != null) {
            mCurrentSessionId = videoPlayerEvent.getVideoSession().getSessionId();
        }
        Timber.tag(LOG_TAG).d("VideoPlayerEvent " + videoPlayerEvent + " mCurrentSubApp " + mCurrentSubApp);

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(
            () -> {
                handleVideoEventOnMainLooper(videoPlayerEvent);
            }
        );
    }

    /**
     * Dispatches on the event type; the log strings name them: 1 loaded, 2 buffering, 3 playing, 4
     * paused, 5 ended, 6 stopped, 7 position update, 10 error.
     */
    private void handleVideoEventOnMainLooper(final VideoPlayerEvent event) {
        // 7 is a position update, logged too often to be useful
        if(event.getType() != 7) {
            Timber.tag(LOG_TAG).d("Video %s", event.getType());
        }

        // A stopped event (type 6) leaves the current video and session as they were, so state
        // queries still describe the last video.
        if(event.getType() != 6) {
            mCurrentVideo = event.getVideo();
            if (event.getVideoSession() != null) {
                mCurrentSessionId = event.getVideoSession().getSessionId();
            }
        }

        switch (event.getType()) {
            case 1:
                Timber.tag(LOG_TAG).d("Video LOADED");
                Timber.tag(LOG_TAG).d("loadingForLive: %s, autostart: %s", loadingForLive, mAutostart);
                // When loading for live the "ready" event is held back.
                if (!loadingForLive) {
                    triggerPlaybackEvent("ready", "{}");
                }
                // play when autostarting or when loading for live
                if (mVideoPlayer == null) break;
                // Playback starts on load only for live loads or autostart; the button state
                // switches to playing and the buttons hide after a delay.
                if (loadingForLive || mAutostart) {
                    loadingForLive = false;
                    mVideoPlayer.play();
                    Timber.tag(LOG_TAG).d("videoPlayer called with play()");
                    if (mButtonMan != null) {
                        mButtonMan.changeState(1);
                        mButtonMan.hideDelayed();
                    }
                }

                // The remembered mute choice is applied to every newly loaded video.
                if(mLoadMuted) {
                    mVideoPlayer.mute();
                }
                backgroundAudioDuration = 0L;
                break;
            case 3:
                Timber.tag(LOG_TAG_WEB).d("Video PLAYING");
                if (mBlurOnPause) {
                    hideVideoPauseGraphics();
                }
                triggerPlaybackEvent("play", getPlayEventString());
                if (mButtonMan != null) {

                    mButtonMan.changeState(1);
                }
                break;
            case 4:
                // Pauses flagged with the seek key in their extras come from seeking, not from the
                // user, so no pause graphics or "pause" event are sent.
                if (event.getExtras() != null && event.getExtras().getBoolean(ExoVideoPlayer.SEEK_KEY)) break;
                Timber.tag(LOG_TAG_WEB).d("Video PAUSED");
                if (mBlurOnPause && mWindowIsOpen) {
                    displayVideoPauseGraphics();
                }
                triggerPlaybackEvent("pause", "{}");
                if (mButtonMan != null) {
                    mButtonMan.changeState(0);
                }
                break;
            case 2:
                Timber.tag(LOG_TAG_WEB).d("Video BUFFERING");
                triggerPlaybackEvent("buffer", "{}");
                break;
            case 5:
                Timber.tag(LOG_TAG_WEB).d("Video ENDED");
                if(mButtonMan != null) {
                    mButtonMan.clearDelaydButtonHideHandler();

                    if (mButtonMan.playPauseBtnVisible()) {
                        mButtonMan.hidePlayPause();
                    }
                }
                // After the end only the gradient and close button stay; removing the canvas
                // listener stops a tap from showing play controls for a finished video.
                mVideoCanvas.setOnClickListener(null);
                if (mButtonMan != null) {
                    mButtonMan.showGradient();
                    mButtonMan.showClose();
                }
                triggerPlaybackEvent("complete", "{}");
                backgroundAudioDuration = 0L;
                break;
            case 10:
                // displayError is posted to run on a later main-loop pass, after the error event
                // has been logged and sent.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(
                    () -> {
                        displayError();
                    }
                );
                Timber.tag(LOG_TAG_WEB).d("Video ERROR ");
                SentryHelper.logEvent("Player crashed for " + mCurrentVideoId, null, SentryLevel.ERROR);
                triggerPlaybackEvent("error", "{}");
                backgroundAudioDuration = 0L;
                break;
            case 7:
                // Whole seconds since the epoch, used to count audio-only time once per second.
                final long systemTime = System.currentTimeMillis()/1000;
                // Duration is read from the first position update after a launch or a load reset it
                // to -1.
                if(mCurrentVideoDuration == -1) {
                    VideoPlayerPositionUpdatedEvent tempEvent = (VideoPlayerPositionUpdatedEvent)event;
                    mCurrentVideoDuration = ((VideoPlayerPositionUpdatedEvent) event).getDurationInMillis();
                    Timber.tag(LOG_TAG).d("VideoManager durMillis = %s", tempEvent.getDurationInMillis());
                }

                // Debug builds with the video debug preference on send the position with every
                // update as a "debug" playback event.
                if (AppConstants.IS_DEBUG && SharedUserPrefs.Companion.getInstance().getVideoDebugMode(false)) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("timestamp", mVideoPlayer.getPositionInMillis());
                        triggerPlaybackEvent("debug", jsonObject.toString());
                    } catch (JSONException e) {
                    }
                }
                // Counts at most one per distinct second: updates at 12.1 s, 12.6 s and 13.2 s
                // give seconds 12, 12, 13, so the count grows by 2 if 12 was not already counted.
                try {
                    // counts whole seconds of audio-only playback
                    if (mVideoPlayer.getPlaybackParameters().isAudioOnly() && systemTime != ealpsedTime){
                        backgroundAudioDuration += 1;
                        ealpsedTime = systemTime;
                        Timber.tag(LOG_TAG).d("backgroundAudioDuration: " + backgroundAudioDuration);
                    }
                } catch (NullPointerException e) {
                    Timber.tag(LOG_TAG).e(e);
                }

               break;
            case 6:
                Timber.tag(LOG_TAG_WEB).d("Video STOPPED");
                backgroundAudioDuration = 0L;
                break;
            default:
                break;
        }
    }

    /**
     * The blurred overlay is sized to the current orientation's height so it covers the paused
     * picture.
     */
    private void displayVideoPauseGraphics() {
        final ImageView blurredView = mVideoCanvas.findViewById(R.id.blurred_view);
         blurredView.setVisibility(View.VISIBLE);
         blurredView.getLayoutParams().height = getVideoHeight();
         blurredView.requestLayout();
    }

    /**
     * Null-checked because destroy clears the canvas and this is also called from close paths.
     */
    private void hideVideoPauseGraphics() {
        if (mVideoCanvas != null) {
            ImageView blurredView = mVideoCanvas.findViewById(R.id.blurred_view);
            blurredView.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only while the window is open and not already showing. The reload button tears the
     * player down without animation and relaunches it with the saved id and controls; with no
     * saved id it only logs.
     */
    private void displayError() {
        if(!mErrorShowing && mWindowIsOpen) {
            mErrorShowing = true;
            final Button errorReloadButton = mVideoCanvas.findViewById(R.id.videmanager_error_btn);

            errorReloadButton.setOnClickListener(v -> {
                    trackClick("reload");
                    if( mCurrentVideoId != null && !mCurrentVideoId.isEmpty()) {
                        closeVideoPlayer(false, false);
                        launchVideoPlayer(mCurrentVideoId, false, mShowControls, false);
                    } else {
                        Timber.tag(LOG_TAG).e("Unable to reload as current video id is empty or null: %s", mCurrentVideoId);
                    }
                });
            LinearLayout vError = mVideoCanvas.findViewById(R.id.videomanager_error_container);
            vError.setVisibility(View.VISIBLE);
        }
    }

    private void hideErrorMsg() {
        if(mErrorShowing) {
            mErrorShowing = false;
            LinearLayout vError = mVideoCanvas.findViewById(R.id.videomanager_error_container);
            vError.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the "play" JSON with id, position and the initial flag, and clears the flag, so only
     * the first play after a launch reports initial=true. Any JSON error gives "{}".
     */
    private String getPlayEventString() {
        String jsonStr;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", getCurrentVideoId());
            jsonObject.put("timestamp", mVideoPlayer.getPositionInMillis());
            jsonObject.put("initial", mVideoInitialRun);
            mVideoInitialRun = false;

            jsonStr = jsonObject.toString();
        } catch (JSONException e) {
            Timber.tag(LOG_TAG_WEB).d("DuoVideoManager:getPlayEventString: JSONOBJECT ERROR");
            jsonStr = "{}";
        }
        Timber.tag(LOG_TAG_WEB).d("DuoVideoManager : getPlayEventString : %s", jsonStr);
        return jsonStr;
    }

    /**
     * Gives, e.g., {"triggeredByUser":true} for a close from the close button; a JSON error gives
     * "{}".
     */
    private String getCloseEventString(final boolean byUser) {
        String jsonStr;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("triggeredByUser",byUser);
            jsonStr = jsonObject.toString();
        } catch (JSONException e) {
            Timber.tag(LOG_TAG_WEB).d("DuoVideoManager:getCloseEventString: JSONOBJECT ERROR");
            jsonStr = "{}";
        }
        Timber.tag(LOG_TAG_WEB).d("DuoVideoManager : getCloseEventString : %s", jsonStr);
        return jsonStr;
    }

    /**
     * Cancels the pending auto-hide so the controls stay visible while paused.
     */
    void pauseClicked() {
        Timber.tag(LOG_TAG_WEB).d("playPauseClicked : state = BTN_STATE_PAUSE");
        trackClick("pause");
        if(mButtonMan != null) {
            mButtonMan.clearDelaydButtonHideHandler();
        }
        mVideoIsPaused = true;
        mVideoPlayer.pause();
    }

    /**
     * With forceLive on and a live or simulcast video, playback resumes from the seek done by
     * seekToDefaultTime instead of the paused position.
     */
    void playClicked() {
        Timber.tag(LOG_TAG_WEB).d("playPauseClicked : state = BTN_STATE_PLAY");
        trackClick("play");
        mVideoIsPaused = false;
        if(mForceLive && isLiveOrSimulcast()) {
            seekToDefaultTime();
        }
        mVideoPlayer.play();

        if (mButtonMan != null) {
            mButtonMan.hideDelayed();
        }
    }

    private boolean isLiveOrSimulcast() {
        return mCurrentVideo != null && (mCurrentVideo.isLive() || mCurrentVideo.isSimulcast());
    }

    /**
     * Animated close triggered by the user; the click is tracked after the player is released.
     */
    void closeClicked() {
        closeVideoPlayer(true, true);
        trackClick("close");
    }

    /**
     * EventBus handler; each command is posted to the main looper so processEvent runs on the UI
     * thread whatever thread posted the event.
     */
    @Subscribe
    public void onMessageEvent(final DuoVideoEvent e) {

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(
                () -> {
                    Timber.tag(LOG_TAG).d(e.toString());
                    processEvent(e);
                }
                );
    }

    /**
     * Acts only in PAUSED, LOADED or IDLE states. A muted audio-only player is unmuted first,
     * since playing it hidden and muted would be silent.
     */
    private void subAppTriggeredPlay() {
        if(mVideoPlayer != null) {
            final int videoState = mVideoPlayer.getState();
            // Play is only issued from PAUSED, LOADED or IDLE; other states ignore the request.
            if (videoState == VideoPlayerState.PAUSED || videoState == VideoPlayerState.LOADED || videoState == VideoPlayerState.IDLE) {
                mVideoIsPaused = false;
                if(mForceLive && isLiveOrSimulcast()) {
                    seekToDefaultTime();
                }
                if (mVideoPlayer.isMuted() && mVideoPlayer.getPlaybackParameters().isAudioOnly()) {
                    unmute();
                }
                mVideoPlayer.play();

                if (mButtonMan != null) {
                    mButtonMan.hideDelayed();
                    mButtonMan.changeState(1);
                }
            }
        }
    }

    /**
     * Seeks to Long.MAX_VALUE, the largest position that can be asked for, before playback
     * resumes.
     */
    private void seekToDefaultTime() {
        mVideoPlayer.seek(Long.MAX_VALUE,false);
    }

    /**
     * Pauses the player if present; the play/pause button is switched only while the window is
     * open.
     */
    private void subAppTriggeredPause() {
        if(mVideoPlayer != null) {
            mVideoPlayer.pause();
            mVideoIsPaused = true;
        }

        if(mWindowIsOpen) {
            if(mButtonMan != null) {
                mButtonMan.setButtonToPauseState();
            }
        }
    }

    /**
     * With no current video it gives "idle". Otherwise player states 2 to 5 map to ready, play,
     * pause and buffer; for any other state the last event type decides: 5 gives "complete", 10
     * gives "error", else null.
     */
    private String getPlaybackState() {
        if (mCurrentVideo == null)
            return "idle";

        String state = null;
        switch (mVideoPlayer.getState()) {
            case 2:
                state = "ready";
                break;
            case 3:
                state = "play";
                break;
            case 4:
                state = "pause";
                break;
            case 5:
                state = "buffer";
                break;
        }

        if(state == null) {
            switch(mLastRecievedEventType) {
                case 5:
                    state = "complete";
                    break;
                case 10:
                    state = "error";
                    break;
            }
        }
        return state;
    }

    /**
     * Seconds counted in audio-only mode since the last reset, shared by all instances.
     */
    public static Long getBackgroundAudioDuration() {
        return DuoVideoManager.backgroundAudioDuration;
    }

    /**
     * Registration is checked first, so calling this again after the constructor does not register
     * twice.
     */
    public void onHostStart() {
        Timber.tag(LOG_TAG_WEB).d("VideoManager : onHostStart");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void onHostStop() {
        Timber.tag(LOG_TAG_WEB).d("VideoManager : onHostStop");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * On return to the foreground a paused player shows its paused controls; other states are left
     * alone.
     */
    public void onForeground() {
        Timber.tag(LOG_TAG_WEB).d("VideoManager : onForeground");
        if(mVideoPlayer != null) {
            int state = mVideoPlayer.getState();
            if (state == VideoPlayerState.PAUSED) {
                mVideoIsPaused = true;
                if (mButtonMan != null) {
                    mButtonMan.changeState(0);
                    mButtonMan.showAll(false);
                }
            }
        }
    }
    /* Audio keeps playing, but if the player is muted the video is paused.*/
    public void onBackground() {
        Timber.tag(LOG_TAG_WEB).d("VideoManager : onBackground ");

        if(mButtonMan != null){
            mButtonMan.clearDelaydButtonHideHandler();
        }

        if(mVideoPlayer != null && mVideoPlayer.isMuted()){
            mVideoIsPaused = true;
            mVideoPlayer.pause();
        }
    }
    /*
     * Kills the VideoManager.
     * Release Videoplayer and kill all refs.
     */
    public void destroy() {
        if(mHostActivity != null) {
            resetRequestedOrientation();
        }

        if(mVideoPlayer != null) {
            mVideoPlayer.removeListener(this);
            mVideoPlayer.release();
            mVideoPlayer = null;
        }

        mFragMan = null;
        mHostActivity = null;
        mVideoCanvas = null;
        mCurrentSubApp = null;
        mCurrentVideo = null;
        if(mButtonMan != null) {
            mButtonMan.destroy();
            mButtonMan = null;
        }
        isInitialized = false;
        triggerPlayerEvent("destroy", "{}");
    }

    /**
     * Only an existing, open player is resized to the inline height, and the sub-app gets an
     * "inline" event.
     */
    public void onPortraitOrientation() {
        if(mVideoPlayer != null && mWindowIsOpen) {
            setHeight(getPortraitVideoPlayerHeight());

            if(mButtonMan != null) {
                mButtonMan.onPortrait();
            }

            triggerPlayerEvent("inline", "{}");
        }
    }

    /**
     * Cancels a running open or close animation first, since its updates would otherwise reset the
     * canvas height; then the player view, canvas and buttons get the same height.
     */
    private void setHeight(int height) {
        if (mVideoPlayerFragment == null)
            return;

        if (videoWindowAnimator != null) {
            videoWindowAnimator.cancel();
        }

        // avoid unexpected NPE
        View videoPlayerView = mVideoPlayerFragment.getView();
        if (videoPlayerView != null) {
            videoPlayerView.getLayoutParams().height = height;
        }
        if (mVideoCanvas != null) {
            mVideoCanvas.getLayoutParams().height = height;
        }
        if (mButtonMan != null) {
            mButtonMan.setHeight(height);
        }
    }

    /**
     * Mirror of onPortraitOrientation: full screen height and a "fullscreen" event, only when the
     * player exists and the window is open.
     */
    public void onLandscapeOrientation() {
        if (mVideoPlayer == null || !mWindowIsOpen) return;
        setHeight(getLandscapeVideoPlayerHeight());
        if(mButtonMan != null) {
            mButtonMan.onFullscreen();
        }
        triggerPlayerEvent("fullscreen", "{}");
    }

    /**
     * The tracked target names the direction: from portrait it tracks "fullscreen" and asks for
     * landscape, otherwise "inline" and portrait.
     */
    void toggleFullscreenClicked() {
        final int newOrientation;

        if(isPortraitOrientation()){
            trackClick("fullscreen");
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            trackClick("inline");
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        setScreenOrientation(newOrientation);
    }

    /**
     * Applies only while the window is open. Any pending reset is removed first, so repeated
     * toggles restart the 8000 ms timer instead of stacking.
     */
    private void setScreenOrientation(final int orientation) {

        if(mWindowIsOpen) {
            fullscreenToggleHandler.removeCallbacksAndMessages(null);
            mHostActivity.setRequestedOrientation(orientation);
            // hand orientation back to the sensor after a while
            fullscreenToggleHandler.postDelayed(() ->
            {
                if (mHostActivity != null)
                    mHostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }, 8000);
        }
    }

    /**
     * Refuses a second launch with PLAYER_ALREADY_INITIALIZED. Otherwise every option is stored
     * before launchVideoPlayer, because player build, button setup and load read these fields.
     */
    private void processLaunchEvent(final DuoVideoLaunchEvent e) {
        Timber.tag(LOG_TAG).d(e.toString());

        if(isInitialized) {
            Timber.tag(LOG_TAG).w( "%s attempted to init a video player that was already initialized", mCurrentSubApp.getSubAppName());
            mCurrentSubApp.respondToCallback(e.callbackRef, DuoComCallbackResponse.PLAYER_ALREADY_INITIALIZED);
            return;
        }

        mAutostart = e.autostart;
        mBlurOnPause = e.blurOnPause;
        mFullscreenOnRotate = e.fullscreenOnRotate;
        mShowFullscreenButton = e.showFullscreenButton;
        mAllowPlayInBackground = e.allowPlayInBackground;
        mForceLive = e.forceLive;
        // The notification texts and image are static on the notification service, so they apply
        // to whatever audio-only notification it shows next.
        DuoAudioOnlyNotificationService.contentTitle = e.backgroundTitle;
        DuoAudioOnlyNotificationService.contentText = e.backgroundDescription;
        DuoAudioOnlyNotificationService.contentImageData = e.backgroundImageData;

        mLoadMuted = e.muted;

        // Kept for the error view's reload, which relaunches by this id.
        mCurrentVideoId = e.id;
        launchVideoPlayer(e.id, e.hidden,e.shownControls, e.animate);

        // Answers the callback as soon as the launch has been started, not when the video has
        // loaded.
        mCurrentSubApp.respondToCallback(e.callbackRef, DuoComCallbackResponse.EMPTY_DATA_RESPONSE);
    }

    private void processEvent(final DuoVideoEvent e) {

        if (e instanceof DuoVideoLaunchEvent) {
            processLaunchEvent((DuoVideoLaunchEvent)e);
        } else if(e instanceof SeektoVideoEvent) {
            // The seek is wrapped in START and STOP seek events for the current session, from the
            // current position to the target timecode. Without a player nothing is tracked or
            // seeked.
            long seekToTimecode = ((SeektoVideoEvent)e).seekToTimecode;
            if(mVideoPlayer != null) {
                mHelix.track(
                    new HelixAnalytics.SeekEvent(
                        HelixAnalytics.SeekEventType.START,
                        mVideoPlayer.getPositionInMillis(),
                        mCurrentSessionId
                    )
                );
                mVideoPlayer.seek(seekToTimecode, false);
                mHelix.track(
                    new HelixAnalytics.SeekEvent(
                        HelixAnalytics.SeekEventType.STOP,
                        seekToTimecode,
                        mCurrentSessionId
                    )
                );
            }
        } else if(e instanceof TypedDuoVideoEvent) {
            if(e instanceof AnimatableTypedDuoVideoEvent) {
                processAnimatableTypedDuoVideEvent((AnimatableTypedDuoVideoEvent)e);
            } else {
                processPlainTypedEvent((TypedDuoVideoEvent)e);
            }
        } else if(e instanceof LoadDuoVideoEvent) {
            LoadDuoVideoEvent loadDuoVideoEvent = (LoadDuoVideoEvent)e;
            /*
             * Without an explicit autostart, keep the current play state
             */
            if(loadDuoVideoEvent.autostart != null) {
                // An explicit autostart replaces the launch setting; with none, a playing video
                // (mVideoIsPaused false) makes the next video autostart and a paused one keeps it
                // paused.
                mAutostart = loadDuoVideoEvent.autostart;
            } else {
                mAutostart = !mVideoIsPaused;
            }
            Timber.tag(LOG_TAG).d("mAutoStart: %s, mVideoIsPaused: %s", mAutostart, mVideoIsPaused);
            mCurrentVideoId = loadDuoVideoEvent.id;
            // Marks the duration unknown so the next position update reads the new video's
            // duration.
            mCurrentVideoDuration = -1;
            loadVideoWithPlay(loadDuoVideoEvent.id, mAutostart);

            DuoAudioOnlyNotificationService.contentTitle = loadDuoVideoEvent.backgroundTitle;
            DuoAudioOnlyNotificationService.contentText = loadDuoVideoEvent.backgroundDescription;
            DuoAudioOnlyNotificationService.contentImageData = loadDuoVideoEvent.backgroundImageData;
        }
    }

    /**
     * Called only from the launch callback, after the player exists. An open window pauses the
     * current playback first, and the paused flag is set to the opposite of autostart before
     * loading.
     */
    private void loadVideo(final String id) {
        hideErrorMsg();
        if(mWindowIsOpen) {
            mVideoPlayer.pause();
            if(mButtonMan != null) {
                mButtonMan.setButtonToPauseState();
            }
        }
        mVideoIsPaused = !mAutostart;
        Timber.tag(LOG_TAG).d("loadVideo(%s) => mVideoIsPaused: %s", id, mVideoIsPaused);
        mVideoPlayer.load(id);
    }


    /**
     * Returns when no player exists. When not playing, the buttons are put into the paused state
     * before a plain load.
     */
    private void loadVideoWithPlay(final String id, final boolean shouldPlay) {
        Timber.tag(LOG_TAG).d("id: %s, shouldPlay: %b", id, shouldPlay);
        if (mVideoPlayer == null) return;
        hideErrorMsg();
        if(shouldPlay) {
            mVideoPlayer.loadAndPlay(id, 0);
        } else {
            if(mButtonMan != null) {
                mButtonMan.setButtonToPauseState();
            }
            mVideoPlayer.load(id);
        }
    }

    private void processPlainTypedEvent(final TypedDuoVideoEvent e) {
        Timber.tag(LOG_TAG).d(e.toString());
        switch(e.type) {
            case PLAY:
                subAppTriggeredPlay();
                break;
            case PAUSE:
                subAppTriggeredPause();
                break;
            case FULLSCREEN:
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case INLINE:
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case GET_STATE:
                // GET_STATE answers with the JSON from buildGetStateResponse, wrapped under
                // "data".
                mCurrentSubApp.respondToCallback(e.callbackRef, buildGetStateResponse());
                break;
            case GET_PLAYER_STATE:
                final String state = getPlaybackState();
                Timber.tag(LOG_TAG_WEB).d("Video state is = %s", state);
                try {
                    JSONObject jsonObject = new JSONObject();

                    // getPlaybackState can return null, which is sent as JSON null.
                    if(state == null)
                        jsonObject.put("state", JSONObject.NULL);
                    else
                        jsonObject.put("state", state);

                    mCurrentSubApp.respondToCallback(e.callbackRef, jsonObject.toString());
                }
                catch(JSONException ex2) {
                }
                break;
            case GET_TIMESTAMP:
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Without a player the timestamp is 0.
                    jsonObject.put("timestamp", mVideoPlayer != null ? mVideoPlayer.getPositionInMillis() : 0);
                    mCurrentSubApp.respondToCallback(e.callbackRef, jsonObject.toString());
                } catch (JSONException ex) {
                    Timber.tag(LOG_TAG).e(ex);
                }
                break;
            case GET_DURATION:
                try {
                    JSONObject jsonObject = new JSONObject();
                    // -1 means no duration has been read yet, sent as JSON null.
                    if (mCurrentVideoDuration == -1)
                        jsonObject.put("duration", JSONObject.NULL);
                    else
                        jsonObject.put("duration", mCurrentVideoDuration);
                    mCurrentSubApp.respondToCallback(e.callbackRef, jsonObject.toString());
                } catch (JSONException ex) {
                    Timber.tag(LOG_TAG).e(ex);
                }
                break;
            case DESTROY:
                // closeVideoPlayer releases the player and sets it to null, so the STOP step that
                // follows finds no player.
                closeVideoPlayer(false, false);
                // falls through
            case STOP:
                if(mVideoPlayer != null) {
                    mVideoPlayer.stop();
                }
                break;
            case MUTE:
                mute();
                break;
            case UNMUTE:
                unmute();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a "data" object: when there is no player or it is not initialized it holds only
     * initialized=false; otherwise it adds state, orientation, visibility and mute. A current
     * video adds id and live/simulcast flags, and for non-simulcast videos the position and
     * duration, which can still be -1.
     */
    private String buildGetStateResponse() {
        final ExoVideoPlayer videoPlayer = mVideoPlayer;
        final JSONHelper jsonHelper = new JSONHelper();

        if(videoPlayer == null || !isInitialized) {
            jsonHelper.putKeyBoolean("initialized", false);
        } else {
            jsonHelper.putKeyBoolean("initialized", true);

            if(mCurrentVideo == null) {
                jsonHelper.putKey("playbackState", getPlaybackState())
                        .putKeyBoolean("fullscreen", !isPortraitOrientation())
                        .putKeyBoolean("hidden", !mWindowIsOpen)
                        .putKeyBoolean("muted", videoPlayer.isMuted());
            } else {
                jsonHelper.putKey("id", getCurrentVideoId())
                        .putKey("playbackState", getPlaybackState())
                        .putKeyBoolean("fullscreen", !isPortraitOrientation())
                        .putKeyBoolean("hidden", !mWindowIsOpen)
                        .putKeyBoolean("muted", videoPlayer.isMuted())
                        .putKeyBoolean("live", mCurrentVideo.isLive())
                        .putKeyBoolean("simulcast", mCurrentVideo.isSimulcast());

                if(!mCurrentVideo.isSimulcast()) {
                    jsonHelper.putKeyLong("timestamp", videoPlayer.getPositionInMillis())
                              .putKeyLong("duration", mCurrentVideoDuration);
                }
            }
        }

        return new JSONHelper().putKeyJsonObject("data", jsonHelper.getRootJsonObject()).toString();
    }

    void muteClicked() {
        trackClick("mute");
        mute();
    }

    /**
     * The player is muted only once a video has arrived through an event, but the choice is always
     * remembered, so the next loaded event mutes the player.
     */
    void mute() {
        if(haveLoadedVideo()) {
            mVideoPlayer.mute();
            triggerPlayerEvent("mute", "{}");
        }
        mLoadMuted = true;
    }

    void unmuteClicked() {
        trackClick("unmute");
        unmute();
    }

    /**
     * Same as mute: the player is changed only with a current video, and the remembered choice is
     * always cleared.
     */
    void unmute() {
        if(haveLoadedVideo()) {
            mVideoPlayer.unmute();
            triggerPlayerEvent("unmute", "{}");
        }
        mLoadMuted = false;
    }

    /**
     * Close, hide and show are ignored until the player is initialized; each passes the event's
     * animate flag through.
     */
    private void processAnimatableTypedDuoVideEvent(final AnimatableTypedDuoVideoEvent e) {
        Timber.tag(LOG_TAG).d(e.toString());
        switch(e.type) {
            case CLOSE:
                if(isInitialized)
                    closeVideoPlayer(false, e.animate);
                break;
            case HIDE:
                if(isInitialized)
                    hideVideo(false, e.animate);
                break;
            case SHOW:
                if(isInitialized)
                    showVideo(e.animate);
                break;
            default:
                break;
        }
    }

    /**
     * True once a player event has set the current video; closing and destroy set it back to null.
     */
    private boolean haveLoadedVideo() {
        return mCurrentVideo != null;
    }

    private String getCurrentVideoId() {
        if(mCurrentVideo == null) {
            return null;
        }

        String id = mCurrentVideo.getSvtId();
        // An id of "-1" means there is no usable id here, so the program version id is returned
        // instead.
        return id.equals("-1") ? mCurrentVideo.getProgramVersionId() : id;
    }
}
