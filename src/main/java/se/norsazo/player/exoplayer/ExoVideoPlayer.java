/*
 * Wraps a library ExoPlayer behind VideoPlayerBase and turns its callbacks into the player's own
 * events. The ExoPlayer is built lazily on the main handler's looper with three renderers in a
 * fixed order (video, audio, text), and volume and surface changes reach them as messages
 * addressed by array index. load and setSurface build a MediaSource asynchronously through
 * MediaSourceBuilder and prepare it back on the main handler. onPlayerStateChanged combines the
 * base-class state from getState() with the ExoPlayer playback state to pick which events to fire.
 * Analytics listeners and a pending surface are kept across player instances and reattached each
 * time createExoPlayer runs.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.norsazo.player.PlaybackParameters;
import se.norsazo.player.PlaybackParametersBuilder;
import se.norsazo.player.VideoPlayerBase;
import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.analytics.PlaybackStatsListener;
import se.norsazo.player.event.VideoPlaybackStatsChangedEvent;
import se.norsazo.player.event.VideoPlayerAudioStatusEvent;
import se.norsazo.player.event.VideoPlayerClearSpeechEvent;
import se.norsazo.player.event.VideoPlayerErrorEvent;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerLoadedEvent;
import se.norsazo.player.event.VideoPlayerPositionUpdatedEvent;
import se.norsazo.player.event.VideoPlayerSpokenCaptionsEvent;
import se.norsazo.player.event.VideoPlayerSubtitleStatusEvent;
import se.norsazo.player.model.NielsenAppInfo;
import se.norsazo.player.model.NielsenAppInfoKt;
import se.norsazo.player.model.PlaybackStats;
import se.norsazo.player.model.SubtitleItem;
import se.norsazo.player.model.Video;
import se.norsazo.player.registry.VideoRegistry;
import se.norsazo.player.statistics.NielsenAnalytics;

/**
 * Registered as a listener on each player it creates, so it receives state changes, errors and
 * track changes; as TextOutput it receives cues from the text renderer built in createRenderers.
 */
public class ExoVideoPlayer extends VideoPlayerBase implements Player.EventListener, TextOutput {

    public static final String TAG = "ExoVideoPlayer";

    /**
     * Bundle flag set to true on the event fired at the start of every seek, so receivers can tell
     * that event apart from other events with the same code.
     */
    public static final String SEEK_KEY = "seek";

    /**
     * Null until createExoPlayer runs and again after release, which is why most public methods
     * check it before use.
     */
    private ExoPlayer mPlayer;
    /**
     * Set true by seek and cleared when onPlayerStateChanged runs while getState() is 3;
     * setSurface reads it to avoid overriding a pending seek with the remembered position.
     */
    private boolean mIsSeeking;

    /**
     * These indexes must match the order of the array returned by createRenderers, since messages
     * are addressed to mRenderers by them.
     */
    private static final int VIDEO_RENDERER_INDEX = 0;
    private static final int AUDIO_RENDERER_INDEX = 1;
    private static final int TEXT_RENDERER_INDEX = 2;

    private final TrackSelectorHelper mTrackSelectorHelper;
    /**
     * Kept across player instances: each createExoPlayer attaches every entry to the new
     * AnalyticsCollector, and the copy-on-write set allows that iteration while listeners are
     * added or removed.
     */
    private final CopyOnWriteArraySet<AnalyticsListener> mAnalyticsListeners;

    /**
     * A new collector is made for each ExoPlayer and is set to null by release, so it is only
     * non-null while a player exists.
     */
    private AnalyticsCollector mAnalyticsCollector;

    /**
     * Holds a surface holder only when it was given while no player existed; createExoPlayer
     * applies it once the player is built.
     */
    private SurfaceHolder mSurfaceHolder;
    private CueListener mCueListener;
    /**
     * True only after onLifecyclePause handed playback to the background service;
     * onLifecycleResume acts only when it is set.
     */
    private boolean mReturningFromBackground = false;
    private boolean mMuted = false;
    /**
     * When true, audio-only playback is kept regardless of what the playback parameters say,
     * including after returning from the background.
     */
    private boolean mForceAudioOnly = false;
    private ExoPlayerPositionUpdateTimer mPositionUpdateTimer;
    private Renderer[] mRenderers;
    private boolean mDetailedPlayerAnalytics;
    private se.norsazo.player.analytics.AnalyticsCollector mPlayerAnalytics;
    private NielsenAnalytics mNielsenAnalytics;

    /**
     * Pool of 20 threads passed to MediaSourceBuilder; release shuts it down and createExoPlayer
     * makes a new one if it finds it shut down.
     */
    private ExecutorService executor;

    /**
     * Only sets up helpers with default playback parameters; the ExoPlayer and its renderers are
     * created later, on the first load.
     */
    public ExoVideoPlayer(Context context, VideoRegistry videoRegistry, boolean detailedPlayerAnalytics) {
        super(context, videoRegistry, new PlaybackParametersBuilder().build());
        mDetailedPlayerAnalytics = detailedPlayerAnalytics;
        mTrackSelectorHelper = new TrackSelectorHelper(context);
        mPositionUpdateTimer = ExoPlayerPositionUpdateTimer.newInstance(this);
        mAnalyticsListeners = new CopyOnWriteArraySet<>();
        executor = Executors.newFixedThreadPool(20);
    }

    private Renderer[] createRenderers() {
        // With detailed analytics the video renderer reports dropped frames after each single
        // dropped frame; -1 turns off these count-triggered reports.
        int maxDroppedFrameCountToNotify = mDetailedPlayerAnalytics ? 1 : -1;
        return new Renderer[]{
                new MediaCodecVideoRenderer(getContext(), MediaCodecSelector.DEFAULT, 1, getMainHandler(), mAnalyticsCollector, maxDroppedFrameCountToNotify) {
                    @Override
                    protected boolean codecNeedsSetOutputSurfaceWorkaround(String name) {
                        // For this one decoder name the library's set-output-surface workaround is
                        // forced; every other name gets the library's own decision.
                        if (name.equalsIgnoreCase("OMX.amlogic.avc.decoder.awesome")) {
                            return true;
                        }
                        return super.codecNeedsSetOutputSurfaceWorkaround(name);
                    }
                },
                new MediaCodecAudioRenderer(getContext(), MediaCodecSelector.DEFAULT, getMainHandler(), mAnalyticsCollector),
                new TextRenderer(this, getMainHandler().getLooper())
        };
    }

    @Override
    public void play() {
        // Without a player this does nothing; for a simulcast video it first jumps to the default
        // position so playback resumes at the current live point rather than where it was paused.
        if (mPlayer != null) {
            VideoSession currentVideoSession = getCurrentVideoSession();
            if (currentVideoSession != null && currentVideoSession.getVideo().isSimulcast()) {
                mPlayer.seekToDefaultPosition();
            }
            mPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            // The event is fired after stopping, with the position the update timer last held.
            fireEvent(new VideoPlayerEvent(6, getCurrentVideoSession(), mPositionUpdateTimer.getPositionInMillis()));
        }
    }

    @Override
    public void mute() {
        setVolume(0);
        mMuted = true;
    }

    @Override
    public void unmute() {
        setVolume(1);
        mMuted = false;
    }

    @Override
    public boolean isMuted() {
        return mMuted;
    }

    /**
     * This requires mPlayer and mRenderers to exist. Without a player, nothing is sent.
     */
    private void setVolume(float volume) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.createMessage(mRenderers[AUDIO_RENDERER_INDEX])
                .setType(C.MSG_SET_VOLUME)
                .setPayload(volume)
                .send();
    }

    @Override
    public void release() {
        // The executor is shut down first so pending source builds are interrupted; stop runs
        // before release so its event still sees a live player, and clearing the collector makes
        // addAnalyticsListener only record listeners until the next player exists.
        executor.shutdownNow();
        if (mPlayer != null) {
            if (mNielsenAnalytics != null) {
                mNielsenAnalytics.onPlayerRelease();
            }
            stop();
            mPlayer.release();
            mPlayer = null;
            mAnalyticsCollector = null;
        }
    }

    @Override
    public long getPositionInMillis() {
        try {
            // Any failure, including a null player after release, is caught and reported as
            // position 0.
            return mPlayer.getCurrentPosition();
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public void seek(long positionInMillis) {
        // A seek without the flag always starts playback afterwards.
        seek(positionInMillis, true);
    }

    @Override
    public void seek(long positionInMillis, boolean shouldPlay) {
        // Example for a VOD video with content duration 600 s: duration is 600000 ms, a seek to
        // 120000 stays in range and seeks there, a seek to 650000 is out of range and lands at
        // min(650000, 599000) = 599000.
        if (mPlayer != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(SEEK_KEY, true);
            // Fired before the seek, so the reported position is the one the player is leaving.
            fireEvent(new VideoPlayerEvent(4, getCurrentVideoSession(), mPositionUpdateTimer.getPositionInMillis(), bundle));
            // Requires a current video session whenever a player exists; the content duration is
            // multiplied by 1000 to compare it with the millisecond position.
            Video video = getCurrentVideoSession().getVideo();
            long duration = video.getContentDuration() * 1000;
            boolean outsideRange = false;
            // A simulcast video is always treated as out of range here, so it can only return to
            // the default position unless it is also live.
            if (!video.isSimulcast() && positionInMillis < duration) {
            // make sure we do not skip to a position beyond the valid video range
                outsideRange = false;
            } else {
                outsideRange= true;
            }
            // For live video this replaces the earlier decision: only positions past the player's
            // current window duration count as out of range.
            if (video.isLive()) {
                // allow arbitrary seeking within the current live window
                outsideRange = positionInMillis > (mPlayer.getDuration());
            }
            // Set before seeking so setSurface does not restore an older position over this seek.
            mIsSeeking = true;
            if (outsideRange) {
            // simulcast and live go back to the current live position
                if (video.isSimulcast() || video.isLive()) {
                    mPlayer.seekToDefaultPosition();
                } else {
                // seek to just before the end if the client tries to seek to the ending
                    mPlayer.seekTo(Math.min(positionInMillis, duration - 1000));
                }
            } else {
            // normal seek for VOD or live "rewind"
                mPlayer.seekTo(positionInMillis);
            }
            // With shouldPlay false the play-when-ready flag is left as it was rather than set to
            // false.
            if (shouldPlay) {
                mPlayer.setPlayWhenReady(true);
            }
        }
    }

    @Override
    protected void onBeforeVideoLookup(String oldVideoId) {
        // Fires event 6 for the session that is about to be replaced, using the last timer
        // position.
        VideoSession previousSession = getCurrentVideoSession();
        if (previousSession != null) {
            fireEvent(new VideoPlayerEvent(6, previousSession, mPositionUpdateTimer.getPositionInMillis()));
        }
    }

    @Override
    protected void load(Video video, boolean shouldPlay, long startPositionInMillis) {
        // Everything is posted to the main handler because the player is built on that looper and
        // must be used from it.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // The first load creates the player; later loads reuse it and replace its media
                // source.
                if (mPlayer == null)
                    createExoPlayer();

                // build appropriate media source for this video
                final MediaSourceBuilder mediaSourceBuilder = new MediaSourceBuilder(
                        getContext(),
                        mAnalyticsCollector,
                        executor,
                        getPlaybackParameters().getPreferredManifestPriorityList(),
                        getMainHandler()
                );
                mediaSourceBuilder.buildFor(video, ExoVideoPlayer.this, new MediaSourceBuilder.Callback() {
                    @Override
                    public void onResult(MediaSource mediaSource, final Uri uri) {
                        // The result is posted back to the main handler before touching the
                        // player.
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // release may have run between the request and the result, in
                                // which case the source is dropped.
                                if (mPlayer == null)
                                    return;     // this player no longer exists...

                                if (mPlayerAnalytics != null) {
                                    mPlayerAnalytics.preparing(uri, startPositionInMillis);
                                }
                                // Both resets are true, so the new source starts from a fresh
                                // position and state before the optional seek below.
                                mPlayer.prepare(mediaSource, true, true);
                                // Only VOD honours startPositionInMillis; live and simulcast go to
                                // the default position once ready, through the listener below.
                                if (!(video.isLive() || video.isSimulcast()))
                                    mPlayer.seekTo(startPositionInMillis);

                                mPlayer.setPlayWhenReady(shouldPlay);
                            }
                        });
                    }
                });

                // if video is live or simulcast we should set the player to seek to default position after is has been prepared
                mPlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        switch (playbackState) {
                            case Player.STATE_READY:
                                if (video.isLive() || video.isSimulcast()) {
                                    mPlayer.seekToDefaultPosition();
                                }
                                mPlayer.removeListener(this);
                                break;
                        }
                    }
                });
            }
        });

    }

    private void createExoPlayer() {
        // Recreates the pool if release shut it down, so a player can be built again after
        // release.
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(20);
        }
        // Example: a maximum initial bandwidth of 3000 kbps becomes an initial estimate of 3000000
        // bps.
        DefaultBandwidthMeter bandwidthMeter =
                new DefaultBandwidthMeter.Builder(getContext())
                        .setInitialBitrateEstimate(getPlaybackParameters().getMaxInitialBandwidth() * 1000)             /* manifest is in kilobps, initialBitrateEstimate in bps */
                        .build();
        // Made before createRenderers because the video and audio renderers take this collector as
        // their event listener.
        mAnalyticsCollector = new AnalyticsCollector(Clock.DEFAULT);
        if (mDetailedPlayerAnalytics) {
            // Detailed analytics turn playback statistics updates into
            // VideoPlaybackStatsChangedEvent for the current session, and also route bandwidth
            // meter events into the collector.
            mAnalyticsCollector.addListener(new PlaybackStatsListener(new PlaybackStatsListener.Callback() {
                @Override
                public void onVideoPlaybackStatsChanged(PlaybackStats playbackStats, long bufferingTimeTotal) {
                    VideoSession currentSession = getCurrentVideoSession();
                    fireEvent(new VideoPlaybackStatsChangedEvent(currentSession, playbackStats, bufferingTimeTotal));
                }
            }));
            bandwidthMeter.addEventListener(getMainHandler(), mAnalyticsCollector);
        }

        mRenderers = createRenderers();

        // The player runs on the main handler's looper, which is why callbacks and the posted
        // runnables in this class share one thread.
        mPlayer = new ExoPlayer.Builder(getContext(), mRenderers)
                .setTrackSelector(mTrackSelectorHelper.getTrackSelector())
                .setBandwidthMeter(bandwidthMeter)
                .setLoadControl(new DefaultLoadControl.Builder().createDefaultLoadControl())
                .setLooper(getMainHandler().getLooper())
                .build();

        // The measurement analytics object may have been built before any player existed, so it
        // receives the new player here.
        if (mNielsenAnalytics != null) {
            mNielsenAnalytics.setPlayer(mPlayer);
        }

        mPlayer.addListener(this);
        mAnalyticsCollector.setPlayer(mPlayer, getMainHandler().getLooper());
        mPlayer.addListener(mAnalyticsCollector);

        // Reset so a collector from an earlier player is not reused; if the set holds several of
        // the project's AnalyticsCollector instances, the last one iterated wins.
        mPlayerAnalytics = null;

        for (AnalyticsListener analyticsListener : mAnalyticsListeners) {
            if (analyticsListener instanceof se.norsazo.player.analytics.AnalyticsCollector) {
                mPlayerAnalytics = (se.norsazo.player.analytics.AnalyticsCollector) analyticsListener;
                mPlayerAnalytics.setTrackSelector(mTrackSelectorHelper.getTrackSelector());
            }
            mAnalyticsCollector.addListener(analyticsListener);
        }

        EventLogger eventLogger = new EventLogger(mTrackSelectorHelper.getTrackSelector(), TAG);
        mAnalyticsCollector.addListener(eventLogger);

        // Applies a surface given before the player existed, rebuilding the source so video
        // resumes at the stored position.
        if (mSurfaceHolder != null) {
            setSurface(mSurfaceHolder, true);
        }
    }

    /**
     * Only a READY player with background audio enabled is handed over: it switches to audio-only
     * if needed, registers itself, the video and the activity class with PlayerInstanceKeeper,
     * then starts the background service with action resume; in any other case playback is paused.
     * A current video session is required here.
     */
    public void onLifecyclePause() {
        PlaybackParameters playbackParameters = getPlaybackParameters();
        if (isPlayerActive() && playbackParameters.isAudioInBackground()) {
            mReturningFromBackground = true;
            if (!playbackParameters.isAudioOnly()) {
                // switch to audio only before the background service starts
                fireAudioOnlyStatusEvent(true, getState() == VideoPlayerState.PLAYING);
                setPlaybackParameters(buildPlaybackParametersWithAudioOnly(playbackParameters, true));
            }
            // hand the player over to the background service
            PlayerInstanceKeeper.getInstance().setVideoPlayer(this);
            PlayerInstanceKeeper.getInstance().setVideo(getCurrentVideoSession().getVideo());
            PlayerInstanceKeeper.getInstance().setActivity(getContext().getClass());
            Intent intent = new Intent(getContext(), playbackParameters.getAudioOnlyServiceClass());
            intent.setAction("resume");
            getContext().startService(intent);
        } else {
            // pause if we don't have audio in background
            pause();
        }
    }

    /**
     * Acts only after onLifecyclePause handed playback to the service. If audio-only was set just
     * for the background, video is restored; if audio-only is forced but the parameters say
     * otherwise, they are corrected. Either way the service is stopped with action leave.
     */
    public void onLifecycleResume() {
        PlaybackParameters playbackParameters = getPlaybackParameters();
        if (playbackParameters.isAudioInBackground() && mReturningFromBackground) {
            mReturningFromBackground = false;
            if (playbackParameters.isAudioOnly() && !mForceAudioOnly) {
                // audio only was only set for the background, restore video
                fireAudioOnlyStatusEvent(false, getState() == VideoPlayerState.PLAYING);
                // may change trackselection etc
                setPlaybackParameters(buildPlaybackParametersWithAudioOnly(playbackParameters, false));
            } else if (!playbackParameters.isAudioOnly() && mForceAudioOnly) {
                // audio only is forced, make sure the parameters reflect it
                fireAudioOnlyStatusEvent(true, getState() == VideoPlayerState.PLAYING);
                // may change trackselection etc
                setPlaybackParameters(buildPlaybackParametersWithAudioOnly(playbackParameters, true));
            }
            Intent intent = new Intent(getContext(), playbackParameters.getAudioOnlyServiceClass());
            intent.setAction("leave");
            getContext().stopService(intent);
        }
    }

    /**
     * Forcing audio only will override the audio-only trackselection, no matter what the playback
     * parameters say.
     */
    public void setForceAudioOnly(boolean forceAudioOnly) {
        // The new flag is stored even when nothing else changes, so later lifecycle calls see it.
        boolean previousForceAudioOnly = mForceAudioOnly;
        mForceAudioOnly = forceAudioOnly;
        PlaybackParameters playbackParameters = getPlaybackParameters();

        // Example: parameters say audioOnly false and forceAudioOnly true, so the override
        // applies; if both already agree the method returns without firing anything.
        boolean audioOnlyOverridden = playbackParameters.isAudioOnly() != forceAudioOnly;
        if (!audioOnlyOverridden) {
            // nothing to do
            return;
        }
        // The status event fires only with a current session and only when the forced flag
        // actually changed.
        if (getCurrentVideoSession() != null && previousForceAudioOnly != forceAudioOnly) {
            fireAudioOnlyStatusEvent(forceAudioOnly, getState() == VideoPlayerState.PLAYING);
        }
        // forced media usage overrides audio only playbackparam.audioOnly
        playbackParameters = buildPlaybackParametersWithAudioOnly(playbackParameters, forceAudioOnly);
        // may change trackselection etc
        setPlaybackParameters(playbackParameters);
    }

    public boolean isForceAudioOnly() {
        return mForceAudioOnly;
    }

    /**
     * Copies every parameter and changes only the audio-only flag.
     */
    private PlaybackParameters buildPlaybackParametersWithAudioOnly(PlaybackParameters playbackParameters, boolean audioOnly) {
        return new PlaybackParametersBuilder()
                .buildUpon(playbackParameters)
                .audioOnly(audioOnly)
                .build();

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("ExoPlayer", "Fire playWhenReady=" + playWhenReady + " playbackState=" + playbackStateToString(playbackState));
        int state = getState();
        VideoSession currentSession = getCurrentVideoSession();
        switch (state) {
            case 1:
                if (playbackState == Player.STATE_READY) {
                    fireEvent(new VideoPlayerLoadedEvent(currentSession, 0, mPlayer.getCurrentManifest(), getMmsUiStatistics(), getPlaybackParameters().isAudioOnly()));
                    if (playWhenReady) {
                        fireEvent(new VideoPlayerSpokenCaptionsEvent(11, currentSession, hasSpokenCaptions()));
                        fireEvent(new VideoPlayerClearSpeechEvent(12, currentSession, hasClearSpeech()));
                        fireEvent(new VideoPlayerSubtitleStatusEvent(8, currentSession, parseSubtitles(mTrackSelectorHelper.getTrackSelector().getCurrentMappedTrackInfo())));
                        fireEvent(new VideoPlayerEvent(3, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    }
                }
                break;
            case 2:
                if (playWhenReady) {
                    if (playbackState == Player.STATE_READY) {
                        fireEvent(new VideoPlayerSpokenCaptionsEvent(11, currentSession, hasSpokenCaptions()));
                        fireEvent(new VideoPlayerClearSpeechEvent(12, currentSession, hasClearSpeech()));
                        fireEvent(new VideoPlayerSubtitleStatusEvent(8, currentSession, parseSubtitles(mTrackSelectorHelper.getTrackSelector().getCurrentMappedTrackInfo())));
                        fireEvent(new VideoPlayerEvent(3, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    } else if (playbackState == Player.STATE_BUFFERING) {
                        fireEvent(new VideoPlayerEvent(2, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    }
                }
                break;
            case 3:
                // Any callback while the state is 3 ends the seek, whatever the ExoPlayer state
                // is.
                mIsSeeking = false;
                if (playWhenReady) {
                    if (playbackState == Player.STATE_BUFFERING) {
                        fireEvent(new VideoPlayerEvent(2, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    } else if (playbackState == Player.STATE_ENDED) {
                        fireEvent(new VideoPlayerEvent(5, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    }
                } else {
                    if (playbackState == Player.STATE_READY) {
                        fireEvent(new VideoPlayerEvent(4, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    } else if (playbackState == Player.STATE_IDLE) {
                        fireEvent(new VideoPlayerEvent(6, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    }
                }
                break;
            case 5:
                if (playWhenReady) {
                    if (playbackState == Player.STATE_READY) {
                        fireEvent(new VideoPlayerEvent(3, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    }
                } else {
                    if (playbackState == Player.STATE_READY) {
                        fireEvent(new VideoPlayerEvent(4, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    } else if (playbackState == Player.STATE_IDLE) {
                        fireEvent(new VideoPlayerEvent(6, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    }
                }
                break;
            case 4:
                if (playWhenReady) {
                    if (playbackState == Player.STATE_READY) {
                        fireEvent(new VideoPlayerEvent(3, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    } else if (playbackState == Player.STATE_BUFFERING) {
                        fireEvent(new VideoPlayerEvent(2, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    }
                } else {
                    if (playbackState == Player.STATE_IDLE) {
                        fireEvent(new VideoPlayerEvent(6, currentSession, mPositionUpdateTimer.getPositionInMillis()));
                    }
                }
                break;
        }
    }

    /**
     * Reads only the track groups mapped to the text renderer and inspects the first format of
     * each group. Items keep the group's index, so skipped groups leave gaps: for groups [other,
     * VTT] a single item with index 1 results. A missing language becomes the undetermined code.
     */
    private List<SubtitleItem> parseSubtitles(MappingTrackSelector.MappedTrackInfo trackInfo) {
        List<SubtitleItem> subtitleItems = new ArrayList<>();
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(TEXT_RENDERER_INDEX);

        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            Format format = trackGroup.getFormat(0);
            if (!(format.sampleMimeType.equals(MimeTypes.TEXT_VTT) || (format.sampleMimeType.equals(MimeTypes.APPLICATION_TTML)))) {
                // just ignore formats that we cannot parse
                continue;
            }
            String languageCode = format.language != null ? format.language : C.LANGUAGE_UNDETERMINED;
            String language = getLanguageNameFromCode(languageCode);
            subtitleItems.add(new SubtitleItem(language, languageCode, i));
        }

        return subtitleItems;
    }

    private String getLanguageNameFromCode(String languageCode) {
        // Gets the language name in that language itself, so "en" gives "English" before
        // capitalising.
        Locale locale = Locale.forLanguageTag(languageCode);
        if (locale != null) {
            languageCode = locale.getDisplayLanguage(locale);
        }
        return upperCaseFirst(languageCode);
    }

    private String upperCaseFirst(String languageCode) {
        // Returns an empty string unchanged because substring(0, 1) would fail on it.
        if (languageCode.isEmpty()) {
            return languageCode;
        }
        return languageCode.substring(0, 1).toUpperCase() + languageCode.substring(1);
    }

    /**
     * Unlike parseSubtitles, this scans every renderer and returns the first whose first track
     * group holds a TTML or VTT format, or -1 when none does.
     */
    private int determineTextRenderer(MappingTrackSelector.MappedTrackInfo trackInfo) {
        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = trackInfo.getTrackGroups(i);
            if (trackGroups.length > 0) {
                // only the first group of each renderer is inspected
                TrackGroup trackGroup = trackGroups.get(0);
                for (int j = 0; j < trackGroup.length; j++) {
                    Format format = trackGroup.getFormat(j);
                    if (!(format.sampleMimeType.equals(MimeTypes.APPLICATION_TTML) || format.sampleMimeType.equals(MimeTypes.TEXT_VTT))) {
                        continue;
                    }
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean hasSubtitles() {
        MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = mTrackSelectorHelper.getTrackSelector().getCurrentMappedTrackInfo();
        // No mapped track info exists before tracks have been selected, which counts as having no
        // subtitles.
        if (currentMappedTrackInfo == null) {
            return false;
        }
        return determineTextRenderer(currentMappedTrackInfo) != -1;
    }

    /**
     * Scans every format of the current track groups; a match needs a container MIME type
     * containing audio and a language equal to one of the two tags, compared in lower case.
     * Requires a player.
     */
    private boolean hasSpokenCaptions() {
        TrackGroupArray trackGroups = mPlayer.getCurrentTrackGroups();
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);
                if (format.containerMimeType != null &&
                        format.containerMimeType.toLowerCase().contains("audio") &&
                        format.language != null &&
                        (format.language.toLowerCase().equals("sv-x-tal") ||
                                format.language.toLowerCase().equals("sv-tal"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as hasSpokenCaptions but for a single language tag.
     */
    private boolean hasClearSpeech() {
        TrackGroupArray trackGroups = mPlayer.getCurrentTrackGroups();
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);
                if (format.containerMimeType != null &&
                        format.containerMimeType.toLowerCase().contains("audio") &&
                        format.language != null &&
                        format.language.toLowerCase().equals("sv-x-tydligaretal")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // A lookup failure is reported with position 0, code 1 and a VideoLookupException for the
        // current video; every other error uses code 2, the timer position and the original
        // exception.
        if ("video_lookup".equals(e.getMessage())) {
            fireEvent(new VideoPlayerErrorEvent(getCurrentVideoSession(), 0, 1, new VideoRegistry.VideoLookupException(getCurrentVideoSession().getVideo())));
        } else {
            fireEvent(new VideoPlayerErrorEvent(getCurrentVideoSession(), mPositionUpdateTimer.getPositionInMillis(), 2, e));
        }
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Cues are dropped while no listener is set.
        if (mCueListener != null) {
            mCueListener.onCues(cues);
        }
    }

    public void setCueListener(CueListener cueListener) {
        mCueListener = cueListener;
    }

    private boolean isPlayerActive() {
        // Only READY counts as active; buffering, ended, idle and a missing player all count as
        // inactive.
        return (mPlayer != null ? mPlayer.getPlaybackState() : Player.STATE_IDLE) == Player.STATE_READY;
    }

    @Override
    protected void onPlaybackParametersChange(PlaybackParameters playbackParameters) {
        // Tracks are reselected only while READY; otherwise the new parameters are applied when
        // onTracksChanged next calls reselectTracks.
        if (isPlayerActive()) {
            this.mTrackSelectorHelper.selectTracks(playbackParameters);
        }
        if (mNielsenAnalytics != null) {
            mNielsenAnalytics.setIsOnAutoPlay(playbackParameters.isOnAutoPlay());
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Every track change reapplies the current playback parameters to the track selector.
        reselectTracks();
    }

    @Override
    public void reselectTracks() {
        this.mTrackSelectorHelper.selectTracks(getPlaybackParameters());
    }

    public void setSurface(SurfaceHolder surfaceHolder) {
        setSurface(surfaceHolder, false);
    }

    public void setSurface(SurfaceHolder surfaceHolder, boolean prepareSource) {
        Surface surface = null;
        if (surfaceHolder != null) {
            surface = surfaceHolder.getSurface();
        }
        // The holder is remembered only when no player exists, for createExoPlayer to apply later.
        mSurfaceHolder = mPlayer != null ? null : surfaceHolder;
        if (mPlayer != null) {
            PlayerMessage message = mPlayer.createMessage(mRenderers[VIDEO_RENDERER_INDEX])
                            .setType(C.MSG_SET_SURFACE)
                            .setPayload(surface);
            // A null surface is delivered and waited for, so the video renderer has let go of the
            // old surface before the caller continues.
            if (surface == null) {
                try {
                    message.send();
                    // Blocks until the playback thread has handled the message; an interruption is
                    // only printed.
                    message.blockUntilDelivered();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (prepareSource){
                final MediaSourceBuilder mediaSourceBuilder = new MediaSourceBuilder(
                        getContext(),
                        mAnalyticsCollector,
                        executor,
                        getPlaybackParameters().getPreferredManifestPriorityList(),
                        getMainHandler()
                );
                mediaSourceBuilder.buildFor(getCurrentVideoSession().getVideo(), ExoVideoPlayer.this, new MediaSourceBuilder.Callback() {
                    @Override
                    public void onResult(MediaSource mediaSource, final Uri uri) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (mPlayer == null)
                                    return;     // this player no longer exists...
                                // The position is read when the rebuilt source arrives, so it
                                // reflects the timer at that moment.
                                long positionInMillis = mPositionUpdateTimer.getPositionInMillis();
                                if (mPlayerAnalytics != null) {
                                    mPlayerAnalytics.preparing(uri, positionInMillis);
                                }
                                mPlayer.prepare(mediaSource, false, false);
                                // A seek in progress keeps its target instead of being replaced by
                                // the remembered position.
                                if (!mIsSeeking) {
                                    mPlayer.seekTo(positionInMillis);
                                }
                            }
                        });
                    }
                });
                message.send();
            } else {
                message.send();
            }
        }
    }

    /**
     * Requires a player; used by the position update timer.
     */
    long getDuration() {
        return mPlayer.getDuration();
    }

    void fireVideoPlayerPositionUpdatedEvent(VideoPlayerPositionUpdatedEvent event) {
        fireEvent(event);
    }

    /**
     * Fires event 9 with the audio-only flag and whether the base state is currently playing.
     */
    private void fireAudioOnlyStatusEvent(boolean audioOnly, boolean isPlaying) {
        fireEvent(new VideoPlayerAudioStatusEvent(9,
                getCurrentVideoSession(),
                mPositionUpdateTimer.getPositionInMillis(),
                audioOnly,
                isPlaying));
    }

    /**
     * Add AnalyticsListeners to ExoPlayer through AnalyticsCollector.
     * @param analyticsListener implementation of AnalyticsListener
     */
    public void addAnalyticsListener(AnalyticsListener analyticsListener) {
        if (mAnalyticsCollector != null) {
            mAnalyticsCollector.addListener(analyticsListener);
        }
        mAnalyticsListeners.add(analyticsListener);
    }

    /**
     * Removes from both the live collector and the set, so later players no longer receive it.
     */
    public void removeAnalyticsListener(AnalyticsListener analyticsListener) {
        if (mAnalyticsCollector != null) {
            mAnalyticsCollector.removeListener(analyticsListener);
        }
        mAnalyticsListeners.remove(analyticsListener);
    }

    /**
     * Add Nielsen Analytics
     */
    public void addNielsenAnalyticsListener(NielsenAppInfo nielsenAppInfo) {
        mNielsenAnalytics = new NielsenAnalytics(
            NielsenAppInfoKt.createAppSdk(getContext(), nielsenAppInfo),
            mPlayer,
            nielsenAppInfo.getHelixClientId()
        );
        PlaybackParameters playbackParameters = getPlaybackParameters();
        if (playbackParameters != null) {
            mNielsenAnalytics.setIsOnAutoPlay(playbackParameters.isOnAutoPlay());
        }
        addListener(mNielsenAnalytics);
        addAnalyticsListener(mNielsenAnalytics);
    }

    /**
     * Used only to make the state log line in onPlayerStateChanged readable.
     */
    private String playbackStateToString(int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
            default:
                return "UNKNOWN";
        }
    }
    
}
