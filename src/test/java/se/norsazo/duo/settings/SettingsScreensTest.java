/*
 * Drives the Settings tab of the started main screen and its sub-screens: terms, debug info,
 * experiments, terms loaded from the server, the notification sound switch, the hidden memory
 * overlay and the offline block. shown treats a missing view as not shown and otherwise uses
 * isShown, so a view inside a hidden parent counts as hidden. back presses back on the activity
 * and idles the looper so fragment changes have run. Some tests start a second main screen to
 * check that a preference or hidden feature carries over into the next start.
 */
package se.norsazo.duo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.abisko.AbiskoManager;
import se.norsazo.duo.abisko.Experiment;
import se.norsazo.duo.events.HiddenFeatureEvent;
import se.norsazo.duo.helpers.SharedUserPrefs;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.ui.SettingsNavigationViewModel;
import se.norsazo.duo.ui.SettingsRowUI;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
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

    /**
     * findViewById returns null once a sub-screen's fragment is gone, and that counts as not
     * shown.
     */
    private static boolean shown(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private void back() {
        main.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsTabShowsItsRowsAndTheDuoTermsScreenWithBack() {
        MainScreen.openSettingsTab(main);
        // Both the feedback row and the terms row must be visible on the tab.
        assertTrue(shown(main, R.id.frg_settings_feedback) && shown(main, R.id.frg_settings_uno_terms));
        String version = ((TextView) main.findViewById(R.id.frg_settings_version_info)).getText().toString();
        // The version text must start with the prefix string and contain the app's version; the
        // text itself is the failure message.
        assertTrue(version, version.startsWith(main.getString(R.string.frg_settings_version_pre)) && version.contains("8.6.4"));

        main.findViewById(R.id.frg_settings_duo_terms).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The terms screen replaces the settings list rather than stacking visibly over it.
        assertTrue(shown(main, R.id.frg_duo_terms_content_container) && !shown(main, R.id.frg_settings_feedback));
        assertTrue(((ViewGroup) main.findViewById(R.id.frg_duo_terms_content_container)).getChildCount() > 0);
        // One back returns from the terms sub-screen to the settings list.
        back();
        assertTrue(shown(main, R.id.frg_settings_feedback) && !shown(main, R.id.frg_duo_terms_content_container));

        // With no sub-screen left, a further back finishes the activity.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnAnotherTabIsThatTabsNotTheHiddenSettingsSubViews() {
        MainScreen.openSettingsTab(main);
        // The terms sub-screen is opened and then the Home tab is chosen, so back must finish the
        // activity instead of popping the Settings tab's hidden sub-screen.
        main.findViewById(R.id.frg_settings_duo_terms).performClick();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_home);
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void memoryOverlayShowsAfterSevenTapsAndTheHiddenCodeAndAgainAtNextStart() {
        MainScreen.openSettingsTab(main);
        View version = main.findViewById(R.id.frg_settings_version_info);
        // Six taps show nothing; the seventh opens the code dialog, counted by comparing shown
        // dialogs before and after it.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        int dialogs = ShadowDialog.getShownDialogs().size();
        version.performClick();
        android.app.Dialog codeDialog = MainScreen.latestDialog();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(codeDialog.isShowing());
        ((EditText) codeDialog.findViewById(R.id.secret_code_input)).setText("795431");
        // The dialog acts on the typed text alone, with no button: a wrong code leaves it open,
        // and the code typed next closes it and shows the debug overlay.
        assertTrue(codeDialog.isShowing());
        ((EditText) codeDialog.findViewById(R.id.secret_code_input)).setText("795432");
        assertFalse(codeDialog.isShowing());
        View overlay = main.findViewById(R.id.main_overlay_debug_info_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The heap line must be filled in, shown by its MB unit.
        assertTrue(((TextView) main.findViewById(R.id.main_overlay_debug_info_heap_info)).getText().toString().contains("MB"));

        // A fresh start shows the overlay again, so the setting is kept beyond one screen.
        DuoMainActivity next = MainScreen.start();
        assertEquals(View.VISIBLE, next.findViewById(R.id.main_overlay_debug_info_container).getVisibility());
        // The visibility is checked right after the post with no looper idle, so the hide must
        // happen while the post is delivered.
        EventBus.getDefault().post(HiddenFeatureEvent.HIDE);
        assertEquals(View.GONE, next.findViewById(R.id.main_overlay_debug_info_container).getVisibility());
    }

    @Test
    public void debugInfoShowsVersionAndDeviceAndCopiesThem() {
        MainScreen.openSettingsTab(main);
        // the Debug-info row sits in the hidden advanced section
        ((ViewGroup) main.findViewById(R.id.frg_settings_advanced_layout)).getChildAt(0).performClick();
        // The row is clicked even though its section is hidden, because performClick ignores
        // visibility.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View view = main.findViewById(R.id.debug_info_text).getRootView();
        assertTrue(shown(main, R.id.debug_info_text));
        String text = ((TextView) view.findViewById(R.id.debug_info_text)).getText().toString();
        // The text must hold the version line and the device id from the device preferences.
        assertTrue(text, text.contains("8.6.4 (378) prod") && text.contains(DuoApp.getDevicePreferences().getDeviceId()));
        // The button copies the exact shown text to the clipboard and confirms with a toast.
        view.findViewById(R.id.debug_info_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.frg_settings_debug_info_copy_success), ShadowToast.getTextOfLatestToast());
        back();
        assertTrue(shown(main, R.id.frg_settings_feedback) && !shown(main, R.id.debug_info_text));
    }

    @Test
    public void experimentsListsTheActiveOnes() {
        // Only the first experiment has true as its third argument, and only that one must be
        // listed.
        AbiskoManager.getInstance().setExperiments(Arrays.asList(
                new Experiment("newHome", "B", true, null, null), new Experiment("oldQuiz", "A", false, null, null)));
        MainScreen.openSettingsTab(main);
        // the Developer options' row, built in debug builds only
        new ViewModelProvider(main).get(SettingsNavigationViewModel.class).openActiveExperiments();
        // The view model call opens the list directly, since its row is only present in debug
        // builds.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.frg_experiments_listview);
        assertTrue(list.isShown());
        // Lays out the adapter's rows so the list has child views to count.
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        assertEquals("newHome", ((TextView) list.getChildAt(0).findViewById(R.id.experiment_title)).getText().toString());
        assertEquals("B", ((TextView) list.getChildAt(0).findViewById(R.id.experiment_current_variant)).getText().toString());
        back();
        assertTrue(shown(main, R.id.frg_settings_feedback) && !shown(main, R.id.frg_experiments_listview));
    }

    @Test
    public void unoTermsShowReadOnlyFromTheServerAndBackLeavesThem() {
        MainScreen.openSettingsTab(main);
        main.findViewById(R.id.frg_settings_uno_terms).performClick();
        // The terms come from the server, so the test waits until the container is shown and
        // filled.
        AppRunner.waitUntil(() -> shown(main, R.id.frg_uno_terms_content_container)
                && ((ViewGroup) main.findViewById(R.id.frg_uno_terms_content_container)).getChildCount() > 0);
        assertFalse(shown(main, R.id.frg_settings_feedback));
        assertEquals(main.getString(R.string.frg_settings_uno_terms),
                ((TextView) main.findViewById(R.id.frg_uno_terms_heading)).getText().toString());
        ViewGroup terms = main.findViewById(R.id.frg_uno_terms_content_container);
        // The first child shows the auth stub's termsVersion after a fixed prefix.
        assertEquals("Villkor version " + server.auth.termsVersion, ((TextView) terms.getChildAt(0)).getText().toString());
        // Opened from settings the terms are read-only: confirm, reject and back buttons are all
        // hidden.
        assertFalse(shown(main, R.id.frg_uno_terms_confirm_button) || shown(main, R.id.frg_uno_terms_reject_button)
                || shown(main, R.id.frg_uno_terms_back_btn));
        back();
        assertTrue(shown(main, R.id.frg_settings_feedback) && !shown(main, R.id.frg_uno_terms_content_container));
    }

    /**
     * The sound switch is the last row of the notification section.
     */
    private static SettingsRowUI soundRow(DuoMainActivity screen) {
        ViewGroup notifications = screen.findViewById(R.id.frg_settings_notification_layout);
        return (SettingsRowUI) notifications.getChildAt(notifications.getChildCount() - 1);
    }

    @Test
    public void notificationSoundSwitchIsKeptForPushesAndShownAtTheNextStart() {
        MainScreen.openSettingsTab(main);
        assertEquals("Ljud för meddelanden", soundRow(main).getHeading().getText().toString());
        // The sound switch starts unchecked.
        assertFalse(soundRow(main).getSwitch().isChecked());
        soundRow(main).getSwitch().performClick();
        // One click turns the stored preference on.
        assertTrue(SharedUserPrefs.Companion.getInstance().isNotificationSoundEnabled());

        // The next start reads the stored value, so its switch starts checked, and a click turns
        // it off again.
        DuoMainActivity next = MainScreen.start();
        MainScreen.openSettingsTab(next);
        assertTrue(soundRow(next).getSwitch().isChecked());
        soundRow(next).getSwitch().performClick();
        assertFalse(SharedUserPrefs.Companion.getInstance().isNotificationSoundEnabled());
    }

    /** The device's network reaches the internet or not, and Android tells the receivers. */
    private void internet(boolean reachable) {
        // Sets the active network's capabilities with or without INTERNET, then sends
        // CONNECTIVITY_ACTION and idles so the receivers have updated the screen.
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (reachable) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void noInternetBlockReplacesTheNotificationSettingsWhileOffline() {
        MainScreen.openSettingsTab(main);
        internet(false);
        // Offline, the no-internet block replaces the notification section, and going back online
        // restores it.
        assertTrue(shown(main, R.id.frg_settings_no_internet) && !shown(main, R.id.frg_settings_notification_layout));
        internet(true);
        assertTrue(!shown(main, R.id.frg_settings_no_internet) && shown(main, R.id.frg_settings_notification_layout));
    }
}
