/*
 * start() points the app's remote config at the shared server, resets static state on fresh
 * starts, launches through the splash and returns the main activity it hands over to. find()
 * searches the activity's own views and then every fragment depth-first, counting only views that
 * are shown. await(), click(), type() and text() all build on find() by polling. The login helpers
 * chain these steps and read the codes the server sent through server.auth.lastMessage, while
 * pickGoogleAccount answers the Google sign-in the app started for a result. addUser needs the
 * server that start() creates, so start() comes first in every test.
 */
package se.norsazo.duo.auth;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DebugPreferences;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.services.UserService;
import se.norsazo.duo.stubs.AuthStub;
import se.norsazo.duo.stubs.GoogleAccountPicker;
import se.norsazo.duo.stubs.StubServer;

/**
 * Starts the app from its launcher against one stand-in server (the auth client keeps the server
 * URL it first read, so all auth tests share it) and works the auth screens as a user would.
 */
public final class AuthRunner {
    /**
     * Null until the first start; after that, every test reads the same server and its auth state.
     */
    public static StubServer server;

    private AuthRunner() {
    }

    /** The main screen, reached from the launcher (or a deep link) with a signed-out app. */
    public static DuoMainActivity start(Uri deepLink) throws IOException {
        return start(deepLink, true);
    }

    /** A deep link opened while the app runs keeps the running screens. */
    static DuoMainActivity start(Uri deepLink, boolean fresh) throws IOException {
        if (server == null) {
            server = new StubServer().start(0);
        }
        // Set on each start, before the launch, so the app reads its remote config from this
        // server.
        DebugPreferences.setRemoteConfigUrl(server.url("/config"));
        if (fresh) {
            // the app's statics outlive a test here: a new bus drops the last test's screens, and
            // a login flow the last test left open must not join this test's screens
            try {
                // greenrobot's EventBus.getDefault() builds a new default bus when this field is
                // null, so subscribers left by an earlier test are no longer reached.
                java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
                bus.setAccessible(true);
                bus.set(null, null);
                java.lang.reflect.Field flow = SVTAuth.class.getDeclaredField("mMainCoordinator");
                flow.setAccessible(true);
                flow.set(SVTAuth.getInstance(), null);
            } catch (ReflectiveOperationException e) {
                // A renamed field fails the test here instead of leaving the previous state in
                // place.
                throw new AssertionError(e);
            }
            UserService.INSTANCE.invalidateUser();
        }
        Intent intent = AppRunner.launcherIntent();
        if (deepLink != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(deepLink);
        }
        Activity splash = AppRunner.start(intent).get();
        AppRunner.waitUntil(splash::isFinishing);
        // The cast fails if the activity the splash handed over to is not the main screen.
        return (DuoMainActivity) AppRunner.followNext(splash).get();
    }

    /** An adult user of the stand-in service with a verified e-mail and the latest terms. */
    public static AuthStub.User addUser(String email) {
        AuthStub.User user = new AuthStub.User();
        user.email = email;
        user.emailVerified = true;
        user.termsVersion = server.auth.termsVersion;
        user.guardianState = "not-needed";
        // Tests change these fields on the returned record to set up a case, such as an older
        // terms version.
        server.auth.users.add(user);
        return user;
    }

    /** The shown view with this id on the activity's screens and dialogs, or null. */
    static View find(FragmentActivity activity, int id) {
        View view = activity.findViewById(id);
        // isShown needs the view and every ancestor to be visible and attached, so views of hidden
        // or back-stack screens are passed over.
        if (view != null && view.isShown()) return view;
        // Fragments are searched in the manager's order, and the first shown match wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            view = find(fragment, id);
            if (view != null) return view;
        }
        return null;
    }

    private static View find(Fragment fragment, int id) {
        // A fragment that is not added has no screen to search; getView stays null until its view
        // exists.
        if (!fragment.isAdded()) return null;
        View view = fragment.getView() == null ? null : fragment.getView().findViewById(id);
        if (view != null && view.isShown()) return view;
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            view = find(child, id);
            if (view != null) return view;
        }
        return null;
    }

    static View await(FragmentActivity activity, int id) {
        AppRunner.waitUntil(() -> find(activity, id) != null);
        // Looked up again after the wait, because the condition only reports whether a view
        // exists.
        return find(activity, id);
    }

    public static void click(FragmentActivity activity, int id) {
        await(activity, id).performClick();
    }

    /** Types into a form component (its input field) or a plain text field. */
    static void type(FragmentActivity activity, int id, String text) {
        View view = await(activity, id);
        // A form component wraps its EditText under auth_form_input_field; the assert fails
        // clearly when neither is found.
        EditText field = view instanceof EditText ? (EditText) view : view.findViewById(R.id.auth_form_input_field);
        assertNotNull(field);
        field.setText(text);
    }

    static String text(FragmentActivity activity, int id) {
        return ((TextView) await(activity, id)).getText().toString();
    }

    /** The message of the error dialog the auth screens showed last (waits for one). */
    static String errorMessage() {
        // Requiring the dialog to be showing keeps an earlier, dismissed dialog from being read
        // again.
        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        String text = message.getText().toString();
        // Dismissed so the next call waits for a new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    /** Logs in by e-mail code from the login picker: e-mail, the code the service sent, confirm. */
    public static void loginWithCode(FragmentActivity activity, String email) {
        askForCode(activity, email);
        enterCode(activity, email);
    }

    /** From the login picker to the code page: e-mail, confirm; the service sends the code. */
    static void askForCode(FragmentActivity activity, String email) {
        click(activity, R.id.frg_auth_login_btn_mail);
        type(activity, R.id.frg_auth_login_email_email_field, email);
        click(activity, R.id.frg_auth_login_email_confirm_button);
        await(activity, R.id.frg_login_email_verify_manual_code_field);
    }

    /** On the code page: the code the service sent, confirm. */
    static void enterCode(FragmentActivity activity, String email) {
        // Called after the code page has appeared, when the service has already sent the code this
        // reads.
        type(activity, R.id.frg_login_email_verify_manual_code_field, server.auth.lastMessage(email));
        click(activity, R.id.frg_login_email_verify_manual_confirm_button);
    }

    /** The user picks this account in the Google sign-in the app opened (Google's picker is a stand-in). */
    static void pickGoogleAccount(Activity activity, String email) {
        ShadowActivity.IntentForResult[] signIn = new ShadowActivity.IntentForResult[1];
        AppRunner.waitUntil(() -> {
            // Each call takes the next recorded start off the queue, so starts with a negative
            // request code are used up and skipped on the way to the sign-in.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.requestCode >= 0) signIn[0] = next; // not a plain start
            return signIn[0] != null;
        });
        // Delivers RESULT_OK with the picked account's data to the activity's result handling for
        // the sign-in intent.
        shadowOf(activity).receiveResult(signIn[0].intent, Activity.RESULT_OK, GoogleAccountPicker.picked(email));
    }

    /** Gives the birth year on the age gate and confirms it. */
    static void enterBirthYear(FragmentActivity activity, int birthYear) {
        type(activity, R.id.frg_auth_age_gate_input, String.valueOf(birthYear));
        click(activity, R.id.frg_auth_age_gate_proceed);
        // Confirming the year opens an overlay, and its positive button accepts the year.
        click(activity, R.id.frg_overlay_verify_positive_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the overlay answers once it has closed
    }
}
