/*
 * Follows the Duo Connect socket over one signed-in session. It opens after login, and a message
 * the stub relay sends to that socket must show up in JavaScript evaluated on the home page. After
 * logout no open socket may remain.
 */
package se.norsazo.duo.push;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.auth.AuthRunner;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.BasicDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** Duo Connect from the app's start: the socket opens at login and closes at logout, and the relay's messages reach the page. */
@RunWith(RobolectricTestRunner.class)
public class DuoConnectStartTest {
    @Test
    public void duoConnectOpensAtLoginAndItsMessagesReachThePage() throws Exception {
        WebScreens.online();
        DuoMainActivity main = AuthRunner.start(null);
        AuthRunner.addUser("dan@example.se");
        SignedInPushTest.login(main);
        AppRunner.waitUntil(() -> SignedInPushTest.connectedUser() != null);

        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        // The page is loaded, reports ready and the screens idle before the relay sends, since the
        // message is looked for in the page's last evaluated script.
        WebScreens.loaded(home);
        WebScreens.<BasicDuoComBridge>bridge(home).viewReady("{}");
        WebScreens.idleLong();
        // The relay addresses the socket by the access token that connectedUser found.
        AuthRunner.server.connect.relay(SignedInPushTest.connectedUser(), "quiz:question", new JSONObject().put("id", 3));
        AppRunner.waitUntil(() -> String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains("quiz:question"));

        SVTAuth.getInstance().logout();
        // connectedUser gives null only once no token has an open socket left.
        AppRunner.waitUntil(() -> SignedInPushTest.connectedUser() == null);
    }
}
