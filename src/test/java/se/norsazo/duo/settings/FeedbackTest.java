/*
 * Tests feedback sending in two ways: through the form dialog opened from the Settings tab, where
 * local checks answer with alerts before anything goes out, and directly through
 * FeedbackApiClient. The feedback stub on the StubServer records each received body, which shows
 * whether a request reached the server. MainScreen provides the started activity, the newest
 * dialog and the teardown. Each test gets its own server in startServer, and stopServer closes the
 * started screens before closing it.
 */
package se.norsazo.duo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.helpers.overlay.OverlayManager;
import se.norsazo.duo.http.FeedbackApiClient;
import se.norsazo.duo.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Created fresh before each test; the feedback stub's received list starts empty for each one.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.server();
    }

    @After
    public void stopServer() throws Exception {
        // Screens are closed before the server, in the same order as the other settings tests.
        MainScreen.closeAll();
        server.close();
    }

    /** Taps send on the form and returns the text of the alert that answers. */
    private static String send(Dialog form, String message, String email) {
        ((EditText) form.findViewById(R.id.frg_feedback_msg)).setText(message);
        ((EditText) form.findViewById(R.id.frg_feedback_email)).setText(email);
        // send leaves the form open and does not clear it, so the same form can be sent again; the
        // answer is read from the newest dialog once the looper has run for a second.
        form.findViewById(R.id.pillbutton).performClick();
        Dialog alert = MainScreen.latestDialog();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void feedbackFormFromSettingsRefusesEmptyMessageAndBadEmailThenSends() {
        DuoMainActivity main = MainScreen.start();
        MainScreen.openSettingsTab(main);
        main.findViewById(R.id.frg_settings_feedback).performClick();
        Dialog form = MainScreen.latestDialog();
        ((Spinner) form.findViewById(R.id.frg_feedback_topic)).setSelection(0);

        // A message of only a space counts as empty and gets the empty-message alert before the
        // email is judged.
        assertEquals(main.getString(R.string.feedback_empty_msg_field_running), send(form, " ", ""));
        // An address with nothing after the @ gets the invalid-email alert.
        assertEquals(main.getString(R.string.feedback_invalid_email_running), send(form, "Bra app", "anna@"));
        // Neither refused attempt reached the server.
        assertTrue(server.feedback.received.isEmpty());

        ((EditText) form.findViewById(R.id.frg_feedback_email)).setText("anna@example.com");
        // The message field still holds the text from the last send call, so only the email needs
        // correcting here.
        form.findViewById(R.id.pillbutton).performClick();
        // Sending is asynchronous, so the test polls until the showing AlertDialog carries the
        // sent message; each poll idles the looper for a second.
        AppRunner.waitUntil(() -> MainScreen.latestDialog() instanceof AlertDialog && MainScreen.latestDialog().isShowing()
                && main.getString(R.string.feedback_sent_dialog_message).equals(
                ((TextView) MainScreen.latestDialog().findViewById(android.R.id.message)).getText().toString()));
        // The only body the server has received.
        String body = server.feedback.received.get(0);
        // The body must carry the email, the message and a Typ entry; it is also the failure
        // message, so a mismatch prints it.
        assertTrue(body, body.contains("\"email\":\"anna@example.com\"") && body.contains("\"message\":\"Bra app\"")
                && body.contains("\"Typ\":\"Ge feedback\""));
        ((AlertDialog) MainScreen.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the dismissal from the button click runs.
        MainScreen.latestDialog();
        // Confirming the sent alert must close both the form and the overlay state in
        // OverlayManager.
        assertFalse(form.isShowing() || OverlayManager.getInstance().getHasActiveOvelay());
    }

    @Test
    public void refusedFeedbackReportsFailure() {
        // Starts the app so the client has what it needs, although no screen is used.
        MainScreen.start();
        AtomicReference<String> result = new AtomicReference<>();
        // The third argument is empty; the test expects the server to refuse this, so the failure
        // callback runs and nothing is recorded. Each callback returns null to satisfy its return
        // type.
        FeedbackApiClient.INSTANCE.sendFeedback(
                new FeedbackApiClient.Feedback("anna@example.com", "Duo - ", "", Collections.singletonMap("Typ", "Ge feedback")),
                () -> { result.set("sent"); return null; },
                () -> { result.set("failed"); return null; });
        // The send completes asynchronously, so the test waits for either callback before reading
        // the result.
        AppRunner.waitUntil(() -> result.get() != null);
        assertEquals("failed", result.get());
        assertTrue(server.feedback.received.isEmpty());
    }
}
