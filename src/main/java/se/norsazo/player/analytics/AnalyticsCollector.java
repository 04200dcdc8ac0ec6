/*
 * Gathers per-session playback statistics from two sources, player events through handle and
 * ExoPlayer callbacks through the AnalyticsListener methods, and sends VideoPlayerStatsEvents to
 * every listener in the shared list. A loaded event (type 1) first reports any previous session,
 * then starts a new one. The first playing event (type 3) sends stats type 0 carrying the start-up
 * time. Ended (5) sends stats type 1 and then the report (stats type 3), while stopped (6) and
 * error (10) only report. Because report clears session, each session is reported at most once.
 */
package se.norsazo.player.analytics;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.statistics.VideoPlayerStatsEvent;
import se.norsazo.player.statistics.VideoPlayerStatsEventListener;

/**
 * Turns one playback into statistics events for the registered listeners: start when it first
 * plays, completion when it ends, and a report (stream, start-up time, bytes, bitrate, dropped
 * frames) when the playback is over.
 */
public class AnalyticsCollector implements AnalyticsListener, VideoPlayerEventListener {

    private final List<VideoPlayerStatsEventListener> listeners;
    private MappingTrackSelector trackSelector;
    private VideoSession session;
    /**
     * True once the session's first playing event has been seen; report sends nothing for a
     * session that never started.
     */
    private boolean started;
    /**
     * This value, the bandwidth estimate and the video bitrate are not reset when a new session
     * starts; they keep their last values until new callbacks replace them.
     */
    private String streamUrl = "";
    private long preparedAtMs;
    /**
     * -1 until the first playing event of the session computes it.
     */
    private long startupTimeMs = -1;
    private long bytesLoaded;
    private long bitrateEstimate;
    private int droppedFrames;
    private int videoBitrate = Format.NO_VALUE;

    public AnalyticsCollector(List<VideoPlayerStatsEventListener> listeners) {
        this.listeners = listeners;
    }

    public void setTrackSelector(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void preparing(Uri uri, long positionInMillis) {
        streamUrl = uri.toString();
        // Start-up time is measured from the latest call here, so preparing has to come before the
        // session's first playing event.
        preparedAtMs = System.currentTimeMillis();
    }

    @Override
    public void handle(VideoPlayerEvent event) {
        switch (event.getType()) {
            case 1:
                // Closes any previous session before replacing it; a session that never played is
                // dropped without sending anything.
                report();
                session = event.getVideoSession();
                started = false;
                startupTimeMs = -1;
                bytesLoaded = 0;
                droppedFrames = 0;
                break;
            case 3:
                if (!started && session != null) {
                    started = true;
                    // Worked example: preparing at 10,000 ms wall time and first playing at 11,250
                    // ms gives a startup_time_ms of 1250.
                    startupTimeMs = System.currentTimeMillis() - preparedAtMs;
                    send(0, new HashMap<>(), new HashMap<>());
                }
                break;
            case 5:
                // The completion event needs a session; after a stop or an error has already
                // reported, session is null and nothing is sent.
                if (session != null) {
                    send(1, new HashMap<>(), new HashMap<>());
                }
                report();
                break;
            case 6:
            case 10:
                report();
                break;
        }
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Adds up the bytes of every completed load, whatever the track type, until the next
        // loaded event sets the total back to 0.
        bytesLoaded += loadEventInfo.bytesLoaded;
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        this.bitrateEstimate = bitrateEstimate;
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        this.droppedFrames += droppedFrames;
    }

    @Override
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
        // A format with a known height is treated as video, which leaves audio formats (whose
        // height is NO_VALUE) out, so only the latest video bitrate is kept.
        if (mediaLoadData.trackFormat != null && mediaLoadData.trackFormat.bitrate != Format.NO_VALUE
                && mediaLoadData.trackFormat.height != Format.NO_VALUE) {
            videoBitrate = mediaLoadData.trackFormat.bitrate;
        }
    }

    private void report() {
        // Clearing session here, and again after sending, makes a second call a no-op; ended
        // followed by stopped therefore gives only one report.
        if (session == null || !started) {
            session = null;
            return;
        }
        Map<String, Number> numbers = new HashMap<>();
        numbers.put("startup_time_ms", startupTimeMs);
        numbers.put("bytes_loaded", bytesLoaded);
        numbers.put("bitrate_estimate_bps", bitrateEstimate);
        numbers.put("dropped_frames", droppedFrames);
        // The video bitrate is left out until a video format with a known bitrate has been seen.
        if (videoBitrate != Format.NO_VALUE) {
            numbers.put("video_bitrate_bps", videoBitrate);
        }
        Map<String, String> strings = new HashMap<>();
        strings.put("stream_url", streamUrl);
        send(3, numbers, strings);
        session = null;
    }

    private void send(int type, Map<String, Number> numbers, Map<String, String> strings) {
        // Every caller checks that session is non-null before calling this.
        VideoPlayerStatsEvent event = new VideoPlayerStatsEvent(type, session.getSessionId(), session.getVideo(), numbers, strings);
        for (VideoPlayerStatsEventListener listener : listeners) {
            listener.handle(event);
        }
    }
}
