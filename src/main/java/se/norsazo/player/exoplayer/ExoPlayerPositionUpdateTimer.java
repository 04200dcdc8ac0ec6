/*
 * Drives the position reports from a main-looper Handler. newInstance registers the timer as a
 * listener on the player; type 3 events arm a repeating tick, and types 4, 5, 6 and 10 cancel it.
 * Each tick reads position and duration from the player and reposts itself, so reports continue
 * until a cancelling event. The session comes from the latest type 3 event and is reused by every
 * tick.
 */
package se.norsazo.player.exoplayer;

import android.os.Handler;
import android.os.Looper;

import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.event.VideoPlayerPositionUpdatedEvent;

/**
 * Sends a position update (type 7) about once a second while the player plays: it listens to the
 * player's own events, starts on playing and stops on pause, end, stop and error.
 */
class ExoPlayerPositionUpdateTimer implements VideoPlayerEventListener {

    private static final long INTERVAL_MS = 1000;

    private final ExoVideoPlayer player;
    /**
     * The Handler is bound to the main looper, so ticks run on the UI thread whichever thread
     * handled the event.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoSession session;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            player.fireVideoPlayerPositionUpdatedEvent(
                    new VideoPlayerPositionUpdatedEvent(session, getPositionInMillis(), player.getDuration()));
            // Reposting after firing means each interval counts from the end of the previous tick,
            // so reports drift slightly later than exact seconds.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Private so that every timer is created through newInstance and is therefore registered with
     * the player.
     */
    private ExoPlayerPositionUpdateTimer(ExoVideoPlayer player) {
        this.player = player;
    }

    static ExoPlayerPositionUpdateTimer newInstance(ExoVideoPlayer player) {
        ExoPlayerPositionUpdateTimer timer = new ExoPlayerPositionUpdateTimer(player);
        player.addListener(timer);
        return timer;
    }

    long getPositionInMillis() {
        return player.getPositionInMillis();
    }

    @Override
    public void handle(VideoPlayerEvent event) {
        switch (event.getType()) {
            case 3:
                session = event.getVideoSession();
                // Removing first leaves only one pending tick when type 3 repeats; after a resume,
                // the first report comes a full interval later.
                handler.removeCallbacks(tick);
                handler.postDelayed(tick, INTERVAL_MS);
                break;
            case 4:
            case 5:
            case 6:
            case 10:
                // Removing a tick that is not pending does nothing, so repeated stop events do no
                // harm.
                handler.removeCallbacks(tick);
                break;
        }
    }
}
