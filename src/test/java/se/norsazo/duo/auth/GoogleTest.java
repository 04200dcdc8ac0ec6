/*
 * Starts a default login whose callback stores the user and isAdequate, then works the Google
 * buttons and answers each Google sign-in with pickGoogleAccount. The server matches accounts by
 * their Google login, so the user it finds or creates there is the one the callback must return.
 */
package se.norsazo.duo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.stubs.AuthStub;

/** Google login from the login screen, and a Google signup that ends on the account-created screen. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    private final Object[] result = new Object[2];

    private DuoMainActivity startLogin() throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        SVTAuth.getInstance().login((user, state, isAdequate) -> {
            result[0] = user;
            result[1] = isAdequate;
        });
        return main;
    }

    @Test
    public void googleLoginSignsInTheAccountThatOwnsTheGoogleLogin() throws Exception {
        DuoMainActivity main = startLogin();
        // The owner only has to exist by the time the picked account reaches the server.
        AuthRunner.addUser("olle@example.se").google = "olle@gmail.com";
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.click(main, R.id.frg_auth_login_btn_google);
        AuthRunner.pickGoogleAccount(main, "olle@gmail.com");
        AppRunner.waitUntil(() -> result[0] != null);
        assertEquals("olle@example.se", ((SVTUser) result[0]).getEmail());
        assertTrue(SVTAuth.getInstance().isLoggedIn());
    }

    @Test
    public void googleSignupWithTermsCreatesTheAccountAndConfirmsIt() throws Exception {
        DuoMainActivity main = startLogin();
        // The flow opens on signup, so there is no switch to the login screen here.
        AuthRunner.click(main, R.id.frg_auth_signup_btn_google);
        AuthRunner.pickGoogleAccount(main, "nils@gmail.com");
        // no account owns this Google login: the app offers to sign up with it
        AuthRunner.click(main, R.id.frg_auth_signup_social_accept_terms_checkbox);
        AuthRunner.click(main, R.id.frg_auth_signup_social_confirm_button);
        // Confirming starts a second Google sign-in, which is answered with the same account.
        AuthRunner.pickGoogleAccount(main, "nils@gmail.com");
        AuthRunner.enterBirthYear(main, 1990);
        AuthRunner.click(main, R.id.frg_auth_account_created_continue_button);
        AppRunner.waitUntil(() -> result[0] != null);
        // The server created the account under the Google address, with the terms accepted on the
        // signup screen at their current version.
        AuthStub.User created = AuthRunner.server.auth.user("nils@gmail.com");
        assertEquals("nils@gmail.com", created.google);
        assertEquals(AuthRunner.server.auth.termsVersion, created.termsVersion);
        assertEquals("nils@gmail.com", ((SVTUser) result[0]).getEmail());
        assertEquals(true, result[1]);
    }
}
