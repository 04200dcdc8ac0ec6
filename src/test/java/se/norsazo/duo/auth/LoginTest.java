/*
 * Each test starts from startLogin, which adds the user, begins a default login and switches to
 * the login picker; the callback stores the signed-in user in result. A test then either waits for
 * that user and compares its e-mail, or checks that the error shows and nobody is signed in.
 */
package se.norsazo.duo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;

/** E-mail-code login from the login screens, by typed code (also after the screen turns) and by the mailed link, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Typed as SVTUser, so tests call getEmail without a cast.
     */
    private final SVTUser[] result = new SVTUser[1];

    private DuoMainActivity startLogin(String email) throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        AuthRunner.addUser(email);
        SVTAuth.getInstance().login((user, state, isAdequate) -> result[0] = user);
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        return main;
    }

    @Test
    public void emailCodeLoginSignsInTheUser() throws Exception {
        DuoMainActivity main = startLogin("anna@example.se");
        AuthRunner.loginWithCode(main, "anna@example.se");
        AppRunner.waitUntil(() -> result[0] != null);
        assertEquals("anna@example.se", result[0].getEmail());
        assertTrue(SVTAuth.getInstance().isLoggedIn());
    }

    @Test
    public void loginScreenOffersOnlyTheMethodsAsked() throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        // E-mail is the only method asked for, so the picker should show the mail button and no
        // Google button.
        SVTAuth.getInstance().login(new ArrayList<>(Collections.singletonList(AuthMethod.EMAIL)), (user, state, isAdequate) -> result[0] = user);
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.await(main, R.id.frg_auth_login_btn_mail);
        // find, not await: the mail button already proved the picker is built, so a missing Google
        // button here is final.
        assertNull(AuthRunner.find(main, R.id.frg_auth_login_btn_google));
    }

    @Test
    public void mailedLinkOpensTheAppAndConfirmsTheCode() throws Exception {
        DuoMainActivity main = startLogin("bo@example.se");
        AuthRunner.askForCode(main, "bo@example.se");
        String code = AuthRunner.server.auth.lastMessage("bo@example.se");
        // The code is split after its third character, so "123456" becomes "123.456"; fresh is
        // false, so the open login flow and its screens stay and receive the link.
        AuthRunner.start(Uri.parse("svtduo://duo/logga-in/" + code.substring(0, 3) + "." + code.substring(3)), false);
        AppRunner.waitUntil(() -> result[0] != null);
        assertEquals("bo@example.se", result[0].getEmail());
    }

    @Test
    public void codePageWorksOnAfterTheScreenTurns() throws Exception {
        DuoMainActivity main = startLogin("dan@example.se");
        AuthRunner.askForCode(main, "dan@example.se");
        main.recreate(); // the screen turns: Android builds the activity anew, the auth screens join it
        // The new activity only counts once SVTAuth has moved to it, and the code is entered
        // there.
        AppRunner.waitUntil(() -> SVTAuth.getInstance().getActivity() != main);
        DuoMainActivity turned = (DuoMainActivity) SVTAuth.getInstance().getActivity();
        AuthRunner.enterCode(turned, "dan@example.se");
        AppRunner.waitUntil(() -> result[0] != null);
        assertEquals("dan@example.se", result[0].getEmail());
    }

    @Test
    public void wrongCodeAndBadEmailGetTheirMessages() throws Exception {
        DuoMainActivity main = startLogin("cia@example.se");
        AuthRunner.click(main, R.id.frg_auth_login_btn_mail);
        // The form refuses this address: the error field fills in and no code is sent to it.
        AuthRunner.type(main, R.id.frg_auth_login_email_email_field, "cia@example");
        AuthRunner.click(main, R.id.frg_auth_login_email_confirm_button);
        assertFalse(AuthRunner.text(main, R.id.auth_form_error_field).isEmpty());
        assertNull(AuthRunner.server.auth.lastMessage("cia@example"));

        // Typing into the same field replaces the refused address.
        AuthRunner.type(main, R.id.frg_auth_login_email_email_field, "cia@example.se");
        AuthRunner.click(main, R.id.frg_auth_login_email_confirm_button);
        AuthRunner.await(main, R.id.frg_login_email_verify_manual_code_field);
        String code = AuthRunner.server.auth.lastMessage("cia@example.se");
        // A code that surely differs from the one sent: 111111 when the real code is 000000,
        // otherwise 000000.
        AuthRunner.type(main, R.id.frg_login_email_verify_manual_code_field, code.equals("000000") ? "111111" : "000000");
        AuthRunner.click(main, R.id.frg_login_email_verify_manual_confirm_button);
        assertEquals(main.getString(R.string.auth_error_msg_email_email_verification_did_fail), AuthRunner.errorMessage());
        // The failed code leaves nobody signed in.
        assertFalse(SVTAuth.getInstance().isLoggedIn());
    }
}
