/*
 * Checks that the home page receives a user:change event through its bridge when the user logs in
 * and again when they log out. The awaitEvent helper pumps the main looper itself, one task at a
 * time, watching the last script evaluated in the page for a new call that carries the event name.
 * The stub server is closed and the shared field cleared after each test.
 */
package se.norsazo.duo.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** The web screens hear `user:change` when the user logs in or out (the web area's job, run with the auth helpers). */
@RunWith(RobolectricTestRunner.class)
public class PageUserChangeTest {
    @After
    public void stop() throws java.io.IOException {
        AuthRunner.server.close();
        AuthRunner.server = null;
    }

    /** Runs the main looper one task at a time until the app sends the page the given event anew; returns its data. */
    private static JSONObject awaitEvent(HomeWebViewFragment page, String name) throws Exception {
        // Remembered so that a script already in the page before this call is not taken for the
        // awaited event.
        String before = WebScreens.page(page).getLastEvaluatedJavascript();
        String prefix = "window.svtDuoBridge(\"" + name + "\", ";
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            String script = WebScreens.page(page).getLastEvaluatedJavascript();
            // Compares by identity, so any newly evaluated script string counts as new even if its
            // text equals the earlier one.
            if (script != null && script != before && script.contains(prefix)) {
                // Cuts out the JSON argument between the prefix and the last closing parenthesis.
                return new JSONObject(script.substring(script.indexOf(prefix) + prefix.length(), script.lastIndexOf(')')));
            }
            // When no task is queued the loop sleeps briefly so work posted from other threads can
            // arrive; otherwise it runs one task and checks again.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Thirty seconds without a matching script fails the test.
        throw new AssertionError("no " + name + " event");
    }

    @Test
    public void homePageHearsTheUserLogInAndOut() throws Exception {
        WebScreens.online();
        DuoMainActivity main = AuthRunner.start(null);
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        WebScreens.loaded(home);
        ((NonOverlayDuoComBridge) WebScreens.bridge(home)).viewReady("{}");
        WebScreens.idleLong();
        AuthRunner.addUser("hugo@example.se");

        SVTAuth.getInstance().login((user, state, isAdequate) -> { });
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, "hugo@example.se");
        JSONObject login = awaitEvent(home, "user:change");
        assertTrue(login.toString(), login.toString().contains("hugo@example.se"));

        SVTAuth.getInstance().logout();
        JSONObject logout = awaitEvent(home, "user:change");
        // On logout the event's svtUserDuo is null and the address no longer appears anywhere in
        // the data.
        assertTrue(logout.toString(), logout.isNull("svtUserDuo") && !logout.toString().contains("hugo"));
    }
}
