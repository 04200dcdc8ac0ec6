/*
 * Tests bridge commands whose answer comes only after the user acts on an overlay dialog or after
 * another activity returns a result. Every test starts a stub server and the main activity, and
 * keeps the home fragment and its bridge in fields. Most tests call a bridge method, fetch the
 * dialog tagged "overlay" with overlay(), press one of its buttons, idle, and then look for the
 * callback reference in the last script sent to the page. Sub-app cases reuse NavigationTest's
 * launch helpers, so they follow the same launch order.
 */
package se.norsazo.duo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.helpers.overlay.OverlayManager;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.duocom.OverlayDuoComBridge;
import se.norsazo.duo.web.duocom.SubAppDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;
import se.norsazo.duo.web.fragments.OverlayProfileWebViewFragment;
import se.norsazo.duo.web.fragments.SubAppWebViewFragment;

/** Bridge commands that answer through an overlay or another app: verify, modal, shares. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {
    /**
     * The server, activity, home screen and its bridge are rebuilt in start for every test.
     */
    private StubServer server;
    private DuoMainActivity main;
    private HomeWebViewFragment home;
    private NonOverlayDuoComBridge bridge;

    @Before
    public void start() throws IOException {
        server = AppRunner.server();
        main = WebScreens.startMain();
        home = WebScreens.screen(main, HomeWebViewFragment.class);
        bridge = WebScreens.bridge(home);
    }

    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    /**
     * Idles first so a pending show transaction commits. Returns null when no overlay is shown,
     * which the back tests rely on.
     */
    private DialogFragment overlay() {
        WebScreens.idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("overlay");
    }

    @Test
    public void verifyAnswersWithTheUsersChoice() {
        // The title, message and button labels all come from the page's JSON; the title view must
        // show the given title.
        bridge.verify("{\"duoComCallbackReference\":\"v\",\"title\":\"Säker?\",\"message\":\"Vill du?\","
                + "\"approveButton\":\"Ja\",\"declineButton\":\"Nej\"}");
        DialogFragment dialog = overlay();
        assertNotNull(dialog);
        TextView title = dialog.requireDialog().findViewById(R.id.frg_overlay_verify_title);
        assertEquals("Säker?", title.getText().toString());

        // The positive button answers "v" with userResponse true; the long idle lets the dismiss
        // and the answer run.
        dialog.requireDialog().findViewById(R.id.frg_overlay_verify_positive_btn).performClick();
        WebScreens.idleLong();
        assertTrue(WebScreens.lastScript(home).contains("(\"v\", {\"userResponse\":true})"));
    }

    @Test
    public void subAppNeedingNewerAppIsRefusedWithTheMinVersionWarning() {
        // A required Android version of 99.0.0 makes the launch refused: no sub-app becomes active
        // and a warning naming "Quiz" is shown. The page still gets an empty-data answer, not an
        // error.
        bridge.launchSubApp("{\"duoComCallbackReference\":\"n\",\"subAppData\":"
                + NavigationTest.subApp(server, ",\"requiredAppVersion\":{\"android\":\"99.0.0\"}") + "}");
        DialogFragment dialog = overlay();
        assertFalse(main.isSubAppActive());
        assertNotNull(dialog);
        TextView heading = dialog.requireDialog().findViewById(R.id.frg_overlay_minappversion_running);
        assertTrue(heading.getText().toString().contains("Quiz"));
        assertTrue(WebScreens.lastScript(home).contains("(\"n\", {\"data\":{}})"));
    }

    @Test
    public void modalWebViewOpensOnTheProfileRouteAndResizesOrRefusesBadSizes() {
        // "wide" is not a size, so the request fails with INVALID_FORMAT and no modal opens.
        bridge.presentModalWebView("{\"duoComCallbackReference\":\"m0\",\"route\":\"x\",\"width\":\"wide\",\"height\":\"50%\"}");
        assertTrue(WebScreens.lastScript(home).contains("\"m0\", {\"error\":{\"type\":\"INVALID_FORMAT\""));

        // Percent and pixel sizes are accepted. The route "konto" becomes the hash on the profile
        // URL, and after load the init script carries inModal true and the payload.
        bridge.presentModalWebView("{\"duoComCallbackReference\":\"m\",\"route\":\"konto\",\"width\":\"90%\",\"height\":\"300px\",\"payload\":{\"a\":1}}");
        WebScreens.idleLong();
        OverlayProfileWebViewFragment modal = WebScreens.screen(main, OverlayProfileWebViewFragment.class);
        assertNotNull(modal);
        assertEquals(DuoApp.getUrls().getProfile() + "#konto", WebScreens.page(modal).getLastLoadedUrl());
        WebScreens.loaded(modal);
        String init = WebScreens.lastScript(modal);
        assertTrue(init, init.contains("\"inModal\":true") && init.contains("\"a\":1"));

        OverlayDuoComBridge modalBridge = WebScreens.bridge(modal);
        modalBridge.setModalWebViewSize("{\"duoComCallbackReference\":\"s\",\"width\":\"50%\",\"height\":\"200px\"}");
        assertTrue(WebScreens.lastScript(modal).contains("(\"s\", {\"data\":{}})"));
        // "50 %" with a space is refused, so a size must be a number directly followed by % or px.
        modalBridge.setModalWebViewSize("{\"duoComCallbackReference\":\"t\",\"width\":\"50 %\",\"height\":\"200px\"}");
        assertTrue(WebScreens.lastScript(modal).contains("\"t\", {\"error\":{\"type\":\"INVALID_FORMAT\""));

        // The answer to the original "m" request reaches home only when the modal closes, not when
        // it opens.
        modalBridge.closeView("{}");
        WebScreens.idleLong();
        assertNull(WebScreens.screen(main, OverlayProfileWebViewFragment.class));
        assertTrue(WebScreens.lastScript(home).contains("(\"m\", {\"data\":{}})"));
    }

    @Test
    public void sharesOpenTheSmsAppAndTheChooserAndAnswerWhenBack() {
        // The recipients are joined with ";" after "sms:" and the text goes in sms_body. Even with
        // RESULT_OK, the page is told status "unknown".
        bridge.shareToSMS("{\"duoComCallbackReference\":\"sms\",\"text\":\"Kolla!\",\"recipients\":[\"0701\",\"0702\"]}");
        Intent sms = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("sms:0701;0702", sms.getData().toString());
        assertEquals("Kolla!", sms.getStringExtra("sms_body"));
        shadowOf(main).receiveResult(sms, Activity.RESULT_OK, null);
        assertTrue(WebScreens.lastScript(home).contains("(\"sms\", {\"data\":{\"status\":\"unknown\"}})"));

        bridge.shareToMisc("{\"duoComCallbackReference\":\"misc\",\"text\":\"Hej\",\"url\":\"https://x.se\"}");
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hej\nhttps://x.se", send.getStringExtra(Intent.EXTRA_TEXT));

        // A share with neither text nor url is refused with INVALID_OPTIONS.
        bridge.shareToMisc("{\"duoComCallbackReference\":\"none\"}");
        assertTrue(WebScreens.lastScript(home).contains("\"none\", {\"error\":{\"type\":\"INVALID_OPTIONS\""));
    }

    @Test
    public void leavingASubAppByBackAsksFirst() {
        // launchQuiz does not mark the page ready, so back goes straight to a yes/no dialog. The
        // sub-app stays active until the positive button is pressed.
        SubAppWebViewFragment quiz = NavigationTest.launchQuiz(main, server);
        assertNotNull(quiz);
        main.onBackPressed();
        DialogFragment dialog = overlay();
        assertNotNull(dialog);
        assertTrue(main.isSubAppActive());
        dialog.requireDialog().findViewById(R.id.frg_overlay_gen_yes_no_positive_btn).performClick();
        WebScreens.idleLong();
        assertFalse(main.isSubAppActive());
    }

    @Test
    public void audioSyncHelpShowsItsTipsAndAnswersTheSubAppWhenClosed() {
        // The help overlay is opened from the sub-app's bridge, so its answer goes to the quiz
        // page, not home.
        SubAppWebViewFragment quiz = NavigationTest.launchQuiz(main, server);
        SubAppDuoComBridge quizBridge = WebScreens.bridge(quiz);
        quizBridge.showAudioSyncHelp("{\"duoComCallbackReference\":\"h\"}");
        DialogFragment dialog = overlay();
        assertNotNull(dialog);
        TextView tips = dialog.requireDialog().findViewById(R.id.bullet_list);
        assertTrue(tips.getText().toString().contains(main.getString(R.string.overlay_audiosync_listening_instructions_list_mic)));

        // Closing with cancel must also clear OverlayManager's active-overlay flag.
        dialog.requireDialog().findViewById(R.id.cancel).performClick();
        WebScreens.idleLong();
        assertTrue(WebScreens.lastScript(quiz).contains("(\"h\", {\"data\":{}})"));
        assertFalse(OverlayManager.getInstance().getHasActiveOvelay());
    }

    @Test
    public void triggerFeedbackOpensTheFormFilledWithWhatThePageSent() {
        // This command is answered at once, before the form opens. The heading ends with the sent
        // name, and the topic selects the matching spinner entry.
        bridge.triggerFeedback("{\"duoComCallbackReference\":\"f\",\"topic\":\"Rapportera ett fel\",\"message\":\"Frågan hängde sig\","
                + "\"email\":\"anna@example.com\",\"name\":\"Quiz\"}");
        assertTrue(WebScreens.lastScript(home).contains("(\"f\", {\"data\":{}})"));
        DialogFragment dialog = overlay();
        assertNotNull(dialog);
        // The extra idle lets the form fill its fields from the sent values before they are read.
        WebScreens.idle();
        android.app.Dialog form = dialog.requireDialog();
        assertTrue(((TextView) form.findViewById(R.id.frg_feedback_heading)).getText().toString().endsWith(" Quiz?"));
        assertEquals("Frågan hängde sig", ((TextView) form.findViewById(R.id.frg_feedback_msg)).getText().toString());
        assertEquals("anna@example.com", ((TextView) form.findViewById(R.id.frg_feedback_email)).getText().toString());
        assertEquals("Rapportera ett fel", ((android.widget.Spinner) form.findViewById(R.id.frg_feedback_topic)).getSelectedItem().toString());
    }

    /** The user presses back; returns the request code the page is asked to answer for the back event. */
    private int backPressedInPage(SubAppWebViewFragment quiz) {
        main.onBackPressed();
        // Finds the back-pressed event script and captures the number passed to onHandledEvent in
        // it. [\s\S]* crosses newlines and is greedy, so the last such number wins; for a script
        // ending in onHandledEvent(7) the result is 7.
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("svtDuoBridge\\(\"android:back-pressed\"[\\s\\S]*onHandledEvent\\((\\d+)\\)")
                .matcher(WebScreens.lastScript(quiz));
        // Fails the test if the page was never sent the back event.
        assertTrue(code.find());
        return Integer.parseInt(code.group(1));
    }

    @Test
    public void backInALoadedSubAppAsksToLeaveOnlyWhenThePageLeavesTheBackEventUnhandled() {
        SubAppWebViewFragment quiz = NavigationTest.launchReadyQuiz(main, server);
        SubAppDuoComBridge quizBridge = WebScreens.bridge(quiz);

        // When the page reports the back event handled, no dialog appears and the sub-app stays
        // active.
        quizBridge.onHandledEvent(backPressedInPage(quiz));
        assertNull(overlay());
        assertTrue(main.isSubAppActive());

        // An unhandled back event falls through to the same leave dialog that a not-yet-ready
        // sub-app shows.
        quizBridge.onUnhandledEvent(backPressedInPage(quiz));
        DialogFragment dialog = overlay();
        assertNotNull(dialog);
        dialog.requireDialog().findViewById(R.id.frg_overlay_gen_yes_no_positive_btn).performClick();
        WebScreens.idleLong();
        assertFalse(main.isSubAppActive());
    }

    @Test
    public void notificationPermissionModalAnswersThePageAndLeadsToTheAppSettings() {
        // The page gets its empty-data answer only after the button is pressed; the app then opens
        // its own details settings screen.
        bridge.presentNotificationPermissionSettingsModal("{\"duoComCallbackReference\":\"np\"}");
        DialogFragment dialog = overlay();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.overlay_notification_permission_heading),
                ((TextView) dialog.requireDialog().findViewById(R.id.frg_overlay_default_heading)).getText().toString());
        dialog.requireDialog().findViewById(R.id.frg_overlay_default_btn).performClick();
        WebScreens.idleLong();
        assertTrue(WebScreens.lastScript(home).contains("(\"np\", {\"data\":{}})"));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
