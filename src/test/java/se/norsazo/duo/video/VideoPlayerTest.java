/*
 * Builds the player library directly through its builders inside the activity the app opens after
 * its first screen, plays videos from the StubServer, and checks the events the player emits, its
 * state, the statistics listener, background audio and the AppSdk it tells about playback. Every
 * event is collected in order in events, last finds the newest of a numeric type, and waitFor
 * advances the main looper until the wanted event or state appears. Event types are compared as
 * numbers; some tests show their meaning by casting, for example type 7 to a position update.
 */
package se.norsazo.duo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.nielsen.app.sdk.AppSdk;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.player.PlaybackParametersBuilder;
import se.norsazo.player.VideoPlayerBuilder;
import se.norsazo.player.VideoPlayerFragmentBuilder;
import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.event.VideoPlayerAudioStatusEvent;
import se.norsazo.player.event.VideoPlayerErrorEvent;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerPositionUpdatedEvent;
import se.norsazo.player.event.VideoPlayerSubtitleStatusEvent;
import se.norsazo.player.exoplayer.ExoVideoPlayer;
import se.norsazo.player.model.NielsenAppInfo;
import se.norsazo.player.statistics.VideoPlayerStatsEvent;

/** The player library built through its own builders, playing the stand-in server's media. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private StubServer server;
    private ActivityController<? extends Activity> hostController;
    private FragmentActivity host;
    private final List<VideoPlayerEvent> events = new CopyOnWriteArrayList<>();
    private final List<VideoPlayerStatsEvent> stats = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws IOException {
        // The server must run before the launcher starts the app; the activity opened after the
        // first one hosts the player fragment.
        server = AppRunner.server();
        Activity splash = AppRunner.startFromLauncher();
        hostController = AppRunner.followNext(splash);
        host = (FragmentActivity) hostController.get();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private ExoVideoPlayer play(VideoPlayerBuilder builder, String videoId) {
        // Every player uses the app's video registry and records each event into events; the
        // fragment is added with commitNow so it is attached before loadAndPlay starts from
        // position 0.
        ExoVideoPlayer player = (ExoVideoPlayer) builder
                .setVideoRegistry(new DuoVideoRegistry())
                .registerEventListener(events::add)
                .build();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new VideoPlayerFragmentBuilder(player).build()).commitNow();
        player.loadAndPlay(videoId, 0);
        return player;
    }

    /**
     * Returns the newest event of the type, or null if none came yet, so repeated types such as
     * position updates give the latest one.
     */
    private VideoPlayerEvent last(int type) {
        VideoPlayerEvent found = null;
        for (VideoPlayerEvent e : events) {
            if (e.getType() == type) found = e;
        }
        return found;
    }

    /** Runs the main looper with the clock moving on until the condition holds. */
    /** The start of the background-audio service that the activity asked for (Firebase starts its messaging service too). */
    static Intent audioServiceStart(Activity activity) {
        // Skips other started services in the queue until the audio service's start turns up; each
        // call consumes intents, so a second call looks further along the queue.
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedService();
        } while (started.getComponent() == null
                || !DuoAudioOnlyNotificationService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The 20 s bound is wall-clock time; each round moves the looper 20 ms of simulated time
        // and sleeps 5 ms of real time so other threads can deliver.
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
    public void playsTheServersVideoToTheEndWithSubtitlesPositionsAndStatistics() {
        ExoVideoPlayer player = play(new VideoPlayerBuilder(host).registerPlayerAnalyticsListener(stats::add), "duo-video-1");
        // The type 1 event carries the content duration as 4, while position updates give 4000 in
        // milliseconds; the type 8 event, read as a subtitle status, lists one track with code sv.
        waitFor(() -> last(3) != null);
        assertEquals("duo-video-1", last(1).getVideo().getSvtId());
        assertEquals(4, last(1).getVideo().getContentDuration());
        VideoPlayerSubtitleStatusEvent subtitles = (VideoPlayerSubtitleStatusEvent) last(8);
        assertEquals(1, subtitles.getSubtitles().size());
        assertEquals("sv", subtitles.getSubtitles().get(0).getCode());
        assertEquals("Svenska", subtitles.getSubtitles().get(0).getLanguage());
        assertEquals(VideoPlayerState.PLAYING, player.getState());

        // Once type 5 arrives the player is back in IDLE, and the latest position update reports
        // the full 4 s duration within 100 ms.
        waitFor(() -> last(5) != null);
        VideoPlayerPositionUpdatedEvent position = (VideoPlayerPositionUpdatedEvent) last(7);
        assertEquals(4000, position.getDurationInMillis(), 100);
        assertTrue(position.getPositionInMillis() > 0);
        assertEquals(VideoPlayerState.IDLE, player.getState());

        // The statistics listener got exactly three events, of types 0, 1 and 3 in order; the
        // third shares the session id of the newest type 0 event and names the stream's URL on the
        // server.
        assertEquals(3, stats.size());
        assertEquals(0, stats.get(0).getType());
        assertEquals(1, stats.get(1).getType());
        assertEquals(3, stats.get(2).getType());
        assertEquals(last(0).getVideoSession().getSessionId(), stats.get(2).getSessionId());
        assertEquals(server.url("/video-media/duo-video-1/index.m3u8"), stats.get(2).getStringValues().get("stream_url"));
    }

    @Test
    public void seekIsNoPauseButPauseAndMuteAre() {
        ExoVideoPlayer player = play(new VideoPlayerBuilder(host), "duo-video-1");
        waitFor(() -> last(3) != null);

        // A seek emits a type 4 event whose extras mark it with SEEK_KEY, without the state
        // turning PAUSED; pause also emits type 4 but with null extras, which is how the two are
        // told apart.
        player.seek(2000, false);
        VideoPlayerEvent seek = last(4);
        assertTrue(seek.getExtras().getBoolean(ExoVideoPlayer.SEEK_KEY));
        assertNotEquals(VideoPlayerState.PAUSED, player.getState());
        // Reaching position 2000 or beyond while still playing shows the seek took effect.
        waitFor(() -> player.getState() == VideoPlayerState.PLAYING && player.getPositionInMillis() >= 2000);

        player.pause();
        waitFor(() -> player.getState() == VideoPlayerState.PAUSED);
        assertNotNull(last(4));
        assertEquals(null, last(4).getExtras());

        // Mute and unmute change isMuted at once, with no waiting.
        player.mute();
        assertTrue(player.isMuted());
        player.unmute();
        assertFalse(player.isMuted());
    }

    @Test
    public void unknownVideoIsALookupError() {
        // An id the registry cannot find yields a type 10 error with code 1 naming the asked id,
        // and leaves the player IDLE.
        ExoVideoPlayer player = play(new VideoPlayerBuilder(host), "no-such-video");
        waitFor(() -> last(10) != null);
        assertEquals(1, ((VideoPlayerErrorEvent) last(10)).getErrorCode());
        assertEquals("no-such-video", last(10).getVideo().getSvtId());
        assertEquals(VideoPlayerState.IDLE, player.getState());
    }

    @Test
    public void backgroundKeepsPlayingAsAudioWithANotification() {
        // The service's title and text are static fields, set before the player is built so the
        // notification shows them.
        DuoAudioOnlyNotificationService.contentTitle = "Duo";
        DuoAudioOnlyNotificationService.contentText = "Spelas i bakgrunden";
        ExoVideoPlayer player = play(new VideoPlayerBuilder(host).setPlaybackParameters(new PlaybackParametersBuilder()
                .audioInBackground(true, DuoAudioOnlyNotificationService.class).build()), "duo-video-1");
        waitFor(() -> last(3) != null);

        // Pausing the host switches the player to audio only: the newest type 9 event says so, the
        // playback parameters agree, and the service start is requested with the resume action
        // while the state stays PLAYING.
        hostController.pause();
        assertTrue(((VideoPlayerAudioStatusEvent) last(9)).isAudioOnly());
        assertTrue(player.getPlaybackParameters().isAudioOnly());
        Intent started = audioServiceStart(host);
        assertEquals("resume", started.getAction());
        DuoAudioOnlyNotificationService service = Robolectric.buildService(DuoAudioOnlyNotificationService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Duo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(VideoPlayerState.PLAYING, player.getState());

        // Resuming undoes audio-only mode and stops the service.
        hostController.resume();
        assertFalse(((VideoPlayerAudioStatusEvent) last(9)).isAudioOnly());
        assertFalse(player.getPlaybackParameters().isAudioOnly());
        assertEquals(DuoAudioOnlyNotificationService.class.getName(),
                shadowOf(host).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void nielsenIsToldPlayMetadataPlayheadAndEnd() {
        play(new VideoPlayerBuilder(host).setNielsenAppInfo(new NielsenAppInfo("app-id", "8.6.4", "duo", "client-1", false)),
                "duo-video-1");
        waitFor(() -> last(5) != null);
        // AppSdk keeps each created instance and the calls it was told as strings; the newest
        // instance must have the app id, and its calls begin with play, then metadata naming the
        // asset and its 4 s length, then a playhead position, and finish with end.
        AppSdk sdk = AppSdk.created.get(AppSdk.created.size() - 1);
        assertEquals("app-id", sdk.config.optString("appid"));
        assertEquals("play {\"channelname\":\"svtapp\"}", sdk.told.get(0));
        assertTrue(sdk.told.get(1), sdk.told.get(1).startsWith("loadMetadata ")
                && sdk.told.get(1).contains("\"assetid\":\"duo-video-1\"") && sdk.told.get(1).contains("\"length\":4"));
        assertTrue(sdk.told.toString(), sdk.told.get(2).startsWith("setPlayheadPosition "));
        assertEquals("end", sdk.told.get(sdk.told.size() - 1));
    }
}
