/*
 * Shared base for video players that keeps listeners, playback parameters and a state machine, and
 * turns a video id into a playable video through a VideoRegistry lookup. Every load and
 * loadAndPlay overload goes through loadInternal, which fires a first event, then on success
 * stores the session and statistics and calls the subclass's load(Video, ...), or on failure fires
 * an error event. Every event passes through the state machine before it reaches listeners, and
 * subclasses supply the lookup hook, the parameter-change handler and the mute and track controls.
 */
package se.norsazo.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import se.norsazo.player.event.VideoPlayerErrorEvent;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.event.VideoPlayerStateMachine;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.MmsUiStatistics;
import se.norsazo.player.model.Video;
import se.norsazo.player.registry.VideoRegistry;

public abstract class VideoPlayerBase implements VideoPlayer {

    private static final String TAG = "VideoPlayerBase";

    private final Context context;
    private final Handler mainHandler;
    /**
     * A copy-on-write set lets listeners be added or removed while fireEvent iterates, without
     * ConcurrentModificationException, and it stores each listener only once.
     */
    private final CopyOnWriteArraySet<VideoPlayerEventListener> listeners;
    private final VideoRegistry videoRegistry;
    private PlaybackParameters playbackParameters;

    /**
     * Null until the first successful lookup, so getCurrentVideo throws NullPointerException if
     * called before then.
     */
    private VideoSession currentVideoSession;
    private VideoPlayerStateMachine stateMachine;
    private MmsUiStatistics mmsUiStatistics;

    public VideoPlayerBase(Context context, VideoRegistry videoRegistry, PlaybackParameters playbackParameters) {
        this.context = context;
        // Bound to the context's main looper, so subclasses can post work to the UI thread.
        this.mainHandler = new Handler(context.getMainLooper());
        this.videoRegistry = videoRegistry;
        this.listeners = new CopyOnWriteArraySet<>();
        this.playbackParameters = playbackParameters;
        this.stateMachine = new VideoPlayerStateMachine();
    }

    @Deprecated // use getCurrentVideoSession instead
    protected Video getCurrentVideo() {
        return currentVideoSession.getVideo();
    }

    protected VideoSession getCurrentVideoSession() {
        return currentVideoSession;
    }

    public MmsUiStatistics getMmsUiStatistics() {
        return mmsUiStatistics;
    }

    protected Context getContext() {
        return context;
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        // Only a changed value reaches onPlaybackParametersChange, so setting an equal value again
        // does nothing; when nothing is stored yet, the new value is always applied.
        if (this.playbackParameters == null || !playbackParameters.equals(this.playbackParameters)) {
            this.playbackParameters = playbackParameters;
            onPlaybackParametersChange(playbackParameters);
        }
    }

    @Override
    public int getState() {
        return stateMachine.getState();
    }

    @Override
    public void addListener(VideoPlayerEventListener... videoPlayerEventListeners) {
        for (VideoPlayerEventListener videoPlayerEventListener : videoPlayerEventListeners) {
            // Null entries in the varargs are skipped rather than stored.
            if (videoPlayerEventListener != null) {
                listeners.add(videoPlayerEventListener);
            }
        }
    }

    @Override
    public void removeListener(VideoPlayerEventListener videoPlayerEventListener) {
        listeners.remove(videoPlayerEventListener);
    }

    @Override
    public void load(String videoId) {
        loadInternal(videoId, false, 0, null);
    }

    @Override
    public void load(String videoId, MmsUiStatistics mmsUiStatistics) {
        loadInternal(videoId, false, 0, mmsUiStatistics);
    }

    @Override
    public void loadAndPlay(String videoId, long startPositionMs) {
        loadInternal(videoId, true, startPositionMs, null);
    }

    @Override
    public void loadAndPlay(String videoId, long startPositionMs, MmsUiStatistics mmsUiStatistics) {
        loadInternal(videoId, true, startPositionMs, mmsUiStatistics);
    }

    @Override
    public void preload(String... videoIds) {
        for (String videoId : videoIds) {
            preload(videoId);
        }
    }

    protected void fireEvent(VideoPlayerEvent videoPlayerEvent) {
        // The state machine decides whether the event is an allowed transition; a rejected event
        // is only logged and never reaches listeners.
        if (stateMachine.updateState(videoPlayerEvent)) {
            // type 7 events are frequent and not logged
            if (videoPlayerEvent.getType() != 7) {
                Log.d(TAG, "Fire "+videoPlayerEvent.toString());
            }
            for (VideoPlayerEventListener listener : listeners) {
                listener.handle(videoPlayerEvent);
            }
        } else {
            Log.d(TAG, "Suppressed "+videoPlayerEvent.toString()+" state:"+VideoPlayerState.toString(getState()));
        }
    }

    protected abstract void onBeforeVideoLookup(String videoId);

    protected abstract void onPlaybackParametersChange(PlaybackParameters playbackParameters);

    protected abstract void load(Video video, boolean playOnLoad, long startPositionMs);

    public abstract void mute();

    public abstract boolean isMuted();

    public abstract void unmute();

    public abstract void reselectTracks();

    private void loadInternal(String videoId, boolean playOnLoad, long startPositionMs,
            MmsUiStatistics mmsUiStatistics) {
        // The hook runs before the registry check, so it is called even when the load then throws.
        onBeforeVideoLookup(videoId);
        if (videoRegistry == null) {
            throw new IllegalStateException("Cannot load video, videoRegistry is missing!");
        }

        // A millisecond timestamp ties the first event, the later session and any error event to
        // one load request; two loads within the same millisecond get the same id.
        final String videoSessionId = String.valueOf(System.currentTimeMillis());
        // Fires a type 0 event at position 0, using a video built from the id alone, before the
        // registry answers.
        fireEvent(new VideoPlayerEvent(0,
                new VideoSession(createVideoFromId(videoId), videoSessionId), 0L));

        videoRegistry.lookup(videoId, new VideoRegistry.Result() {
            @Override
            public void onResult(final Video video) {
                // Session and statistics change only on success; a failed lookup leaves the
                // previous session in place.
                currentVideoSession = new VideoSession(video, videoSessionId);
                VideoPlayerBase.this.mmsUiStatistics = mmsUiStatistics;
                load(video, playOnLoad, startPositionMs);

            }

            @Override
            public void onError(VideoRegistry.VideoLookupException e) {
                // The error event uses a video built only from the id, because no looked-up video
                // exists, and carries code 1 with the lookup exception.
                VideoPlayerBase.this.fireEvent(new VideoPlayerErrorEvent(
                        new VideoSession(createVideoFromId(videoId), videoSessionId),
                        0L,
                        1,
                        e));
            }
        });
    }

    /**
     * Runs a registry lookup that changes no session, state or listener; the result or failure is
     * only logged.
     */
    private void preload(final String videoId) {
        if (videoRegistry == null) {
            throw new IllegalStateException("Cannot load video, videoRegistry is missing!");
        }

        videoRegistry.lookup(videoId, new VideoRegistry.Result() {
            @Override
            public void onResult(final Video video) {
                Log.d(TAG, "Preloaded video:" + videoId);
            }

            @Override
            public void onError(VideoRegistry.VideoLookupException e) {
                Log.e(TAG, "Failed to preload video:" + videoId, e);
            }
        });
    }

    private Video createVideoFromId(String videoId) {
        return new Video(videoId);
    }
}
