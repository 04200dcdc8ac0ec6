/*
 * Drives the video player of a sub-app quiz page through its bridge the way the page's scripts
 * would, and checks the answers and player events the app sends back into the page as scripts.
 * Each test launches the app against the StubServer, opens a quiz, then calls bridge methods and
 * waits with await for the matching script recorded by PageScripts. Because await drops every
 * script up to the one it finds, a run of awaits also proves the order in which the page heard
 * things. Device turns, on-screen buttons and background audio are driven through Robolectric
 * controllers and shadows.
 */
package se.norsazo.duo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.helpers.SysHelper;
import se.norsazo.duo.stubs.VideoStub;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.NavigationTest;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.SubAppDuoComBridge;
import se.norsazo.duo.web.fragments.SubAppWebViewFragment;

/** The media commands of a sub-app page launched from Home, answered in the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class SubAppMediaTest {
    private StubServer server;
    private DuoMainActivity main;
    private SubAppWebViewFragment quiz;
    private SubAppDuoComBridge bridge;
    private final List<String> scripts = new ArrayList<>();

    @Before
    public void launch() throws IOException {
        // The server must be up before the main screen starts, since the quiz is launched against
        // it; the quiz's bridge is what every test calls into.
        server = AppRunner.server();
        main = WebScreens.startMain();
        quiz = NavigationTest.launchReadyQuiz(main, server);
        bridge = WebScreens.bridge(quiz);
        // Cleared only after the launch, so scripts the page got while opening cannot satisfy a
        // test's first await.
        PageScripts.ALL.clear();
    }

    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    /** Runs the app until the page was given a script that passes (the scripts before it are dropped). */
    private String await(Predicate<String> wanted) {
        // The 20 s limit is wall-clock time; each round advances the main looper by 20 ms of
        // simulated time and then sleeps 5 ms of real time so work on other threads can post its
        // results.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Scans oldest first and takes the first match; scripts added meanwhile are appended,
            // so index i stays valid. Clearing 0..i drops the match and everything before it, e.g.
            // with [a, b, c] and b wanted only c is left, so a later await for the same text needs
            // a new script.
            for (int i = 0; i < PageScripts.ALL.size(); i++) {
                if (wanted.test(PageScripts.ALL.get(i))) {
                    String found = PageScripts.ALL.get(i);
                    PageScripts.ALL.subList(0, i + 1).clear();
                    return found;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // On timeout the message lists everything the page got since the last match.
        throw new AssertionError("the page never got it; it got " + PageScripts.ALL);
    }

    /**
     * A script passes only if it contains every part, in any order; a null script fails any
     * non-empty list, and with no parts every script passes.
     */
    private static Predicate<String> has(String... parts) {
        return script -> {
            for (String part : parts) {
                if (script == null || !script.contains(part)) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * Opens the player without autostart and waits for its init answer and did-open event, then
     * loads the same video and waits for the ready state, leaving tests with a loaded player that
     * is not yet playing.
     */
    private void initAndLoad() {
        bridge.initMediaPlayer("{\"duoComCallbackReference\":\"init\",\"id\":\"duo-video-1\",\"autostart\":false}");
        await(has("\"init\", {\"data\":{}}"));
        await(has("media-player:did-open"));
        bridge.loadMedia("{\"duoComCallbackReference\":\"load\",\"id\":\"duo-video-1\",\"autostart\":false}");
        await(has("media-playback-state:ready"));
    }

    @Test
    public void initMediaPlayerOpensThePlayerAndASecondInitIsRefused() {
        // The three awaits must succeed in this order: the init event, then the answer under
        // reference init, then did-open. The second init on an open player is answered under its
        // own reference with the MEDIA_PLAYER_ALREADY_INITIATED error.
        bridge.initMediaPlayer("{\"duoComCallbackReference\":\"init\",\"id\":\"duo-video-1\",\"autostart\":false}");
        await(has("media-player:init"));
        await(has("\"init\", {\"data\":{}}"));
        await(has("media-player:did-open"));
        bridge.initMediaPlayer("{\"duoComCallbackReference\":\"again\",\"id\":\"duo-video-1\"}");
        await(has("\"again\"", "MEDIA_PLAYER_ALREADY_INITIATED"));
    }

    @Test
    public void loadMediaThenPlayMediaPlaysTheServersVideoWithItsSubtitles() throws ReflectiveOperationException {
        initAndLoad();
        bridge.playMedia("{\"duoComCallbackReference\":\"play\"}");
        await(has("\"play\", {\"data\":{}}"));
        await(has("media-playback-state:play"));

        // Polls the position until it reaches 2500 ms, failing after 100 rounds; each round idles
        // the app, asks for the timestamp under reference t and parses it from the answer, e.g. an
        // answer holding "timestamp":2513 ends the loop.
        long timestamp = 0;
        for (int i = 0; timestamp < 2500; i++) {
            assertTrue("the video stays at " + timestamp, i < 100);
            WebScreens.idle();
            bridge.getVideoTimestamp("{\"duoComCallbackReference\":\"t\"}");
            timestamp = number(await(has("\"t\"")), "timestamp");
        }
        // The shown cues are read from SubtitleView's private cues field by reflection, so if that
        // field is renamed getDeclaredField throws; at 2500 ms exactly one cue must be on screen.
        Field cues = SubtitleView.class.getDeclaredField("cues");
        cues.setAccessible(true);
        List<?> shown = (List<?>) cues.get(view(se.norsazo.player.R.id.svp_player_subtitles));
        assertEquals("the second of duo-video-1's cues runs 2-4 s", 1, shown.size());
        assertEquals("Nu börjar vi", ((Cue) shown.get(0)).text.toString());
    }

    @Test
    public void pauseMediaPausesIt() {
        initAndLoad();
        // Called without a callback reference, so only the state event is awaited.
        bridge.playMedia("{}");
        await(has("media-playback-state:play"));
        bridge.pauseMedia("{\"duoComCallbackReference\":\"pause\"}");
        await(has("media-playback-state:pause"));
    }

    @Test
    public void seekToPositionInMediaMovesItAndTheStateTellsWhere() {
        initAndLoad();
        bridge.seekToPositionInMedia("{\"duoComCallbackReference\":\"seek\",\"timestamp\":2000}");
        await(has("\"seek\", {\"data\":{}}"));
        // the answer comes as the player is told; the state tells the new place once the player reports it
        String state = "";
        // Bounded at 100 rounds; each asks for the whole player state under reference state and
        // keeps the answer, which must come to hold "timestamp":2000 before its other fields are
        // checked.
        for (int i = 0; !state.contains("\"timestamp\":2000"); i++) {
            assertTrue("the state stays at " + state, i < 100);
            WebScreens.idle();
            bridge.getMediaPlayerState("{\"duoComCallbackReference\":\"state\"}");
            state = await(has("\"state\""));
        }
        assertTrue(has("\"initialized\":true", "\"id\":\"duo-video-1\"").test(state));
    }

    @Test
    public void destroyMediaPlayerClosesIt() {
        initAndLoad();
        bridge.destroyMediaPlayer("{\"duoComCallbackReference\":\"destroy\"}");
        await(has("media-player:destroy"));
        // After destroy the state still answers, now with initialized false.
        bridge.getMediaPlayerState("{\"duoComCallbackReference\":\"state\"}");
        await(has("\"state\"", "\"initialized\":false"));
    }

    /**
     * The return type is inferred at the call site, so asking for the wrong view type fails with a
     * ClassCastException there.
     */
    private <T extends View> T view(int id) {
        return quiz.requireView().findViewById(id);
    }

    /**
     * Reads the height the app set in the wrapper's layout params, not a measured height.
     */
    private int canvasHeight() {
        return view(R.id.videocanvaswrapper).getLayoutParams().height;
    }

    /** The user turns the device ("land" or "port"). */
    private static void turn(String orientation) {
        // The leading + adds the qualifier to the current ones instead of replacing them; the main
        // activity's controller then delivers the configuration change and the looper runs what it
        // posted.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        WebScreens.mainController.configurationChange();
        WebScreens.idle();
    }

    private static long number(String script, String key) {
        // Takes the first "key":digits in the script; only non-negative whole numbers match, so
        // "timestamp":4012 gives 4012, and a missing key fails with the whole script as the
        // message.
        Matcher found = Pattern.compile("\"" + key + "\":(\\d+)").matcher(script);
        assertTrue(script, found.find());
        return Long.parseLong(found.group(1));
    }

    @Test
    public void muteAndUnmuteMediaPlayerTellThePageAndTheState() {
        // muteMediaPlayer takes no options, so the page learns of it only through the mute event;
        // the state is then read under fresh references m1 and m2 so each answer is matched to its
        // own request.
        initAndLoad();
        bridge.muteMediaPlayer();
        await(has("media-player:mute"));
        bridge.getMediaPlayerState("{\"duoComCallbackReference\":\"m1\"}");
        await(has("\"m1\"", "\"muted\":true"));
        bridge.unmuteMediaPlayer();
        await(has("media-player:unmute"));
        bridge.getMediaPlayerState("{\"duoComCallbackReference\":\"m2\"}");
        await(has("\"m2\"", "\"muted\":false"));
    }

    @Test
    public void fullscreenAndInlineTurnTheScreenAndTheTurnResizesThePlayer() {
        initAndLoad();
        // Asking for fullscreen only requests landscape; the fullscreen event and the
        // screen-height canvas come after the device actually turns, which turn simulates.
        bridge.switchMediaPlayerToFullscreen("{\"duoComCallbackReference\":\"full\"}");
        await(has("\"full\", {\"data\":{}}"));
        WebScreens.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        turn("land");
        await(has("media-player:fullscreen"));
        assertEquals(SysHelper.getScreenHeight(), canvasHeight());

        bridge.switchMediaPlayerToInline("{\"duoComCallbackReference\":\"inline\"}");
        await(has("\"inline\", {\"data\":{}}"));
        WebScreens.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        turn("port");
        await(has("media-player:inline"));
        // Inline height is the screen width times 0.5625, rounded, e.g. a 1080 px wide screen
        // gives 607.5, so 608.
        assertEquals(Math.round(SysHelper.getScreenWidth() * 0.5625f), canvasHeight());
        // Advancing 8 s of simulated time lets the app hand the orientation back to the sensor
        // after the forced portrait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("the sensor turns it again", ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
    }

    @Test
    public void hideMediaPlayerClosesTheWindowATurnLeavesItClosedAndShowOpensIt() {
        initAndLoad();
        // With animated false the close happens at once, and the did-close event says it was not
        // triggered by the user.
        bridge.hideMediaPlayer("{\"duoComCallbackReference\":\"hide\",\"animated\":false}");
        await(has("media-player:did-close", "\"triggeredByUser\":false"));
        bridge.getMediaPlayerState("{\"duoComCallbackReference\":\"h\"}");
        await(has("\"h\"", "\"hidden\":true"));
        turn("land");
        // A hidden player stays at zero height through a turn to landscape, and the whole list
        // since the last match must hold no fullscreen event.
        assertEquals(0, canvasHeight());
        assertTrue(PageScripts.ALL.toString(), PageScripts.ALL.stream().noneMatch(has("media-player:fullscreen")));

        bridge.showMediaPlayer("{\"duoComCallbackReference\":\"show\",\"animated\":false}");
        await(has("media-player:did-open"));
        // Show is called while the device is still in landscape, so the reopened player fills the
        // screen height.
        assertEquals(SysHelper.getScreenHeight(), canvasHeight());
        // hideVideoPlayer, unlike hideMediaPlayer, ends with the player destroyed.
        bridge.hideVideoPlayer("{\"duoComCallbackReference\":\"close\",\"animated\":false}");
        await(has("media-player:destroy"));
    }

    @Test
    public void stopMediaStopsThePlayback() {
        initAndLoad();
        bridge.playMedia("{}");
        await(has("media-playback-state:play"));
        bridge.stopMedia("{\"duoComCallbackReference\":\"stop\"}");
        await(has("\"stop\", {\"data\":{}}"));
        WebScreens.idle();
        // After stop the video state answers with null, not idle as it does before any init.
        bridge.getVideoState("{\"duoComCallbackReference\":\"s\"}");
        await(has("\"s\"", "\"state\":null"));
    }

    @Test
    public void videoStateTimestampAndDurationAnswerThePage() {
        // Asked before init the state is idle; once loaded but not started, the duration is still
        // null.
        bridge.getVideoState("{\"duoComCallbackReference\":\"s0\"}");
        await(has("\"s0\"", "\"state\":\"idle\""));
        initAndLoad();
        bridge.getVideoState("{\"duoComCallbackReference\":\"s1\"}");
        await(has("\"s1\"", "\"state\":\"ready\""));
        bridge.getVideoDuration("{\"duoComCallbackReference\":\"d1\"}");
        await(has("\"d1\"", "\"duration\":null"));

        bridge.playMedia("{}");
        await(has("media-playback-state:complete"));
        bridge.getVideoState("{\"duoComCallbackReference\":\"s2\"}");
        await(has("\"s2\"", "\"state\":\"complete\""));
        bridge.getVideoDuration("{\"duoComCallbackReference\":\"d2\"}");
        // assertEquals with a delta compares as doubles and allows 100 ms either side of the 4 s
        // video.
        assertEquals(4000, number(await(has("\"d2\"")), "duration"), 100);
        bridge.getVideoTimestamp("{\"duoComCallbackReference\":\"t2\"}");
        assertEquals(4000, number(await(has("\"t2\"")), "timestamp"), 100);

        // Adding a 3-second video to the running server makes duo-video-3 loadable; autostart true
        // plays it to its end with no playMedia call.
        server.video.add(new VideoStub.Video("duo-video-3", "Duo 3", 3));
        bridge.loadMedia("{\"duoComCallbackReference\":\"l3\",\"id\":\"duo-video-3\",\"autostart\":true}");
        await(has("media-playback-state:complete"));
        bridge.getVideoDuration("{\"duoComCallbackReference\":\"d3\"}");
        assertEquals(3000, number(await(has("\"d3\"")), "duration"), 100);
    }

    @Test
    public void theOnScreenButtonsPlayPauseMuteTurnAndClose() {
        initAndLoad();
        // The play/pause control is a CheckBox, so the first click plays and the second pauses.
        CheckBox playPause = view(R.id.video_playpause);
        assertEquals(View.VISIBLE, playPause.getVisibility());
        playPause.performClick();
        await(has("media-playback-state:play"));
        playPause.performClick();
        await(has("media-playback-state:pause"));
        view(R.id.video_toggle_mute).performClick();
        await(has("media-player:mute"));
        // The fullscreen button requests landscape at once, checked without waiting or a turn.
        view(R.id.video_toggle_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // The close button destroys the player, and its did-close reports triggeredByUser true.
        view(R.id.video_close).performClick();
        await(has("media-player:destroy"));
        await(has("media-player:did-close", "\"triggeredByUser\":true"));
    }

    @Test
    public void leavingTheAppKeepsPlayingAsAudioWithTheSubAppsNotification() {
        // No autostart flag is given, yet playback starts, as the play-state await shows; the
        // background title and description are what the notification later shows.
        bridge.initMediaPlayer("{\"duoComCallbackReference\":\"init\",\"id\":\"duo-video-1\",\"playWhenAppIsInBackground\":true,"
                + "\"backgroundTitle\":\"Quiz\",\"backgroundDescription\":\"Avsnitt 1\"}");
        await(has("media-playback-state:play"));
        // Pausing and stopping the activity sends the app to the background, where it asks to
        // start the audio service with the resume action.
        WebScreens.mainController.pause().stop();
        Intent started = VideoPlayerTest.audioServiceStart(main);
        assertEquals("resume", started.getAction());
        // The service is built from that very intent and started, and its foreground notification
        // carries the title and description given at init.
        DuoAudioOnlyNotificationService service = Robolectric.buildService(DuoAudioOnlyNotificationService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Quiz", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Avsnitt 1", notification.extras.getString(Notification.EXTRA_TEXT));
        await(has("media-playback-state:complete"));

        // Coming back to the app stops the audio service.
        WebScreens.mainController.restart().resume();
        assertEquals(DuoAudioOnlyNotificationService.class.getName(),
                shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anUnknownVideoShowsTheErrorWhoseReloadTriesAgain() {
        // duo-video-2 is not on the server yet, so the player reaches the error state and shows
        // the error container.
        bridge.initMediaPlayer("{\"duoComCallbackReference\":\"init\",\"id\":\"duo-video-2\"}");
        await(has("media-playback-state:error"));
        View error = view(R.id.videomanager_error_container);
        assertEquals(View.VISIBLE, error.getVisibility());

        // Once the server knows the video, the reload button retries the same id and playback
        // starts while the error container is hidden.
        server.video.add(new VideoStub.Video("duo-video-2", "Duo 2", 2));
        view(R.id.videmanager_error_btn).performClick();
        await(has("media-playback-state:play"));
        assertEquals(View.GONE, error.getVisibility());
    }
}
