/*
 * Drives the home page's bridge the way the web page would, calling getUser and login with JSON
 * requests and reading the app's replies from the last script the app evaluated in the page's web
 * view. The answer helper waits for a callback that carries the request's reference and parses its
 * JSON argument, so each request needs its own reference. bridge must run before answer because it
 * sets the shared home field that answer reads. One test goes from signed out to signed in to
 * outdated terms, and the other expires access tokens between calls and starts the app again.
 */
package se.norsazo.duo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.DuoSplashActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** The page's getUser: signed out, signed in with the page's requirements, terms too old (the app must restart), an expired access token (also for login). */
@RunWith(RobolectricTestRunner.class)
public class PageGetUserTest {
    /**
     * Set by bridge and read by answer, and null until bridge has run, so answer must never be
     * called first.
     */
    private HomeWebViewFragment home;

    /** The page's callback with this reference (waits for it), without its script around it. */
    private JSONObject answer(String reference) throws Exception {
        // The reply is a call to the page's callback handler with the quoted reference as its
        // first argument, so matching on this prefix tells replies to different requests apart.
        String call = "window.svtDuoCallbackHandler(\"" + reference + "\", ";
        AppRunner.waitUntil(() -> String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains(call));
        String script = WebScreens.page(home).getLastEvaluatedJavascript();
        // Takes the text between the prefix and the last ");}" that closes the call; for a script
        // ending in "out", {"user":null});} this yields {"user":null}.
        return new JSONObject(script.substring(script.indexOf(call) + call.length(), script.lastIndexOf(");}")));
    }

    /** The bridge of the main screen's home page, whose answers {@link #answer} reads. */
    private NonOverlayDuoComBridge bridge(DuoMainActivity main) {
        home = WebScreens.screen(main, HomeWebViewFragment.class);
        return WebScreens.bridge(home);
    }

    /** Signs in through the login screens with the code the service mailed. */
    private static void signIn(DuoMainActivity main, String email) {
        // A one-slot array lets the lambda record the user, and the slot stays null until the
        // login callback fires.
        Object[] loggedIn = new Object[1];
        AuthRunner.addUser(email);
        // The login flow is started before the clicks below, because they act on the screens it
        // opens.
        SVTAuth.getInstance().login((user, state, isAdequate) -> loggedIn[0] = user);
        // Switches from signup to the login path, where the mailed code is entered.
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, email);
        AppRunner.waitUntil(() -> loggedIn[0] != null);
    }

    @Test
    public void pageGetsTheUserOrIsToldToRestartWhenTermsAreTooOld() throws Exception {
        WebScreens.online();
        DuoMainActivity main = AuthRunner.start(null);
        NonOverlayDuoComBridge bridge = bridge(main);
        // Before any sign-in the reply carries a null user and isUserAdequate false.
        bridge.getUser("{\"duoComCallbackReference\":\"out\"}");
        JSONObject signedOut = answer("out");
        assertTrue(signedOut.toString(), signedOut.isNull("user"));
        assertFalse(signedOut.getBoolean("isUserAdequate"));

        signIn(main, "vera@example.se");
        // The verified-phone requirement makes the reply not adequate, even with a user signed in
        // and no guardian approval needed.
        bridge.getUser("{\"duoComCallbackReference\":\"in\",\"options\":[\"requireVerifiedPhone\"]}");
        JSONObject signedIn = answer("in");
        assertTrue(signedIn.toString(), signedIn.getJSONObject("user").toString().contains("vera@example.se"));
        assertEquals("not-needed", signedIn.getString("guardianApprovalState"));
        assertFalse(signedIn.getBoolean("isUserAdequate"));

        // Lowers the stored user's terms version on the stub, so the next fresh fetch finds the
        // accepted terms older than the current ones.
        AuthRunner.server.auth.user("vera@example.se").termsVersion--;
        // ignoreCache forces a fetch from the service, so the outdated terms are noticed instead
        // of a cached user being returned.
        bridge.getUser("{\"duoComCallbackReference\":\"old\",\"options\":[\"ignoreCache\"]}");
        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.require_restart_error_button) != null);
        Dialog restart = ShadowDialog.getLatestDialog();
        // No reply for "old" reaches the page; the restart dialog is shown instead.
        assertFalse(String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains("\"old\""));
        restart.findViewById(R.id.require_restart_error_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The restart button starts the splash activity and finishes the main one.
        assertEquals(DuoSplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedForGetUserAndLogin() throws Exception {
        WebScreens.online();
        signIn(AuthRunner.start(null), "wilma@example.se");
        // Access tokens from the first sign-in stop being accepted, so each call that follows must
        // refresh before it can answer.
        AuthRunner.server.auth.expireAccessTokens();
        NonOverlayDuoComBridge bridge = bridge(AuthRunner.start(null)); // the app starts again: no user cached
        bridge.getUser("{\"duoComCallbackReference\":\"noOptions\"}");
        assertTrue(answer("noOptions").getJSONObject("user").toString().contains("wilma@example.se"));
        // The tokens are expired again after the first refresh, so the ignoreCache path must
        // refresh on its own.
        AuthRunner.server.auth.expireAccessTokens();
        bridge.getUser("{\"duoComCallbackReference\":\"ignoreCache\",\"options\":[\"ignoreCache\"]}");
        assertTrue(answer("ignoreCache").getJSONObject("user").toString().contains("wilma@example.se"));
        AuthRunner.server.auth.expireAccessTokens();
        // The app starts fresh again; no login screens are clicked, so the login reply can only
        // come from refreshing the stored session.
        bridge = bridge(AuthRunner.start(null));
        bridge.login("{\"duoComCallbackReference\":\"login\"}");
        assertTrue(answer("login").getJSONObject("user").toString().contains("wilma@example.se"));
    }
}
