package se.norsazo.duo.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.AuthRunner;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.ui.SettingsRowUI;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.BasicDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** Push and Duo Connect of a signed-in user: Firebase's new token, the page's and Settings' switches, login and logout, the relay's messages. */
@RunWith(RobolectricTestRunner.class)
public class SignedInPushTest {
    private boolean registered(String token) {
        return AuthRunner.server.push.personalDevices.values().stream().anyMatch(devices -> devices.contains(token));
    }

    private DuoMainActivity startWithToken(String token) throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        AuthRunner.addUser("dan@example.se");
        Robolectric.setupService(DuoFirebaseMessagingService.class).onNewToken(token);
        AppRunner.waitUntil(() -> AuthRunner.server.push.deviceTokens.containsValue(token));
        return main;
    }

    /** The Settings row with this heading, once shown. */
    private static SettingsRowUI row(View view, String heading) {
        if (view instanceof SettingsRowUI && heading.contentEquals(((SettingsRowUI) view).getHeading().getText())) {
            return (SettingsRowUI) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SettingsRowUI found = row(((ViewGroup) view).getChildAt(i), heading);
            if (found != null) return found;
        }
        return null;
    }

    private void login(DuoMainActivity main) {
        boolean[] done = new boolean[1];
        SVTAuth.getInstance().login((user, state, isAdequate) -> done[0] = user != null);
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, "dan@example.se");
        AppRunner.waitUntil(() -> done[0]);
    }

    @Test
    public void theSignedInUsersDeviceIsRegisteredWhileAllowed() throws Exception {
        DuoMainActivity main = startWithToken("fcm-1");
        login(main);

        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        BasicDuoComBridge bridge = WebScreens.bridge(home);
        bridge.getStatusForPersonalPushNotifications("{\"duoComCallbackReference\":\"s\"}");
        WebScreens.idle();
        assertTrue(WebScreens.page(home).getLastEvaluatedJavascript().contains("\"enabled\":false"));
        bridge.enablePersonalPushNotifications("{\"duoComCallbackReference\":\"e\"}");
        AppRunner.waitUntil(() -> registered("fcm-1"));
        bridge.getStatusForPersonalPushNotifications("{\"duoComCallbackReference\":\"t\"}");
        WebScreens.idle();
        assertTrue(WebScreens.page(home).getLastEvaluatedJavascript().contains("\"enabled\":true"));

        SVTAuth.getInstance().logout();
        AppRunner.waitUntil(() -> !registered("fcm-1"));
        login(main);
        AppRunner.waitUntil(() -> registered("fcm-1"));
    }

    @Test
    public void settingsSwitchesChangeTopicsAndPersonalPush() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DuoMainActivity main = startWithToken("fcm-2");
        login(main);
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_settings);
        View settings = main.findViewById(R.id.frg_settings_notification_toggles);
        AppRunner.waitUntil(() -> row(settings, "Nyheter") != null);
        String device = AuthRunner.server.push.deviceTokens.entrySet().stream().filter(d -> d.getValue().equals("fcm-2"))
                .map(Map.Entry::getKey).findFirst().get();
        assertTrue(row(settings, "Duo").getSwitch().isChecked());

        row(settings, "Nyheter").getSwitch().setChecked(true);
        AppRunner.waitUntil(() -> AuthRunner.server.push.subscriptions.get(device).contains("news"));
        AppRunner.waitUntil(() -> registered("fcm-2"));
        SettingsRowUI personal = row(settings, main.getString(R.string.frg_settings_uno_push_switch_header));
        assertTrue(personal.getSwitch().isChecked());
        personal.getSwitch().setChecked(false);
        AppRunner.waitUntil(() -> !registered("fcm-2"));
        row(settings, "Nyheter").getSwitch().setChecked(false);
        AppRunner.waitUntil(() -> !AuthRunner.server.push.subscriptions.get(device).contains("news"));
    }

    /** The access token of the user whose Duo Connect socket is open, or null. */
    private static String connectedUser() {
        return AuthRunner.server.connect.sockets.entrySet().stream().filter(open -> !open.getValue().isEmpty())
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    @Test
    public void duoConnectOpensAtLoginAndItsMessagesReachThePage() throws Exception {
        WebScreens.online();
        DuoMainActivity main = AuthRunner.start(null);
        AuthRunner.addUser("dan@example.se");
        login(main);
        AppRunner.waitUntil(() -> connectedUser() != null);

        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        WebScreens.loaded(home);
        WebScreens.<BasicDuoComBridge>bridge(home).viewReady("{}");
        WebScreens.idleLong();
        AuthRunner.server.connect.relay(connectedUser(), "quiz:question", new JSONObject().put("id", 3));
        AppRunner.waitUntil(() -> String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains("quiz:question"));

        SVTAuth.getInstance().logout();
        AppRunner.waitUntil(() -> connectedUser() == null);
    }
}
