/*
 * Drives the Settings screen of a signed-in user and checks its switches against the stub push
 * server. The Duo topic switch starts on. The news switch adds and then removes news in this
 * device's subscriptions. The personal push switch starts on, and turning it off unregisters the
 * device's token. POST_NOTIFICATIONS is granted first, so no permission request comes between the
 * switches and the server.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import java.util.Map;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.AuthRunner;
import se.norsazo.duo.ui.SettingsRowUI;
import se.norsazo.duo.stubs.PlayServicesStandIn;

/** Settings' push switches of a signed-in user: the topics and personal push. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    @Test
    public void settingsSwitchesChangeTopicsAndPersonalPush() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DuoMainActivity main = SignedInPushTest.start();
        SignedInPushTest.login(main);
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_settings);
        View settings = main.findViewById(R.id.frg_settings_notification_toggles);
        // Rows are built later than the screen, so the test waits for the news row to exist.
        AppRunner.waitUntil(() -> SignedInPushTest.row(settings, "Nyheter") != null);
        String device = AuthRunner.server.push.deviceTokens.entrySet().stream().filter(d -> d.getValue().equals(PlayServicesStandIn.token))
                .map(Map.Entry::getKey).findFirst().get();
        assertTrue(SignedInPushTest.row(settings, "Duo").getSwitch().isChecked());

        SignedInPushTest.row(settings, "Nyheter").getSwitch().setChecked(true);
        AppRunner.waitUntil(() -> AuthRunner.server.push.subscriptions.get(device).contains("news"));
        // Personal registration of the token is awaited before the personal switch is read and
        // turned off, so the later wait for unregistration tests a real change.
        AppRunner.waitUntil(() -> SignedInPushTest.registered(PlayServicesStandIn.token));
        // This row is found by its heading from the string resources rather than a literal.
        SettingsRowUI personal = SignedInPushTest.row(settings, main.getString(R.string.frg_settings_uno_push_switch_header));
        assertTrue(personal.getSwitch().isChecked());
        personal.getSwitch().setChecked(false);
        AppRunner.waitUntil(() -> !SignedInPushTest.registered(PlayServicesStandIn.token));
        SignedInPushTest.row(settings, "Nyheter").getSwitch().setChecked(false);
        AppRunner.waitUntil(() -> !AuthRunner.server.push.subscriptions.get(device).contains("news"));
    }
}
