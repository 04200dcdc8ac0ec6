/*
 * Drives the app's authentication screens through AuthRunner against the auth part of its server.
 * Results come back through the auth singleton's login callbacks. Most tests first sign in with an
 * e-mail code, then ask again with requirement options and wait for the callback's adequacy flag.
 * Others cover the updated-terms flow across activity rebuilds, and adding or removing a Google
 * account through the web bridge. One two-slot array carries callback results from the callbacks
 * to the polling test code.
 */
package se.norsazo.duo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.resources.AuthOption;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** Updated terms at login, a sub-app's requirements (a verified phone, a verified e-mail, Google), and Google added or removed from the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Slot 0 receives the user and slot 1 the adequacy flag from whichever callback ran last. An
     * array is used because the lambdas cannot assign local variables, and JUnit's new instance
     * per test means both slots start as null.
     */
    private final Object[] result = new Object[2];

    private DuoMainActivity signedIn(String email) throws Exception {
        // start(null) opens the app, and the user exists on the server before the login begins.
        DuoMainActivity main = AuthRunner.start(null);
        AuthRunner.addUser(email);
        SVTAuth.getInstance().login((user, state, isAdequate) -> result[0] = user);
        // The auth flow opens on sign-up; this button switches it to login.
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, email);
        AppRunner.waitUntil(() -> result[0] != null);
        // Reset so that a later wait on result[0] only sees the next callback.
        result[0] = null;
        return main;
    }

    private void loginRequiring(AuthOption... options) {
        // Login method is always e-mail; the given options set what the sub-app requires, and both
        // the user and isAdequate are recorded.
        SVTAuth.getInstance().login(new ArrayList<>(Arrays.asList(AuthMethod.EMAIL)), new ArrayList<>(Arrays.asList(options)),
                (user, state, isAdequate) -> {
                    result[0] = user;
                    result[1] = isAdequate;
                });
    }

    /** Logs in a user who accepted older terms: the updated terms show (they download first). */
    private DuoMainActivity loginToUpdatedTerms(String email) throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        // One version below the server's current terms, so the login must stop at the
        // updated-terms page.
        AuthRunner.addUser(email).termsVersion = AuthRunner.server.auth.termsVersion - 1;
        SVTAuth.getInstance().login((svtUser, state, isAdequate) -> result[0] = svtUser);
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, email);
        // The callback only fires after the terms are accepted, so result[0] is still null when
        // this returns.
        AppRunner.waitUntil(() -> !AuthRunner.text(main, R.id.frg_uno_terms_heading).isEmpty());
        return main;
    }

    @Test
    public void updatedTermsAreShownAtLoginAndAccepted() throws Exception {
        DuoMainActivity main = loginToUpdatedTerms("jon@example.se");
        assertEquals(main.getString(R.string.uno_terms_updated_heading), AuthRunner.text(main, R.id.frg_uno_terms_heading));
        AuthRunner.click(main, R.id.frg_uno_terms_confirm_button);
        AppRunner.waitUntil(() -> result[0] != null);
        // Accepting stores the server's current terms version on the user.
        assertEquals(AuthRunner.server.auth.termsVersion, AuthRunner.server.auth.user("jon@example.se").termsVersion);
    }

    @Test
    public void termsPagesAreBuiltAnewWhenTheScreenTurns() throws Exception {
        DuoMainActivity main = loginToUpdatedTerms("ulf@example.se");
        // Rebuilding the activity must rebuild the terms page with the same heading.
        DuoMainActivity turned = turn(main);
        assertEquals(main.getString(R.string.uno_terms_updated_heading), AuthRunner.text(turned, R.id.frg_uno_terms_heading));

        // newer terms came out while these were read: accepting these fails, the error page shows
        AuthRunner.server.auth.termsVersion++;
        AuthRunner.click(turned, R.id.frg_uno_terms_confirm_button);
        AuthRunner.await(turned, R.id.frg_terms_error_primary_action_button);
        // The version is restored only after the error page showed; the turn that follows must
        // rebuild the error page, whose secondary button reads "Logga ut".
        AuthRunner.server.auth.termsVersion--;
        DuoMainActivity again = turn(turned);
        assertEquals("Logga ut", AuthRunner.text(again, R.id.frg_terms_error_secondary_action_button));
    }

    /** The screen turns: Android builds the activity anew, and the auth screens join it. */
    private static DuoMainActivity turn(DuoMainActivity main) {
        // recreate builds a new activity instance; waiting until the singleton's activity is no
        // longer the old one ensures the auth screens have moved to it before it is returned.
        main.recreate();
        AppRunner.waitUntil(() -> SVTAuth.getInstance().getActivity() != main);
        return (DuoMainActivity) SVTAuth.getInstance().getActivity();
    }

    @Test
    public void verifiedPhoneIsAddedWithTheSmsCode() throws Exception {
        DuoMainActivity main = signedIn("kim@example.se");
        loginRequiring(AuthOption.REQUIRE_VERIFIED_PHONE);
        AuthRunner.type(main, R.id.frg_auth_addition_phone_input_field, "12345");
        AuthRunner.click(main, R.id.frg_auth_addition_phone_send_button);
        // The five-digit number is refused, with text in the error field.
        assertFalse(AuthRunner.text(main, R.id.frg_auth_addition_phone_error_field).isEmpty());

        AuthRunner.type(main, R.id.frg_auth_addition_phone_input_field, "0701234567");
        AuthRunner.click(main, R.id.frg_auth_addition_phone_send_button);
        // the code page opens while the number is on its way to the service
        AppRunner.waitUntil(() -> AuthRunner.server.auth.lastMessage("0701234567") != null);
        AuthRunner.type(main, R.id.frg_auth_addition_phone_confirm_code_field, AuthRunner.server.auth.lastMessage("0701234567"));
        AuthRunner.click(main, R.id.frg_auth_addition_phone_confirm_send_button);
        AppRunner.waitUntil(() -> result[1] != null);
        // The boxed Boolean from the callback must be true: the added, verified phone satisfies
        // the requirement.
        assertEquals(true, result[1]);
        assertTrue(((SVTUser) result[0]).getAccountForKey("phone").verified);
    }

    @Test
    public void emailIsVerifiedThroughTheMailedLink() throws Exception {
        DuoMainActivity main = signedIn("lo@example.se");
        AuthRunner.server.auth.user("lo@example.se").emailVerified = false;
        // the e-mail went unverified since the sign-in: the sub-app asks past the cached user
        loginRequiring(AuthOption.REQUIRE_VERIFIED_EMAIL, AuthOption.IGNORE_CACHE);
        AuthRunner.await(main, R.id.frg_auth_addition_email_confirm_description);
        // Each poll follows the verification link again and advances the main looper by one
        // second, until the callback has reported.
        AppRunner.waitUntil(() -> {
            AuthRunner.server.auth.followVerificationLink("lo@example.se");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return result[1] != null;
        });
        assertEquals(true, result[1]);
    }

    @Test
    public void googleIsAddedToTheAccount() throws Exception {
        DuoMainActivity main = signedIn("mia@example.se");
        loginRequiring(AuthOption.REQUIRE_VERIFIED_GOOGLE);
        // The button id ends in _fb yet starts the Google addition.
        AuthRunner.click(main, R.id.frg_auth_addition_google_btn_fb);
        AuthRunner.pickGoogleAccount(main, "mia@gmail.com");
        AppRunner.waitUntil(() -> result[1] != null);
        assertEquals(true, result[1]);
        // The Google account is linked both on the server and on the user handed to the callback.
        assertEquals("mia@gmail.com", AuthRunner.server.auth.user("mia@example.se").google);
        assertEquals("mia@gmail.com", ((SVTUser) result[0]).getAccountForKey("google").value);
    }

    @Test
    public void googleOfAnotherAccountSwitchesToThatAccount() throws Exception {
        DuoMainActivity main = signedIn("nea@example.se");
        // A second user already owns this Google account, so picking it from the first account
        // leads to the switch offer.
        AuthRunner.addUser("ola@example.se").google = "ola@gmail.com";
        loginRequiring(AuthOption.REQUIRE_VERIFIED_GOOGLE);
        AuthRunner.click(main, R.id.frg_auth_addition_google_btn_fb);
        AuthRunner.pickGoogleAccount(main, "ola@gmail.com");
        // the Google login belongs to another account: the app offers to switch to it
        AuthRunner.click(main, R.id.frg_auth_addition_switch_google_change_btn);
        AuthRunner.pickGoogleAccount(main, "ola@gmail.com");
        AppRunner.waitUntil(() -> result[1] != null);
        assertEquals(true, result[1]);
        assertEquals("ola@example.se", ((SVTUser) result[0]).getEmail());
        // After the switch the callback user is the other account, and the first account gets no
        // Google link.
        assertNull(AuthRunner.server.auth.user("nea@example.se").google);
    }

    @Test
    public void bridgeAddsAndRemovesGoogleWithoutScreens() throws Exception {
        DuoMainActivity main = signedIn("per@example.se");
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        NonOverlayDuoComBridge bridge = WebScreens.bridge(home);
        // The JSON argument names the callback reference; the bridge answers by evaluating
        // JavaScript that passes ("add", {"data":{}}), with no auth screen involved.
        bridge.addGoogle("{\"duoComCallbackReference\":\"add\"}");
        AuthRunner.pickGoogleAccount(main, "per@gmail.com");
        // String.valueOf turns a null last script, before any has run, into "null" instead of
        // throwing.
        AppRunner.waitUntil(() -> String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains("(\"add\", {\"data\":{}})"));
        assertEquals("per@gmail.com", AuthRunner.server.auth.user("per@example.se").google);

        bridge.removeGoogle("{\"duoComCallbackReference\":\"remove\"}");
        AppRunner.waitUntil(() -> String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains("(\"remove\", {\"data\":{}})"));
        // Removal goes through the same reply path and clears the link on the server.
        assertNull(AuthRunner.server.auth.user("per@example.se").google);
    }
}
