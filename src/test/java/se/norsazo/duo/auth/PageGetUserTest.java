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

/** The page's getUser: signed out, signed in with the page's requirements, and terms too old (the app must restart). */
@RunWith(RobolectricTestRunner.class)
public class PageGetUserTest {
    private HomeWebViewFragment home;

    /** The page's callback with this reference (waits for it), without its script around it. */
    private JSONObject answer(String reference) throws Exception {
        String call = "window.svtDuoCallbackHandler(\"" + reference + "\", ";
        AppRunner.waitUntil(() -> String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains(call));
        String script = WebScreens.page(home).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(script.indexOf(call) + call.length(), script.lastIndexOf(");}")));
    }

    @Test
    public void pageGetsTheUserOrIsToldToRestartWhenTermsAreTooOld() throws Exception {
        WebScreens.online();
        DuoMainActivity main = AuthRunner.start(null);
        home = WebScreens.screen(main, HomeWebViewFragment.class);
        NonOverlayDuoComBridge bridge = WebScreens.bridge(home);
        bridge.getUser("{\"duoComCallbackReference\":\"out\"}");
        JSONObject signedOut = answer("out");
        assertTrue(signedOut.toString(), signedOut.isNull("user"));
        assertFalse(signedOut.getBoolean("isUserAdequate"));

        Object[] loggedIn = new Object[1];
        AuthRunner.addUser("vera@example.se");
        SVTAuth.getInstance().login((user, state, isAdequate) -> loggedIn[0] = user);
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, "vera@example.se");
        AppRunner.waitUntil(() -> loggedIn[0] != null);
        bridge.getUser("{\"duoComCallbackReference\":\"in\",\"options\":[\"requireVerifiedPhone\"]}");
        JSONObject signedIn = answer("in");
        assertTrue(signedIn.toString(), signedIn.getJSONObject("user").toString().contains("vera@example.se"));
        assertEquals("not-needed", signedIn.getString("guardianApprovalState"));
        assertFalse(signedIn.getBoolean("isUserAdequate"));

        AuthRunner.server.auth.user("vera@example.se").termsVersion--;
        bridge.getUser("{\"duoComCallbackReference\":\"old\",\"options\":[\"ignoreCache\"]}");
        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.require_restart_error_button) != null);
        Dialog restart = ShadowDialog.getLatestDialog();
        assertFalse(String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains("\"old\""));
        restart.findViewById(R.id.require_restart_error_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DuoSplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
