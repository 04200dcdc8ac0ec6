/*
 * Tests the dialogs of the OverlayManager singleton on the started main screen: the verify overlay
 * and its four ways of answering, the microphone-denied overlays reached through PermissionHelper
 * and the activity's permission result, the notification intro's display limit across app starts,
 * and the audio-sync listening overlay. Each test shows an overlay, takes it as the latest dialog,
 * acts on it, lets the looper run through MainScreen.latestDialog, and then checks the
 * ResponseType given to the callback and that no overlay stays active.
 */
package se.norsazo.duo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kotlin.Unit;

import org.robolectric.shadows.ShadowDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.audiosync.PermissionHelper;
import se.norsazo.duo.helpers.overlay.OverlayManager;
import se.norsazo.duo.helpers.overlay.OverlayManager.ResponseType;
import se.norsazo.duo.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
    private StubServer server;
    private DuoMainActivity main;

    @Before
    public void startApp() throws Exception {
        server = AppRunner.server();
        main = MainScreen.start();
    }

    @After
    public void stopServer() throws Exception {
        MainScreen.closeAll();
        server.close();
    }

    /** Shows the verify overlay as the bridge does, taps on it and returns the answer once it has closed. */
    private ResponseType verify(Consumer<Dialog> tap) {
        // The verify overlay takes its title, message and button labels from these bundle keys.
        Bundle args = new Bundle();
        args.putString("title", "Radera?");
        args.putString("message", "Vill du radera ditt svar?");
        args.putString("approveButton", "Ja");
        args.putString("declineButton", "Nej");
        AtomicReference<ResponseType> answer = new AtomicReference<>();
        // The callback keeps only the ResponseType; the data argument is ignored.
        OverlayManager.getInstance().show("verify", (type, data) -> answer.set(type), args);
        Dialog overlay = MainScreen.latestDialog();
        assertEquals("Vill du radera ditt svar?", ((TextView) overlay.findViewById(R.id.frg_overlay_verify_message)).getText().toString());
        tap.accept(overlay);
        // Idles again so the dismissal and the callback have run before the checks below.
        MainScreen.latestDialog();
        // Both the dialog and the manager's active flag must be cleared, or the next show would
        // start from a stale state.
        assertFalse(overlay.isShowing() || OverlayManager.getInstance().getHasActiveOvelay());
        return answer.get();
    }

    @Test
    public void overlayButtonsAnswerWithTheirResultCodesAndClose() {
        // Runs verify four times in a row, each on a fresh overlay: positive and negative buttons,
        // back giving CANCEL, and the master close button giving CLOSE.
        assertEquals(ResponseType.POSITIVE, verify(o -> o.findViewById(R.id.frg_overlay_verify_positive_btn).performClick()));
        assertEquals(ResponseType.NEGATIVE, verify(o -> o.findViewById(R.id.frg_overlay_verify_negative_btn).performClick()));
        assertEquals(ResponseType.CANCEL, verify(Dialog::onBackPressed));
        assertEquals(ResponseType.CLOSE, verify(o -> o.findViewById(R.id.frg_overlay_master_closeBtn).performClick()));
    }

    /** A sub-app asks for the microphone and the user denies it. */
    private Dialog denyMicrophone(boolean androidWouldAskAgain) {
        // Sets whether Android would ask again after a denial: true leads to the soft-denied
        // overlay, false to the overlay that leads to the app settings.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, androidWouldAskAgain);
        // The granted callback just returns Unit.INSTANCE; the third argument is null.
        PermissionHelper.askMicrophonePermission(main, () -> Unit.INSTANCE, null);
        // The denial is delivered by hand with the request code the helper used, so the activity
        // matches the result to this request.
        int requestCode = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        return MainScreen.latestDialog();
    }

    @Test
    public void deniedMicrophoneIsExplainedThenLeadsToTheAppSettings() {
        // A soft denial shows the default overlay with the soft-denied heading, and its button
        // only closes it.
        Dialog soft = denyMicrophone(true);
        assertEquals(main.getString(R.string.overlay_mic_permision_softDenied_title),
                ((TextView) soft.findViewById(R.id.frg_overlay_default_heading)).getText().toString());
        soft.findViewById(R.id.frg_overlay_default_btn).performClick();
        MainScreen.latestDialog();
        assertFalse(soft.isShowing() || OverlayManager.getInstance().getHasActiveOvelay());

        // A denial Android will not ask about again shows an overlay whose go_to_settings button
        // leaves the app.
        Dialog permanent = denyMicrophone(false);
        permanent.findViewById(R.id.go_to_settings).performClick();
        MainScreen.latestDialog();
        assertFalse(permanent.isShowing());
        // The click must have started the application-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(OverlayManager.getInstance().getHasActiveOvelay());
    }

    @Test
    public void notificationIntroIsNotShownPastItsDisplayLimitEvenAtTheNextStart() {
        AtomicReference<ResponseType> answer = new AtomicReference<>();
        // The first show of the intro is allowed.
        assertEquals(OverlayManager.SHOW_OK, OverlayManager.getInstance().show("notificationInfo", (type, data) -> answer.set(type)));
        Dialog intro = MainScreen.latestDialog();
        assertTrue(intro.isShowing());
        intro.findViewById(R.id.frg_overlay_notification_intro_positive_btn).performClick();
        MainScreen.latestDialog();
        assertEquals(ResponseType.POSITIVE, answer.get());
        assertFalse(intro.isShowing() || OverlayManager.getInstance().getHasActiveOvelay());

        // Two rounds: in each, show is refused with the display-limit code and adds no dialog,
        // then a new main screen is started, so the second round proves the count survives a
        // restart.
        for (int start = 0; start < 2; start++) {
            // Dialogs shown so far, so a refused show can be seen to add none.
            int dialogs = ShadowDialog.getShownDialogs().size();
            assertEquals(OverlayManager.SHOW_DENIED_DISPLAY_LIMIT_EXCEEDED,
                    OverlayManager.getInstance().show("notificationInfo", (type, data) -> { }));
            MainScreen.latestDialog();
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
            // the count is kept: the app started anew denies it too
            MainScreen.start();
            // Lets the new start finish before the next round.
            MainScreen.latestDialog();
        }
        assertFalse(OverlayManager.getInstance().getHasActiveOvelay());
    }

    @Test
    public void audioSyncListeningOverlayIgnoresBackAndItsStopButtonAnswersPositive() {
        AtomicReference<ResponseType> answer = new AtomicReference<>();
        // The listening overlay reports through the same callback style as the others.
        OverlayManager.getInstance().show("audiosyncListening", (type, data) -> answer.set(type));
        Dialog listening = MainScreen.latestDialog();
        assertEquals(main.getString(R.string.overlay_audiosync_duo_listening_cancel),
                ((TextView) listening.findViewById(R.id.cancel)).getText().toString());
        // Back is ignored: the overlay stays showing and no answer is given.
        listening.onBackPressed();
        MainScreen.latestDialog();
        assertTrue(listening.isShowing() && answer.get() == null);

        // The button with id cancel answers POSITIVE, not CANCEL.
        listening.findViewById(R.id.cancel).performClick();
        MainScreen.latestDialog();
        assertEquals(ResponseType.POSITIVE, answer.get());
        assertFalse(listening.isShowing() || OverlayManager.getInstance().getHasActiveOvelay());
    }
}
