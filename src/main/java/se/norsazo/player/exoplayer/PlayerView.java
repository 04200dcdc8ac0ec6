/*
 * A FrameLayout that shows an ExoVideoPlayer's video inside an aspect-ratio frame, with a shutter,
 * a buffering spinner, a subtitle view, a thumbnail surface and optional inflated controls. The
 * constructor reads the XML attributes and registers the surface callback. setPlayer links a
 * player by giving it the surface and the event, analytics and cue listeners, and releasePlayer
 * removes them again. Player events are reposted to a main-looper handler, where they drive the
 * spinner, shutter, aspect ratio, thumbnails and subtitle state. As a LifecycleObserver the view
 * passes resume and pause on to the player and detaches it on destroy.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;

import se.norsazo.player.R;
import se.norsazo.player.SubtitlesControl;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.event.VideoPlayerLoadedEvent;
import se.norsazo.player.event.VideoPlayerSpokenCaptionsEvent;
import se.norsazo.player.event.VideoPlayerSubtitleStatusEvent;
import se.norsazo.player.thumbnail.ThumbnailSprite;
import se.norsazo.player.thumbnail.ThumbnailSurface;

@SuppressWarnings("WeakerAccess")
public class PlayerView extends FrameLayout implements LifecycleObserver {

    private static final String TAG = "PlayerView";

    private final AspectRatioFrameLayout videoFrame;
    private final float aspectRatio;

    private SurfaceView surfaceView;
    private boolean useShutter;
    private View shutterView;
    private boolean surfaceValid;
    private boolean enableThumbnailScrolling;

    private Handler handler;

    /**
     * Shutter visibility changes only through these posted runnables, so showShutter calls take
     * effect in posting order on the main thread.
     */
    private Runnable showShutter = new Runnable() {
        @Override
        public void run() {
            shutterView.setVisibility(VISIBLE);
        }
    };

    private Runnable hideShutter = new Runnable() {
        @Override
        public void run() {
            shutterView.setVisibility(GONE);
        }
    };

    /**
     * Keeps surfaceValid matched to the SurfaceHolder. setPlayer can then hand over an existing
     * surface at once; otherwise surfaceCreated does it later.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player != null) {
                player.setSurface(holder);
            }
            surfaceValid = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            // subtitlesControl exists only after a player has been set, hence the null check.
            if (subtitlesControl != null) {
                subtitlesControl.surfaceSizeChanged(width, height);
            }

            if (player != null) {
                // Track selection is redone on every surface size change.
                player.reselectTracks();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The player lets go of the surface while the holder still reports it, before it goes
            // away.
            if (player != null) {
                player.setSurface(null);
            }
            surfaceValid = false;
        }
    };

    private VideoPlayerEventListener videoPlayerEventListener = new VideoPlayerEventListener() {
        @Override
        public void handle(final VideoPlayerEvent event) {

            // Events of type 7 are not handled by the view
            if (event.getType() != 7){
                // Type 7 is dropped before posting. Every other type is posted to the main thread,
                // and types without a case below are ignored there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each cast depends on the event type: 11 is read as
                        // VideoPlayerSpokenCaptionsEvent, 1 as VideoPlayerLoadedEvent and 8 as
                        // VideoPlayerSubtitleStatusEvent. subtitlesControl is set by then, because
                        // setPlayer creates it before adding this listener.
                        switch (event.getType()) {
                            case 11:
                                subtitlesControl.setspokenCaptionsStatus(((VideoPlayerSpokenCaptionsEvent) event).isSpokenCaptionsAvailable());
                                break;
                            case 1:
                                if(enableThumbnailScrolling) {
                                    thumbnailSurface.setThumbnailMetadata(event.getVideo().getThumbnailMap());
                                }
                                // Only in automatic mode does the loaded video's ratio replace the
                                // 16:9 starting value.
                                if(aspectRatio == ASPECT_RATIO_AUTOMATIC) {
                                    videoFrame.setAspectRatio(((VideoPlayerLoadedEvent) event).getAspectRatio());
                                }
                                break;
                            case 2:
                                showBufferingSpinner(true);
                                break;
                            case 3:
                            // Types 3 and 4 both hide the spinner and the shutter.
                            case 4:
                                showBufferingSpinner(false);
                                showShutter(false);
                                break;
                            case 8:
                                subtitlesControl.setAvailableSubtitles(((VideoPlayerSubtitleStatusEvent)event).getSubtitles());
                                break;
                        }
                    }
                });
            }
        }
    };

    private ExoVideoPlayer player;
    private static final float ASPECT_RATIO_DEFAULT = 16f / 9f;
    /**
     * Marker for automatic mode. The exact == comparison holds because aspectRatio is assigned
     * this constant directly.
     */
    private static final float ASPECT_RATIO_AUTOMATIC = -1f;

    /**
     * Indices into the PlayerView styleable, read by the constructor.
     */
    private final static int ASPECT_RATIO_BUNDLE_KEY = R.styleable.PlayerView_aspect_ratio;
    private final static int USE_SHUTTER_BUNDLE_KEY = R.styleable.PlayerView_use_shutter;
    private final static int ENABLE_THUMBNAILS_BUNDLE_KEY = R.styleable.PlayerView_thumbnails;
    private final static int CONTROLS_LAYOUT_KEY = R.styleable.PlayerView_controls_layout_id;

    private PlayerAttachedListener listener;
    private View controllerView;
    private ProgressBar bufferingSpinner;
    private ExoPlayerSubtitlesControl subtitlesControl;

    private ThumbnailSurface thumbnailSurface;

    /**
     * The first rendered frame hides the shutter that setPlayer showed.
     */
    private AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
            showShutter(false);
        }
    };

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PlayerView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        // Inflated first, since every findViewById below searches this layout.
        LayoutInflater.from(context).inflate(R.layout.player_view, this);

        useShutter = false;
        int controlLayoutResId = R.id.not_used;
        float playerAspectRatio = ASPECT_RATIO_DEFAULT;

        if(attributeSet != null) {
            Resources.Theme theme = context.getTheme();
            TypedArray typedArray = theme.obtainStyledAttributes(attributeSet, R.styleable.PlayerView, 0, 0);
            try {
                String aspectString = typedArray.getString(ASPECT_RATIO_BUNDLE_KEY);
                if (aspectString != null) {
                    // Splits on runs of characters other than word characters and apostrophes.
                    // "16:9" gives about 1.78 and "4/3" about 1.33, while "2.35:1" splits into
                    // three parts and keeps the 16:9 default. A single part starting with
                    // "automatic" selects automatic mode, and two non-numeric parts make
                    // parseFloat throw NumberFormatException.
                    String[] split = aspectString.split("[^\\w']+");
                    if (split.length == 2) {
                        playerAspectRatio = Float.parseFloat(split[0]) / Float.parseFloat(split[1]);
                    } else {
                        if (aspectString.startsWith("automatic")) {
                            playerAspectRatio = ASPECT_RATIO_AUTOMATIC;
                        }
                    }
                }
                useShutter = typedArray.getBoolean(USE_SHUTTER_BUNDLE_KEY, false);
                enableThumbnailScrolling = typedArray.getBoolean(ENABLE_THUMBNAILS_BUNDLE_KEY, false);
                controlLayoutResId = typedArray.getResourceId(CONTROLS_LAYOUT_KEY, R.id.not_used);
            } finally {
                // Recycled in finally, so the TypedArray is released even if parsing throws.
                typedArray.recycle();
            }
        }

        // Controls are inflated into the stub only when the attribute names a layout; otherwise
        // getControllerView returns null.
        if(controlLayoutResId != R.id.not_used) {
            ViewStub viewStub = findViewById(R.id.svp_player_control_placeholder);
            viewStub.setLayoutResource(controlLayoutResId);
            controllerView = viewStub.inflate();
        }

        shutterView = findViewById(R.id.svp_shutter);
        videoFrame = findViewById(R.id.svp_player_video_frame);

        aspectRatio = playerAspectRatio;
        // In automatic mode the frame starts at 16:9 until a loaded event supplies the real ratio.
        if(playerAspectRatio == ASPECT_RATIO_AUTOMATIC) {
            videoFrame.setAspectRatio(ASPECT_RATIO_DEFAULT);
        } else {
            videoFrame.setAspectRatio(playerAspectRatio);
        }

        surfaceView = findViewById(R.id.svp_player_surface_view);
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.getHolder().addCallback(surfaceHolderCallback);

        // Created before showShutter, which posts to it.
        handler = new Handler(context.getMainLooper());
        showShutter(useShutter);

        prepareBufferingSpinner();
        prepareThumbnailView();

    }

    public View getControllerView() {
        return controllerView;
    }

    /**
     * Removes everything setPlayer attached, so the old player no longer drives this view. With no
     * player set it only clears the field.
     */
    public void releasePlayer() {
        if (player != null) {
            player.setSurface(null);
            player.removeListener(videoPlayerEventListener);
            player.removeAnalyticsListener(analyticsListener);
            player.setCueListener(null);
        }
        player = null;
    }

    public void setPlayer(ExoVideoPlayer player) {
        // Passing the same instance returns early, so listeners are not added twice.
        if (this.player == player) {
            return;
        }

        releasePlayer();

        this.player = player;
        if (this.player != null) {
            // The subtitle control is built before the listeners are added, because both the event
            // handler and the cue listener use it.
            prepareSubtitleControl(player);
            if (surfaceValid) {
                this.player.setSurface(surfaceView.getHolder());
            }

            this.player.addListener(videoPlayerEventListener);
            this.player.addAnalyticsListener(analyticsListener);
            this.player.setCueListener(subtitlesControl);
        }

        // On every player change the shutter is shown, when useShutter allows it, until the first
        // frame or a type 3 or 4 event hides it.
        showShutter(true);

        if (listener != null) {
            listener.onStateChanged(this.player != null);
        }
    }

    public void setResizeMode(int resizeMode) {
        if(videoFrame != null) {
            videoFrame.setResizeMode(resizeMode);
        }
    }

    public void setPlayerAttachedListener(PlayerAttachedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The null check covers calls made before the constructor has looked up surfaceView.
        if (surfaceView != null) {
            surfaceView.setVisibility(visibility);
        }
    }

    public interface PlayerAttachedListener {
        void onStateChanged(boolean attached);
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    private void prepareBufferingSpinner() {
        bufferingSpinner = findViewById(R.id.svp_player_progress_buffering);
        bufferingSpinner.getIndeterminateDrawable().setColorFilter(Color.parseColor("#AA6E6E6E"), PorterDuff.Mode.MULTIPLY);
        bufferingSpinner.setVisibility(GONE);
    }

    private void prepareSubtitleControl(ExoVideoPlayer player) {
        subtitlesControl = new ExoPlayerSubtitlesControl((SubtitleView) findViewById(R.id.svp_player_subtitles), getContext(), player);
    }

    private void prepareThumbnailView() {
        thumbnailSurface = findViewById(R.id.svp_player_thumbnail_surface_view);
        thumbnailSurface.setSpriteSheet(new ThumbnailSprite(getContext()));
        thumbnailSurface.setListener(new ThumbnailSurface.OnVisibileRequestListener() {
            @Override
            public void onVisibileRequest(boolean makeVisible) {
                // While thumbnails show, the video surface is made INVISIBLE and keeps its layout
                // space; afterwards the thumbnail surface is made GONE.
                if (makeVisible) {
                    surfaceView.setVisibility(INVISIBLE);
                    thumbnailSurface.setVisibility(VISIBLE);
                } else {
                    surfaceView.setVisibility(VISIBLE);
                    thumbnailSurface.setVisibility(GONE);
                }
            }
        });
    }

    public SubtitlesControl getSubtitlesControl() {
        return subtitlesControl;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        if(player != null) {
            player.onLifecycleResume();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void pause() {
        if(player != null) {
            player.onLifecyclePause();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // setPlayer(null) releases the player, posts the shutter update and reports false to the
        // attached listener.
        setPlayer(null);
        if(thumbnailSurface != null) {
            thumbnailSurface.clear();
        }
    }

    public void showBufferingSpinner(boolean show) {
        // Changes the view directly, so callers must be on the main thread; the event path posts
        // there first.
        bufferingSpinner.setVisibility(show ? VISIBLE : GONE);
    }

    private void showShutter(boolean shutterVisible) {
        // When useShutter is false every call posts hideShutter, so the shutter never appears.
        if(shutterVisible && useShutter) {
            handler.post(showShutter);
        } else {
            handler.post(hideShutter);
        }
    }

    public ThumbnailSurface getThumbnailSurface() {
        return thumbnailSurface;
    }

    public boolean hasPlayer() {
        return player != null;
    }
}
