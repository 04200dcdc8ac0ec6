/*
 * Drives one signed-in session against the stub server. Settings stored for the user before login
 * must reach the app's storage. The sub-app the user opens and then closes must appear in, then
 * leave, the reported location. A relay that rejects the socket's access token must end with a
 * socket under a different token. The steps share one app instance, so each relies on the login
 * and socket that the earlier ones set up.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.auth.AuthRunner;
import se.norsazo.duo.connect.DuoConnectService;
import se.norsazo.duo.stubs.ConnectStub;
import se.norsazo.duo.web.NavigationTest;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.SubAppDuoComBridge;
import se.norsazo.duo.web.fragments.SubAppWebViewFragment;

/** Duo Connect's REST calls and a relay that rejects the token, from the app's start with a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class DuoConnectSessionTest {
    @Test
    public void settingsAtLoginSubAppLocationAndReconnectWithARefreshedToken() throws Exception {
        WebScreens.online();
        DuoMainActivity main = AuthRunner.start(null);
        String user = AuthRunner.addUser("dan@example.se").id;
        ConnectStub connect = AuthRunner.server.connect;
        // the user allowed sharing the location on another device
        connect.settings.put(user, new JSONObject().put("shareLocation", true));
        SignedInPushTest.login(main);
        AppRunner.waitUntil(() -> DuoConnectService.INSTANCE.getStorage().isUserLocationAllowed());

        SubAppWebViewFragment quiz = NavigationTest.launchQuiz(main, AuthRunner.server);
        // Locations are keyed by user id, and the wait needs a report that names the quiz sub-app,
        // not just any report.
        AppRunner.waitUntil(() -> connect.locations.containsKey(user) && "quiz".equals(connect.locations.get(user).optString("subApp")));
        WebScreens.<SubAppDuoComBridge>bridge(quiz).closeView("{}");
        // Each check first idles the web screens, so work queued by closing the view can run
        // between checks. The latest report must carry a null subApp.
        AppRunner.waitUntil(() -> {
            WebScreens.idle();
            return connect.locations.get(user).isNull("subApp");
        });

        // the relay rejects the socket's token: the app refreshes its session and connects with the new one
        AppRunner.waitUntil(() -> SignedInPushTest.connectedUser() != null);
        String first = SignedInPushTest.connectedUser();
        // The current token is added to the rejected set before every socket is dropped. A
        // reconnect with that same token then fails, so only a refreshed token can open a socket
        // again.
        connect.rejectedTokens.add(first);
        connect.dropAll();
        AppRunner.waitUntil(() -> {
            // Each check advances the main looper by one second, so reconnect attempts posted
            // there with a delay come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return SignedInPushTest.connectedUser() != null;
        });
        // connectedUser returns the key of the open socket, which is its access token, so a
        // different value shows the token was refreshed.
        assertTrue(!first.equals(SignedInPushTest.connectedUser()));
    }
}
