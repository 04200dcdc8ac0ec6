package se.norsazo.duo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DebugPreferences;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.player.PlaybackParametersBuilder;
import se.norsazo.player.VideoPlayerBuilder;
import se.norsazo.player.VideoPlayerFragment;
import se.norsazo.player.VideoPlayerFragmentBuilder;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerSubtitleStatusEvent;
import se.norsazo.player.exoplayer.ExoVideoPlayer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private StubServer server;
    private FragmentActivity host;
    private final List<VideoPlayerEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws IOException {
        server = new StubServer().start(0);
        DebugPreferences.setRemoteConfigUrl(server.url("/config"));
        Activity splash = AppRunner.start(AppRunner.launcherIntent()).get();
        AppRunner.waitUntil(splash::isFinishing);
        host = (FragmentActivity) AppRunner.followNext(splash).get();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private ExoVideoPlayer buildPlayer() {
        ExoVideoPlayer player = (ExoVideoPlayer) new VideoPlayerBuilder(host)
                .setVideoRegistry(new DuoVideoRegistry())
                .setPlaybackParameters(new PlaybackParametersBuilder().build())
                .registerEventListener(events::add)
                .build();
        VideoPlayerFragment fragment = new VideoPlayerFragmentBuilder(player).build();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return player;
    }

    private boolean has(int type) {
        for (VideoPlayerEvent e : events) {
            if (e.getType() == type) return true;
        }
        return false;
    }

    /** Runs the main looper and moves the clock on until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void playsTheServersVideoWithItsSubtitles() {
        ExoVideoPlayer player = buildPlayer();
        player.loadAndPlay("duo-video-1", 0);
        waitFor(() -> has(3));
        System.out.println("EVENTS " + events);
        waitFor(() -> has(5));
        System.out.println("EVENTS " + events);
    }
}
