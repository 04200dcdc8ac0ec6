/*
 * Runs e-mail signup through the real screens against the stub auth server, checking the terms
 * error, the age gate, a child's guardian request and the terms screen. signUp opens the signup
 * flow and shows that confirming brings up the terms error until the checkbox is ticked. It then
 * enters the mailed code and a birth year, leaving the activity on whichever screen follows. The
 * login callback stores the user and guardian state in the shared result array, which each test
 * waits on.
 */
package se.norsazo.duo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Duration;
import java.time.Year;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.events.SVTAuthUserChangedEvent;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.stubs.AuthStub;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

/** E-mail signup with the terms (an error until they are accepted), then the age gate; a child's signup asks for a guardian; the terms shown on their own. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /**
     * Slot 0 holds the user and slot 1 the guardian state from the login callback.
     */
    private final Object[] result = new Object[2];

    private DuoMainActivity signUp(String email, int birthYear) throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        // Registered before any click, so the callback is in place when signup ends.
        SVTAuth.getInstance().login((user, state, isAdequate) -> {
            result[0] = user;
            result[1] = state;
        });
        AuthRunner.click(main, R.id.frg_auth_signup_mail);
        AuthRunner.type(main, R.id.frg_auth_signup_email_email_field, email);
        // No error field exists before the first confirm.
        assertNull(AuthRunner.find(main, R.id.frg_auth_signup_email_terms_error_field));
        AuthRunner.click(main, R.id.frg_auth_signup_email_confirm_button); // the terms not accepted yet
        // Confirming with the terms unaccepted makes the error field appear with the terms error
        // text.
        assertEquals(main.getString(R.string.auth_signup_email_terms_error_text), AuthRunner.text(main, R.id.frg_auth_signup_email_terms_error_field));
        AuthRunner.click(main, R.id.frg_auth_signup_email_accept_terms_checkbox);
        // Ticking the box removes the error field again.
        assertNull(AuthRunner.find(main, R.id.frg_auth_signup_email_terms_error_field));
        AuthRunner.click(main, R.id.frg_auth_signup_email_confirm_button);
        // Waits for the code screen, which only follows a confirm with the terms accepted.
        AuthRunner.await(main, R.id.frg_login_email_verify_manual_code_field);
        AuthRunner.enterCode(main, email);
        // The birth year decides what comes next: an adult finishes signup, and a child is asked
        // for a guardian.
        AuthRunner.enterBirthYear(main, birthYear);
        return main;
    }

    @Test
    public void emailSignupWithTermsAndAgeGateCreatesTheAccount() throws Exception {
        signUp("hanna@example.se", 1990);
        AppRunner.waitUntil(() -> result[0] != null);
        AuthStub.User created = AuthRunner.server.auth.user("hanna@example.se");
        // The new account records the terms version the stub currently requires.
        assertEquals(AuthRunner.server.auth.termsVersion, created.termsVersion);
        assertEquals(Integer.valueOf(1990), created.birthYear);
        assertEquals("hanna@example.se", ((SVTUser) result[0]).getEmail());
        assertEquals("not-needed", ((GuardianApprovalState) result[1]).getState());
    }

    @Test
    public void childSignupSendsTheGuardianRequest() throws Exception {
        // Ten years before the current year makes the user a child, whatever year the test runs
        // in.
        DuoMainActivity main = signUp("ivan@example.se", Year.now().getValue() - 10);
        AuthRunner.type(main, R.id.frg_auth_enter_guardian_email_input, "mamma@example.se");
        AuthRunner.click(main, R.id.frg_auth_enter_guardian_email_continue);
        // The pending screen shows the child's own address.
        assertTrue(AuthRunner.text(main, R.id.frg_auth_pending_guardian_approval_email).contains("ivan@example.se"));
        assertEquals("pending", AuthRunner.server.auth.user("ivan@example.se").guardianState);
        // The stub mailed the guardian a message starting with approve:.
        assertTrue(AuthRunner.server.auth.lastMessage("mamma@example.se").startsWith("approve:"));
        AuthRunner.click(main, R.id.frg_auth_pending_guardian_approval_continue_button);
        AppRunner.waitUntil(() -> result[1] != null);
        // Login ends with the approval still pending.
        assertEquals("pending", ((GuardianApprovalState) result[1]).getState());
    }

    @Test
    public void guardianApprovalIsHeardAfterAFailedPoll() throws Exception {
        DuoMainActivity main = signUp("jens@example.se", Year.now().getValue() - 10);
        AuthRunner.type(main, R.id.frg_auth_enter_guardian_email_input, "pappa@example.se");
        AuthRunner.click(main, R.id.frg_auth_enter_guardian_email_continue);
        AuthRunner.click(main, R.id.frg_auth_pending_guardian_approval_continue_button);
        AppRunner.waitUntil(() -> result[1] != null);
        // the next poll of the approval fails (the service asks for newer terms); it runs to its end here
        AuthRunner.server.auth.termsVersion++;
        // Running io work on the calling thread makes the poll released by the looper finish
        // inside idleFor instead of on a background thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Advances the main looper's clock by thirty seconds, so delayed tasks due within that
        // time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Restores the normal schedulers before the later steps.
        RxJavaPlugins.reset();
        // Back to the accepted version, so later polls succeed.
        AuthRunner.server.auth.termsVersion--;
        AuthRunner.server.auth.guardianApproves("pappa@example.se");
        // Each check advances the looper again, so polling keeps going until the sticky
        // user-changed event reports approved; this passes only if the failed poll did not end
        // polling.
        AppRunner.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return "approved".equals(EventBus.getDefault().getStickyEvent(SVTAuthUserChangedEvent.class).getGuardianApprovalState().getState());
        });
    }

    @Test
    public void termsAreShownFromTheSignupAndTheSettings() throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        // Slot 1 is set when the login flow ends, even through close, so it marks the flow as
        // finished.
        SVTAuth.getInstance().login((user, state, isAdequate) -> result[1] = state);
        AuthRunner.click(main, R.id.frg_auth_signup_mail);
        AuthRunner.click(main, R.id.frg_auth_signup_email_show_terms_btn);
        // The stub's terms text starts with a version line, so this confirms the terms were loaded
        // for the stub's current version.
        AppRunner.waitUntil(() -> termsText(main).startsWith("Villkor version " + AuthRunner.server.auth.termsVersion));
        assertEquals(main.getString(R.string.uno_terms_heading), AuthRunner.text(main, R.id.frg_uno_terms_heading));
        AuthRunner.click(main, R.id.frg_uno_terms_back_btn);
        // Going back from the terms and the signup screen and then closing leaves the login flow.
        AuthRunner.click(main, R.id.frg_auth_signup_back_btn);
        AuthRunner.click(main, R.id.frg_auth_signup_close_button);
        AppRunner.waitUntil(() -> result[1] != null);

        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_settings);
        AuthRunner.click(main, R.id.frg_settings_uno_terms);
        AppRunner.waitUntil(() -> termsText(main).startsWith("Villkor version"));
        // The same terms screen shows a different heading when opened from settings.
        assertEquals(main.getString(R.string.frg_settings_uno_terms), AuthRunner.text(main, R.id.frg_uno_terms_heading));
    }

    /** The first line of the terms the shown terms screen holds, or "". */
    private static String termsText(DuoMainActivity main) {
        ViewGroup content = (ViewGroup) AuthRunner.find(main, R.id.frg_uno_terms_content_container);
        // Returns "" until the terms content has added its first text view, so waits on it simply
        // retry.
        return content == null || content.getChildCount() == 0 ? "" : ((TextView) content.getChildAt(0)).getText().toString();
    }
}
