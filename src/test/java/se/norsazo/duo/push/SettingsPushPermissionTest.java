/*
 * Taps the news switch in Settings twice without granting POST_NOTIFICATIONS. The first tap makes
 * the activity request the permission, and the test answers with a denial through Robolectric's
 * activity-result shadow. The second tap must not ask again; it shows an overlay whose button
 * opens the app's system details screen. The switch stays off throughout. Teardown closes the web
 * screens before the server.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.WebScreens;

/** A topic switch in Settings asks for the push permission once; after a denial it shows the overlay that leads to the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPushPermissionTest {
    private StubServer server;

    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    @Test
    public void aDeniedPermissionTurnsTheSwitchOffAndLeadsToTheSettings() throws IOException {
        server = AppRunner.server();
        // The main screen starts without a sign-in.
        DuoMainActivity main = WebScreens.startMain();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_settings);
        View settings = main.findViewById(R.id.frg_settings_notification_toggles);
        AppRunner.waitUntil(() -> SignedInPushTest.row(settings, "Nyheter") != null);
        SwitchCompat news = SignedInPushTest.row(settings, "Nyheter").getSwitch();

        news.performClick();
        // The permission request goes out as an activity started for result. The denial is
        // returned as a result intent with the platform's request-permissions extras: the names
        // that were asked for and a single PERMISSION_DENIED.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        assertFalse(news.isChecked());
        // A first denial only turns the switch off and shows no overlay.
        assertNull(overlay(main));

        news.performClick();
        // The second tap shows no new request. The switch stays off and the overlay appears
        // instead.
        assertFalse(news.isChecked());
        DialogFragment dialog = overlay(main);
        assertEquals(main.getString(R.string.overlay_notification_permission_heading),
                ((TextView) dialog.requireDialog().findViewById(R.id.frg_overlay_default_heading)).getText().toString());
        dialog.requireDialog().findViewById(R.id.frg_overlay_default_btn).performClick();
        // The screens idle after the button tap, so the settings activity is started before it is
        // read.
        WebScreens.idleLong();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /**
     * Idles the web screens first so a pending fragment transaction can land, then looks up the
     * fragment tagged "overlay". Null means no overlay is shown.
     */
    private static DialogFragment overlay(DuoMainActivity main) {
        WebScreens.idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("overlay");
    }
}
