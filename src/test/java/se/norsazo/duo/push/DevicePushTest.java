/*
 * Drives the home page's push bridge calls and reads each reply from the last script run in the
 * page. The permission request goes out as an activity for result, so answer plays the user's
 * choice back into the activity the way Android returns it, granting the permission first when the
 * choice is 0. Replies use 0 for granted or enabled and -1 for denied or disabled. The channel's
 * state changes only when the test creates the app's channel with no importance.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.BasicDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** The home page asks for the device's push permission and reads it and the notification channel's state. */
@RunWith(RobolectricTestRunner.class)
public class DevicePushTest {
    /**
     * Created in the test and closed after it, together with the web screens.
     */
    private StubServer server;

    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    @Test
    public void thePageAsksForThePushPermissionAndReadsTheChannel() throws IOException {
        server = AppRunner.server();
        DuoMainActivity main = WebScreens.startMain();
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        BasicDuoComBridge bridge = WebScreens.bridge(home);

        bridge.getStatusForDevicePushNotifications("{\"duoComCallbackReference\":\"a\"}");
        // Before any request the permission reads as not enabled, -1.
        assertAnswer(home, "(\"a\", {\"data\":{\"enabled\":-1}})");
        bridge.enableDevicePushNotifications("{\"duoComCallbackReference\":\"b\"}");
        answer(main, -1);
        // A denial is reported as -1.
        assertAnswer(home, "(\"b\", {\"data\":{\"result\":-1}})");
        bridge.enableDevicePushNotifications("{\"duoComCallbackReference\":\"c\"}");
        answer(main, 0);
        assertAnswer(home, "(\"c\", {\"data\":{\"result\":0}})");
        bridge.getStatusForDevicePushNotifications("{\"duoComCallbackReference\":\"d\"}");
        // After the grant the status also reads 0.
        assertAnswer(home, "(\"d\", {\"data\":{\"enabled\":0}})");

        // the app's channel, on until the user turns it off in the system's settings
        bridge.getStatusForDevicePushNotificationChannel("{\"duoComCallbackReference\":\"e\"}");
        // With no channel created yet, the status is 0.
        assertAnswer(home, "(\"e\", {\"data\":{\"enabled\":0}})");
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        // Creating the channel under the same id with IMPORTANCE_NONE turns it off.
        manager.createNotificationChannel(new NotificationChannel("DEFAULT_NOTIFICATION_CHANNEL", "Duo", NotificationManager.IMPORTANCE_NONE));
        bridge.getStatusForDevicePushNotificationChannel("{\"duoComCallbackReference\":\"f\"}");
        // Reads -1 once the channel's importance is none.
        assertAnswer(home, "(\"f\", {\"data\":{\"enabled\":-1}})");
    }

    /** The user answers the system's question for POST_NOTIFICATIONS (0 granted, -1 denied), which Android hands back as an activity result. */
    private static void answer(DuoMainActivity main, int result) {
        // The request must have asked for POST_NOTIFICATIONS first.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // Only a grant changes the application's permission state, so a later status read sees it.
        if (result == 0) {
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Delivers the result to the activity the request started, with the permission names and
        // results extras the system's permission screen sends back.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private static void assertAnswer(HomeWebViewFragment home, String answer) {
        // Checks containment, so the reply may sit inside a larger callback script.
        String script = WebScreens.lastScript(home);
        assertTrue(script, script.contains(answer));
    }
}
