/*
 * Holds the personal push test for a signed-in user and the static helpers the other push tests
 * share. The helpers start the app with a sign-in user, log in through the auth screen, find a
 * Settings row by heading, and read the stub server's device registrations and open Duo Connect
 * sockets. The test enables personal push through the home page's bridge and swaps the Firebase
 * token. It then logs out and in again to check that the registration follows the session.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.AuthRunner;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.ui.SettingsRowUI;
import se.norsazo.duo.stubs.PlayServicesStandIn;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.BasicDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** Personal push of a signed-in user: Firebase's tokens, the page's switch, login and logout; the helpers of the push tests that need a user. */
@RunWith(RobolectricTestRunner.class)
public class SignedInPushTest {
    static boolean registered(String token) {
        // True when any user's personal devices hold this token; which user holds it is not
        // checked.
        return AuthRunner.server.push.personalDevices.values().stream().anyMatch(devices -> devices.contains(token));
    }

    /** The app from its launcher, with a user of the sign-in service. */
    static DuoMainActivity start() throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        AuthRunner.addUser("dan@example.se");
        return main;
    }

    /** The Settings row with this heading, once shown. */
    static SettingsRowUI row(View view, String heading) {
        // A depth-first search in which a match on the view itself wins. Otherwise the children
        // are searched in order and the first hit is returned. contentEquals lets a String heading
        // match the CharSequence shown. A view that is not a group and does not match gives null,
        // so callers wait for a non-null row.
        if (view instanceof SettingsRowUI && heading.contentEquals(((SettingsRowUI) view).getHeading().getText())) {
            return (SettingsRowUI) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SettingsRowUI found = row(((ViewGroup) view).getChildAt(i), heading);
            if (found != null) return found;
        }
        return null;
    }

    static void login(DuoMainActivity main) {
        // A one-element array lets the lambda set a flag that a captured local could not. It
        // becomes true only when the callback reports a user.
        boolean[] done = new boolean[1];
        // The callback is registered before the login screen is used, so completion is not missed.
        SVTAuth.getInstance().login((user, state, isAdequate) -> done[0] = user != null);
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, "dan@example.se");
        AppRunner.waitUntil(() -> done[0]);
    }

    @Test
    public void theSignedInUsersDeviceIsRegisteredWhileAllowed() throws Exception {
        DuoMainActivity main = start();
        login(main);

        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        BasicDuoComBridge bridge = WebScreens.bridge(home);
        bridge.getStatusForPersonalPushNotifications("{\"duoComCallbackReference\":\"s\"}");
        // The status answer is read from the last script run on the page; personal push starts
        // disabled.
        assertTrue(WebScreens.lastScript(home).contains("\"enabled\":false"));
        bridge.enablePersonalPushNotifications("{\"duoComCallbackReference\":\"e\"}");
        AppRunner.waitUntil(() -> registered(PlayServicesStandIn.token));
        bridge.getStatusForPersonalPushNotifications("{\"duoComCallbackReference\":\"t\"}");
        assertTrue(WebScreens.lastScript(home).contains("\"enabled\":true"));

        // Firebase hands on a new token: both push services are told
        Robolectric.setupService(DuoFirebaseMessagingService.class).onNewToken("fcm-new");
        AppRunner.waitUntil(() -> registered("fcm-new") && !registered(PlayServicesStandIn.token)
                && AuthRunner.server.push.deviceTokens.containsValue("fcm-new"));

        SVTAuth.getInstance().logout();
        // Logout removes the personal registration, and logging in again restores it with the
        // latest token, with no new token event.
        AppRunner.waitUntil(() -> !registered("fcm-new"));
        login(main);
        AppRunner.waitUntil(() -> registered("fcm-new"));
    }

    /** The access token of the user whose Duo Connect socket is open, or null. */
    static String connectedUser() {
        // Sockets are keyed by access token, and the first key with a non-empty set is returned.
        // With several open sockets the answer depends on the map's iteration order.
        return AuthRunner.server.connect.sockets.entrySet().stream().filter(open -> !open.getValue().isEmpty())
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
