/*
 * Runs the app's start through its three outcomes, each against a fresh stub server. In the first,
 * the config loads and the main screen opens. In the second, the config is unreachable and Try
 * again recovers. In the third, the config's minimum version is newer and the update button opens
 * the market link.
 */
package se.norsazo.duo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.ui.NavigationBarView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = AppRunner.server();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    /**
     * The launcher intent must resolve to DuoSplashActivity, and every test starts there.
     */
    private static Activity splash() {
        Activity splash = AppRunner.start(AppRunner.launcherIntent()).get();
        assertTrue(splash instanceof DuoSplashActivity);
        return splash;
    }

    @Test
    public void launcherOpensMainScreenWithThreeSwitchableTabs() {
        // the server's minimum is this app's own version: equal is no kill switch
        Activity splash = splash();
        AppRunner.waitUntil(splash::isFinishing);
        Activity main = AppRunner.followNext(splash).get();

        assertTrue(main instanceof DuoMainActivity);
        // The index URL comes from the config the stub server returned, so it points back at that
        // server.
        assertEquals(server.url("/web/index"), DuoApp.getUrls().getIndex());
        NavigationBarView bar = main.findViewById(R.id.main_bottom_navigation);
        assertEquals(3, bar.getMenu().size());
        assertEquals(R.id.bottom_navigation_home, bar.getSelectedItemId());
        // Home is checked last so the loop ends where it started. Each switch must take effect at
        // once, with no idling between them.
        for (int id : new int[]{R.id.bottom_navigation_profile, R.id.bottom_navigation_settings, R.id.bottom_navigation_home}) {
            bar.setSelectedItemId(id);
            assertEquals(id, bar.getSelectedItemId());
        }
    }

    @Test
    public void unreachableConfigShowsErrorAndTryAgainRecovers() throws IOException {
        // Takes the port from the server's root URL, so a URL ending in :54321/ yields 54321. The
        // same port is reopened later because the stored config URL still names it.
        int port = Integer.parseInt(server.url("/").replaceAll(".*:(\\d+)/$", "$1"));
        server.close();
        Activity splash = splash();
        AppRunner.waitUntil(() -> splash.findViewById(R.id.splash_screen_error_try_again) != null);
        TextView title = splash.findViewById(R.id.splash_screen_error_title);
        assertEquals(splash.getString(R.string.splash_screen_failed_to_start_title), title.getText().toString());

        // Reassigning the field lets @After close the new server.
        server = new StubServer().start(port);
        splash.findViewById(R.id.splash_screen_error_try_again).performClick();
        AppRunner.waitUntil(splash::isFinishing);
        assertTrue(AppRunner.followNext(splash).get() instanceof DuoMainActivity);
    }

    @Test
    public void newerMinimumVersionShowsUpdateScreen() {
        // Set before the splash starts, so the first config fetch carries it. The test expects
        // 8.6.5 to be above the app's own version.
        server.minimumVersion = "8.6.5";
        Activity splash = splash();
        AppRunner.waitUntil(() -> splash.findViewById(R.id.app_update_screen_root) != null);
        View update = splash.findViewById(R.id.dlg_app_update_button);
        assertNotNull(update);
        update.performClick();
        assertEquals("market://details?id=se.norsazo.duo",
                shadowOf(splash).getNextStartedActivity().getData().toString());
    }
}
