/*
 * Drives the home web screen's bridge with JSON option strings for reading and subscribing push
 * topics, then waits for the matching callback in the page's last evaluated JavaScript, keyed by
 * each call's duoComCallbackReference. The StubServer's push stub keeps, per device key, the set
 * of topics subscribed, so the test can compare what the page is told with what the server holds.
 * The calls must run in this order: the first status call brings up the topic service and
 * registration, and the later checks reuse the device key read after it.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertTrue;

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
import se.norsazo.duo.web.duocom.DuoComCallbackResponse;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** The home page asks for a topic's status and subscribes to a topic through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class TopicsBridgeTest {
    /**
     * Assigned at the start of the test and closed in stop; the assertions read the push stub's
     * subscriptions map straight from it.
     */
    private StubServer server;

    /**
     * Runs after each test, closing the web screens before the server.
     */
    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    @Test
    public void thePageReadsAndSubscribesTopics() throws IOException {
        // The server is started before the main activity is launched.
        server = AppRunner.server();
        DuoMainActivity main = WebScreens.startMain();
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        BasicDuoComBridge bridge = WebScreens.bridge(home);

        // the first call makes the topic service, which registers the new device and subscribes it to "Duo"
        bridge.getStatusForTopic("{\"duoComCallbackReference\":\"a\",\"topicId\":\"news\"}");
        // Nothing has subscribed to "news" yet, so its status is false; the later "news" checks
        // depend on this starting point.
        AppRunner.waitUntil(() -> answered(home, "(\"a\", {\"data\":{\"status\":false}})"));
        // Subscription happens asynchronously after registration, so the test waits until some
        // device's topic set holds "duo".
        AppRunner.waitUntil(() -> server.push.subscriptions.values().stream().anyMatch(s -> s.contains("duo")));
        // The key of the registration just made; the subscribe check further down looks up this
        // device's topic set.
        String device = server.push.subscriptions.keySet().iterator().next();
        // "duo" now reads true because it was subscribed without any call from the page.
        bridge.getStatusForTopic("{\"duoComCallbackReference\":\"b\",\"topicId\":\"duo\"}");
        AppRunner.waitUntil(() -> answered(home, "(\"b\", {\"data\":{\"status\":true}})"));

        // A subscribe answers with the empty data response rather than with a status.
        bridge.subscribeToTopic("{\"duoComCallbackReference\":\"c\",\"topicId\":\"news\"}");
        AppRunner.waitUntil(() -> answered(home, "(\"c\", " + DuoComCallbackResponse.EMPTY_DATA_RESPONSE + ")"));
        // Checked right after the callback, so the server must already record the topic by the
        // time the page is answered.
        assertTrue(server.push.subscriptions.get(device).contains("news"));
        // Reading the status back shows that the app now sees the new subscription as well.
        bridge.getStatusForTopic("{\"duoComCallbackReference\":\"d\",\"topicId\":\"news\"}");
        AppRunner.waitUntil(() -> answered(home, "(\"d\", {\"data\":{\"status\":true}})"));

        // a topic the API does not offer, and a call without a topic
        bridge.getStatusForTopic("{\"duoComCallbackReference\":\"e\",\"topicId\":\"sport\"}");
        // A topic the server does not offer gives GET_STATUS_FAILED rather than a false status.
        AppRunner.waitUntil(() -> answered(home, "(\"e\", " + DuoComCallbackResponse.GET_STATUS_FAILED + ")"));
        bridge.subscribeToTopic("{\"duoComCallbackReference\":\"f\"}");
        // Options without topicId are answered with INVALID_OPTIONS_ERROR.
        AppRunner.waitUntil(() -> answered(home, "(\"f\", " + DuoComCallbackResponse.INVALID_OPTIONS_ERROR + ")"));
    }

    /**
     * Only the last evaluated script is inspected, so each wait must finish before the next bridge
     * call, or a newer script would hide the one sought; it is null until a script runs, and a
     * substring match ignores the text around the callback.
     */
    private static boolean answered(HomeWebViewFragment home, String answer) {
        String script = WebScreens.page(home).getLastEvaluatedJavascript();
        return script != null && script.contains(answer);
    }
}
