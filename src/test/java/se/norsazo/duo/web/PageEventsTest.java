/*
 * Tests the exact scripts the app loads into its web pages for lifecycle, tab, avatar and content
 * events, and checks that sub-app-only commands answer with a result or a typed error. event()
 * builds the expected script, and tests compare it with WebScreens.lastScript or nextScript. Each
 * test gets a fresh stub server and main activity, and tabs are switched through the bottom
 * navigation bar. Sub-app cases launch through NavigationTest's helpers.
 */
package se.norsazo.duo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import android.media.MediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.helpers.SharedUserPrefs;
import se.norsazo.duo.helpers.sound.SoundManager;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.ui.DuoLogUI;
import se.norsazo.duo.ui.NavigationBarView;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.duocom.SubAppDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;
import se.norsazo.duo.web.fragments.ProfileWebViewFragment;
import se.norsazo.duo.web.fragments.SubAppWebViewFragment;

/** The events the app sends a loaded page through window.svtDuoBridge. */
@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {
    private StubServer server;
    private DuoMainActivity main;
    private NavigationBarView bar;

    @Before
    public void start() throws IOException {
        server = AppRunner.server();
        main = WebScreens.startMain();
        bar = main.findViewById(R.id.main_bottom_navigation);
    }

    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    /**
     * Example: event("view:blur", "{}") gives javascript: if (window.svtDuoBridge) {
     * window.svtDuoBridge("view:blur", {}); }. The guard keeps pages without that function from
     * raising an error. The data is inserted as raw script, so it must be a valid literal.
     */
    private static String event(String name, String data) {
        return "javascript: if (window.svtDuoBridge) { window.svtDuoBridge(\"" + name + "\", " + data + "); }";
    }

    @Test
    public void profileHearsFocusBlurForegroundBackgroundAndBack() {
        // Leaving the profile tab sends it view:blur, and coming back sends view:focus.
        bar.setSelectedItemId(R.id.bottom_navigation_profile);
        WebScreens.idle();
        ProfileWebViewFragment profile = WebScreens.screen(main, ProfileWebViewFragment.class);
        WebScreens.loaded(profile);

        bar.setSelectedItemId(R.id.bottom_navigation_home);
        assertEquals(event("view:blur", "{}"), WebScreens.lastScript(profile));
        bar.setSelectedItemId(R.id.bottom_navigation_profile);
        assertEquals(event("view:focus", "{}"), WebScreens.lastScript(profile));

        // On a tab page, back is handed to the page as an event and does not finish the activity.
        main.onBackPressed();
        assertEquals(event("android:back-pressed", "{}"), WebScreens.lastScript(profile));
        assertFalse(main.isFinishing());

        // Pausing and stopping the activity sends duo:background; starting and resuming it sends
        // duo:foreground.
        WebScreens.mainController.pause().stop();
        assertEquals(event("duo:background", "{}"), WebScreens.lastScript(profile));
        WebScreens.mainController.start().resume();
        assertEquals(event("duo:foreground", "{}"), WebScreens.lastScript(profile));
    }

    @Test
    public void avatarIsStoredAnnouncedAndReadBack() {
        bar.setSelectedItemId(R.id.bottom_navigation_profile);
        WebScreens.idle();
        ProfileWebViewFragment profile = WebScreens.screen(main, ProfileWebViewFragment.class);
        WebScreens.loaded(profile);
        NonOverlayDuoComBridge bridge = WebScreens.bridge(profile);

        // Storing first announces avatar:change and then answers "st".
        bridge.storeLocallyGeneratedAvatar("{\"duoComCallbackReference\":\"st\",\"image\":\"iVBOR\"}");
        assertEquals(event("avatar:change", "{}"), WebScreens.nextScript(profile));
        assertTrue(WebScreens.lastScript(profile).contains("(\"st\", {\"data\":{}})"));

        // Reading back returns exactly the image string that was stored.
        bridge.getLocallyGeneratedAvatar("{\"duoComCallbackReference\":\"gt\"}");
        assertTrue(WebScreens.lastScript(profile).contains("(\"gt\", {\"data\":{\"image\":\"iVBOR\"}})"));
        // A store request without an image is refused with INVALID_OPTIONS.
        bridge.storeLocallyGeneratedAvatar("{\"duoComCallbackReference\":\"bad\"}");
        assertTrue(WebScreens.lastScript(profile).contains("\"bad\", {\"error\":{\"type\":\"INVALID_OPTIONS\""));
    }

    @Test
    public void presentedNotificationShowsAsACardThatGoesAway() {
        bar.setSelectedItemId(R.id.bottom_navigation_profile);
        WebScreens.idle();
        ProfileWebViewFragment profile = WebScreens.screen(main, ProfileWebViewFragment.class);
        NonOverlayDuoComBridge bridge = WebScreens.bridge(profile);
        ViewGroup coordinator = main.findViewById(R.id.duoMainCoordinatorLayout);
        // The child count is taken first, so the test can see exactly one card added and then wait
        // until it is removed on its own.
        int before = coordinator.getChildCount();

        bridge.presentNotification("{\"duoComCallbackReference\":\"n\",\"title\":\"Hej\",\"message\":\"Ny fråga!\"}");
        WebScreens.idle();
        assertEquals(before + 1, coordinator.getChildCount());
        TextView message = WebScreens.find(coordinator.getChildAt(before), TextView.class);
        assertTrue(message != null);
        AppRunner.waitUntil(() -> coordinator.getChildCount() == before);

        // A notification without a message is refused with INVALID_OPTIONS.
        bridge.presentNotification("{\"duoComCallbackReference\":\"m\",\"title\":\"Utan text\"}");
        assertTrue(WebScreens.lastScript(profile).contains("\"m\", {\"error\":{\"type\":\"INVALID_OPTIONS\""));
    }

    @Test
    public void subAppOnlyCommandsAnswerWithTheirResultOrError() {
        SubAppWebViewFragment quiz = NavigationTest.launchQuiz(main, server);
        SubAppDuoComBridge bridge = WebScreens.bridge(quiz);

        // Stopping audio sync when none is running gives NOT_RUNNING.
        bridge.stopAudioSync("{\"duoComCallbackReference\":\"as\"}");
        assertTrue(WebScreens.lastScript(quiz).contains("\"as\", {\"error\":{\"type\":\"NOT_RUNNING\""));

        // The payment command needs an amount; with one, the test environment has no payment app
        // to hand it to, so it gets the not-installed error.
        bridge.initiateSwishPayment("{\"duoComCallbackReference\":\"sw\",\"projectId\":\"p1\",\"message\":\"Tack\"}");
        assertTrue(WebScreens.lastScript(quiz).contains("\"sw\", {\"error\":{\"type\":\"INVALID_OPTIONS\""));
        bridge.initiateSwishPayment("{\"duoComCallbackReference\":\"sw2\",\"projectId\":\"p1\",\"amount\":10,\"message\":\"Tack\"}");
        assertTrue(WebScreens.lastScript(quiz).contains("\"sw2\", {\"error\":{\"type\":\"SWISH_APP_NOT_INSTALLED\""));

        // A message with only a state is refused with INVALID_OPTIONS.
        bridge.processDuoComMessage("{\"duoComCallbackReference\":\"pm\",\"state\":\"open\"}");
        assertTrue(WebScreens.lastScript(quiz).contains("\"pm\", {\"error\":{\"type\":\"INVALID_OPTIONS\""));
    }

    @Test
    public void logLinesShowOnScreenInSubAppDebugMode() {
        // The debug flag is a shared preference, so it is set before the launch and turned off
        // again at the end so other tests do not see it.
        SharedUserPrefs.Companion.getInstance().setSubAppDebugMode(true);
        SubAppWebViewFragment quiz = NavigationTest.launchQuiz(main, server);
        SubAppDuoComBridge bridge = WebScreens.bridge(quiz);
        bridge.log("{\"message\":\"fråga 3\"}");
        WebScreens.idle();
        DuoLogUI logger = WebScreens.find(quiz.requireView(), DuoLogUI.class);
        assertTrue(logger != null);
        // The log view keeps its lines in the first child of a ScrollView; each line is "DuoCom: "
        // followed by the raw JSON.
        TextView lines = (TextView) WebScreens.find(logger, ScrollView.class).getChildAt(0);
        assertTrue(lines.getText().toString().contains("DuoCom: {\"message\":\"fråga 3\"}"));
        SharedUserPrefs.Companion.getInstance().setSubAppDebugMode(false);
    }

    @Test
    public void subAppPageGetsTheEventsItSendsAndItsCustomEvents() {
        SubAppWebViewFragment quiz = NavigationTest.launchReadyQuiz(main, server);
        SubAppDuoComBridge bridge = WebScreens.bridge(quiz);

        // Each sent event is echoed to the page as a svtDuoBridge call before "e" is answered.
        bridge.sendEvents("{\"duoComCallbackReference\":\"e\",\"events\":[{\"name\":\"round:start\",\"data\":{\"n\":3}}]}");
        assertEquals(event("round:start", "{\"n\":3}"), WebScreens.nextScript(quiz));
        assertTrue(WebScreens.lastScript(quiz).contains("(\"e\", {\"data\":{}})"));

        // onAppEvent forwards an app event to the page unchanged, and the fragment stays attached.
        quiz.onAppEvent("video:play", "{\"position\":12}");
        assertEquals(event("video:play", "{\"position\":12}"), WebScreens.lastScript(quiz));
        assertTrue(quiz.isAdded());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void subAppSoundsDownloadAsItLoadsAndItsPageListsAndPlaysThem() throws Exception {
        NonOverlayDuoComBridge home = WebScreens.bridge(WebScreens.screen(main, HomeWebViewFragment.class));
        // The sounds map gives the id "buzz" a file named click.mp3 on the stub server; the
        // download starts with the launch, so the test waits for SoundManager to finish.
        home.launchSubApp("{\"duoComCallbackReference\":\"l\",\"subAppData\":"
                + NavigationTest.subApp(server, ",\"sounds\":{\"buzz\":\"" + server.url("/sound/click.mp3") + "\"}") + "}");
        WebScreens.idle();
        SubAppWebViewFragment quiz = WebScreens.screen(main, SubAppWebViewFragment.class);
        AppRunner.waitUntil(SoundManager.getInstance()::hasFinishedLoading);
        SubAppDuoComBridge bridge = WebScreens.bridge(quiz);

        bridge.listSounds("{\"duoComCallbackReference\":\"ls\"}");
        String list = WebScreens.lastScript(quiz);
        // The list names each sound by both its id and its file name.
        assertTrue(list, list.contains("\"ls\"") && list.contains("\"buzz\"") && list.contains("\"click\""));

        // Every media source gets a 200 ms duration and no preparation delay, so a player can
        // prepare and start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        bridge.playSound("{\"id\":\"buzz\"}");
        // SoundManager has no accessor for its players, so reflection reads mActiveMediaPlayers;
        // the most recently added player must be playing.
        Field players = SoundManager.class.getDeclaredField("mActiveMediaPlayers");
        players.setAccessible(true);
        List<MediaPlayer> active = (List<MediaPlayer>) players.get(SoundManager.getInstance());
        assertTrue(active.get(active.size() - 1).isPlaying());
    }
}
