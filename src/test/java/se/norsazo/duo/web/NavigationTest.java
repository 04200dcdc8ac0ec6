/*
 * Robolectric tests that drive the main activity through its web screens' bridge objects and
 * through launch intents. After each step they check which fragment shows, which URL its page
 * loaded and which script the app sent back. Each test gets a fresh stub server and closes
 * WebScreens and the server afterwards. The static helpers subApp, launchQuiz and launchReadyQuiz
 * are also used by the other tests in this package to launch the same sub-app in the same way. A
 * launch always goes through home's bridge, then an idle, then a lookup of the sub-app fragment.
 */
package se.norsazo.duo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.enums.MenuState;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.duocom.SubAppDuoComBridge;
import se.norsazo.duo.web.fragments.ExternalContentWebViewFragment;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;
import se.norsazo.duo.web.fragments.ProfileWebViewFragment;
import se.norsazo.duo.web.fragments.SubAppWebViewFragment;

/** Sub-apps, external pages and links: what the main screen shows when a page or a link asks. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Format with two %s slots: the first takes the page URL and the second takes extra JSON
     * members placed just before the closing brace, so any extra text must begin with a comma. The
     * colours are six-digit hex; replacing one with a word makes a launch fail with
     * INVALID_OPTIONS.
     */
    static final String SUB_APP = "{\"id\":\"quiz\",\"url\":\"%s\",\"name\":\"Quiz\",\"primaryColor\":\"#102030\","
            + "\"secondaryColor\":\"#203040\",\"primaryTextColor\":\"#FFFFFF\",\"secondaryTextColor\":\"#FFFFFF\","
            + "\"analytics\":{\"id\":\"quiz-a\"},\"handlesUI\":true%s}";

    /**
     * Created anew in start for every test and closed in stop.
     */
    private StubServer server;

    @Before
    public void start() throws IOException {
        server = AppRunner.server();
    }

    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    /**
     * Example: subApp(server, "") gives the base quiz descriptor with url server.url("/web/quiz");
     * subApp(server, ",\"shouldRunFullscreen\":true") gives the same descriptor with that flag
     * added after handlesUI.
     */
    public static String subApp(StubServer server, String extra) {
        return String.format(SUB_APP, server.url("/web/quiz"), extra);
    }

    /**
     * Uses callback reference "l" and payload {"round":2}, then idles so the fragment transaction
     * commits. Returns null if the launch was refused, so callers assert the result.
     */
    public static SubAppWebViewFragment launchQuiz(DuoMainActivity main, StubServer server) {
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        NonOverlayDuoComBridge bridge = WebScreens.bridge(home);
        bridge.launchSubApp("{\"duoComCallbackReference\":\"l\",\"payload\":{\"round\":2},\"subAppData\":" + subApp(server, "") + "}");
        WebScreens.idle();
        return WebScreens.screen(main, SubAppWebViewFragment.class);
    }

    /** Launches the quiz and lets its page load and tell the app it is ready, as a sub-app page does. */
    public static SubAppWebViewFragment launchReadyQuiz(DuoMainActivity main, StubServer server) {
        SubAppWebViewFragment quiz = launchQuiz(main, server);
        WebScreens.loaded(quiz);
        WebScreens.<SubAppDuoComBridge>bridge(quiz).viewReady("{}");
        // The long idle gives work posted after viewReady time to run, so tests that check
        // back-event handling see a sub-app that is fully ready.
        WebScreens.idleLong();
        return quiz;
    }

    @Test
    public void launchSubAppOpensTheSubAppOverHomeAndCloseViewLeavesIt() throws Exception {
        DuoMainActivity main = WebScreens.startMain();
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        SubAppWebViewFragment quiz = launchQuiz(main, server);

        // Home's page gets an empty-data answer to "l" as soon as the launch is accepted, before
        // the sub-app page has loaded.
        assertTrue(WebScreens.lastScript(home).contains("(\"l\", {\"data\":{}})"));
        assertNotNull(quiz);
        assertTrue(main.isSubAppActive());
        assertTrue(home.isHidden());
        assertEquals("quiz", quiz.requireArguments().getString("id"));
        // A sub-app launched from home is flagged as the root sub-app.
        assertTrue(quiz.requireArguments().getBoolean("isRootSubApp"));
        assertEquals("{\"round\":2}", quiz.requireArguments().getString("payload"));
        // The bottom navigation is hidden for as long as a sub-app is active, and it shows again
        // after closeView.
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_navigation).getVisibility());
        assertEquals(server.url("/web/quiz"), WebScreens.page(quiz).getLastLoadedUrl());

        // The init script is sent only once the page counts as loaded; it carries the sub-app id
        // and the launch payload.
        WebScreens.loaded(quiz);
        String init = WebScreens.lastScript(quiz);
        assertTrue(init, init.contains("\"subApp\":\"quiz\"") && init.contains("\"round\":2"));

        SubAppDuoComBridge quizBridge = WebScreens.bridge(quiz);
        // closeView from the sub-app's own bridge removes it and brings home back into view.
        quizBridge.closeView("{}");
        WebScreens.idle();
        assertFalse(main.isSubAppActive());
        assertFalse(home.isHidden());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_navigation).getVisibility());
    }

    @Test
    public void legacyLaunchSubappAndBadInputAnswerThePage() {
        DuoMainActivity main = WebScreens.startMain();
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        NonOverlayDuoComBridge bridge = WebScreens.bridge(home);

        // A descriptor without its required fields is refused with INVALID_OPTIONS, and so is a
        // colour that is not hex; neither launches anything.
        bridge.launchSubApp("{\"duoComCallbackReference\":\"bad\",\"subAppData\":{\"id\":\"quiz\"}}");
        assertTrue(WebScreens.lastScript(home).contains("\"bad\", {\"error\":{\"type\":\"INVALID_OPTIONS\""));
        bridge.launchSubApp("{\"duoComCallbackReference\":\"color\",\"subAppData\":" + subApp(server, "").replace("#102030", "red") + "}");
        assertTrue(WebScreens.lastScript(home).contains("\"color\", {\"error\":{\"type\":\"INVALID_OPTIONS\""));
        assertFalse(main.isSubAppActive());

        // The older launchSubapp takes the descriptor itself, with the callback reference as one
        // of its own members instead of wrapping it under subAppData.
        bridge.launchSubapp(subApp(server, ",\"duoComCallbackReference\":\"old\""));
        WebScreens.idle();
        assertTrue(main.isSubAppActive());
        assertTrue(WebScreens.lastScript(home).contains("(\"old\", {\"data\":{}})"));
    }

    @Test
    public void navigateToUrlOpensTheExternalPageAndBackWalksItsHistoryThenLeaves() {
        DuoMainActivity main = WebScreens.startMain();
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        NonOverlayDuoComBridge bridge = WebScreens.bridge(home);
        bridge.navigateToUrl("{\"url\":\"https://example.org/a\",\"title\":\"Exempel\"}");
        WebScreens.idle();

        ExternalContentWebViewFragment page = WebScreens.screen(main, ExternalContentWebViewFragment.class);
        assertNotNull(page);
        assertEquals("https://example.org/a", WebScreens.page(page).getLastLoadedUrl());
        // External pages get no "Android" JavaScript interface, so they cannot call the bridge.
        assertNull(WebScreens.page(page).getJavascriptInterface("Android"));

        // Back first walks the page's own history (one goBack while canGoBack is true). Only when
        // there is no history does back remove the external screen and show home again.
        WebScreens.page(page).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, WebScreens.page(page).getGoBackInvocations());
        WebScreens.page(page).setCanGoBack(false);
        main.onBackPressed();
        WebScreens.idle();
        assertNull(WebScreens.screen(main, ExternalContentWebViewFragment.class));
        assertFalse(home.isHidden());
    }

    @Test
    public void deepLinkOpensItsTabAtItsRoute() {
        // The link's route after the first path segment, profil/konto, becomes the hash route on
        // the profile tab's URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.norsazo.se/duo/profil/konto"))
                .setPackage("se.norsazo.duo").setClassName("se.norsazo.duo", "se.norsazo.duo.DuoSplashActivity");
        DuoMainActivity main = WebScreens.startMain(link);

        ProfileWebViewFragment profile = WebScreens.screen(main, ProfileWebViewFragment.class);
        assertNotNull(profile);
        assertFalse(profile.isHidden());
        assertEquals(DuoApp.getUrls().getProfile() + "#profil/konto", WebScreens.page(profile).getLastLoadedUrl());
    }

    @Test
    public void pushLinkOpensHomeAtTheRouteAndHandsThePageItsEvents() {
        // The push action opens home with the link's path as its hash route. The events extra is
        // held back until the page reports viewReady and is then sent through window.svtDuoBridge.
        Intent push = AppRunner.launcherIntent().setAction("DUO_ACTION_OPEN_DUOLINK")
                .putExtra("link", "svtduo://app/quiz")
                .putExtra("events", "{\"events\":[{\"name\":\"push:open\",\"data\":{\"id\":1}}]}");
        DuoMainActivity main = WebScreens.startMain(push);
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        assertEquals(DuoApp.getUrls().getIndex() + "#app/quiz", WebScreens.page(home).getLastLoadedUrl());

        WebScreens.loaded(home);
        NonOverlayDuoComBridge bridge = WebScreens.bridge(home);
        bridge.viewReady("{}");
        WebScreens.idleLong();
        assertTrue(WebScreens.lastScript(home).contains("window.svtDuoBridge(\"push:open\", {\"id\":1})"));
    }

    @Test
    public void fullscreenSubAppRunsImmersiveUntilItIsClosed() {
        DuoMainActivity main = WebScreens.startMain();
        NonOverlayDuoComBridge bridge = WebScreens.bridge(WebScreens.screen(main, HomeWebViewFragment.class));
        bridge.launchSubApp("{\"duoComCallbackReference\":\"f\",\"subAppData\":" + subApp(server, ",\"shouldRunFullscreen\":true") + "}");
        WebScreens.idle();
        assertTrue(main.isSubAppActive());
        // Masking with the three flags ignores every other visibility bit; all three must be set
        // while the sub-app runs fullscreen and all cleared after it closes.
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, main.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        // The menu state stays SUB_APP_START during the fullscreen run and returns to
        // DUO_HOME_SCREEN on close.
        assertEquals(MenuState.SUB_APP_START, main.getMenuState());

        ((SubAppDuoComBridge) WebScreens.bridge(WebScreens.screen(main, SubAppWebViewFragment.class))).closeView("{}");
        WebScreens.idle();
        assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertEquals(MenuState.DUO_HOME_SCREEN, main.getMenuState());
    }
}
