/*
 * Starts the app from the launcher against AppRunner's server, with the first push registration
 * refused. One test then follows the push service through several steps: registering the token
 * again, getting the "duo" topic, subscribing to a topic, reading it back, unsubscribing and
 * changing the token. Each step is checked both in PushStub's maps and in the service's LiveData
 * statuses.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.web.duocom.DuoComCallbackResponse;
import se.norsazo.duo.stubs.PlayServicesStandIn;
import se.norsazo.duo.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTopicsTest {
    private StubServer server;

    @Before
    public void startApp() throws IOException {
        server = AppRunner.server();
        server.push.refusedRegistrations = 1; // the first registration finds the service out of reach
        AppRunner.startFromLauncher();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    @Test
    public void theStartRegistersTheTokenSubscribesDuoAndChangesTopics() {
        PushService push = Push.getService();

        // at start Firebase hands on the device's token; it is registered at the second try, and
        // the device is new to the API and gets the "Duo" topic
        AppRunner.waitUntil(() -> server.push.subscriptions.values().stream().anyMatch(s -> s.contains("duo")));
        // Only one device has registered, so the first key is its id.
        String id = server.push.deviceTokens.keySet().iterator().next();
        assertEquals(PlayServicesStandIn.token, server.push.deviceTokens.get(id));
        // The counter has reached 0, so the refused registration was spent and a later attempt
        // succeeded.
        assertEquals(0, server.push.refusedRegistrations);
        AppRunner.waitUntil(() -> push.getTopicsLiveData().getValue() != null
                && push.getSubscriptionStatus("duo").getValue() == SubscriptionStatus.SUBSCRIBED);

        List<String> answers = new ArrayList<>();
        push.subscribeToTopic("news", answers::add);
        AppRunner.waitUntil(() -> !answers.isEmpty());
        // Subscribing answers its callback with the empty data response, and the server already
        // holds the topic when it does.
        assertEquals(DuoComCallbackResponse.EMPTY_DATA_RESPONSE, answers.get(0));
        assertTrue(server.push.subscriptions.get(id).contains("news"));
        AppRunner.waitUntil(() -> push.getSubscriptionStatus("news").getValue() == SubscriptionStatus.SUBSCRIBED);

        List<SubscriptionStatus> statuses = new ArrayList<>();
        // A failure adds null, so the wait ends either way and the assertion tells the two
        // outcomes apart.
        push.getTopic("news", new TopicCallback() {
            @Override
            public void failedToGetTopicStatus() {
                statuses.add(null);
            }

            @Override
            public void withTopicStatus(Topic topic, SubscriptionStatus status) {
                statuses.add(status);
            }
        });
        AppRunner.waitUntil(() -> !statuses.isEmpty());
        assertEquals(SubscriptionStatus.SUBSCRIBED, statuses.get(0));

        push.unsubscribeFromTopic("news");
        AppRunner.waitUntil(() -> !server.push.subscriptions.get(id).contains("news"));
        AppRunner.waitUntil(() -> push.getSubscriptionStatus("news").getValue() == SubscriptionStatus.UNSUBSCRIBED);

        // a new token keeps the device (and its subscriptions)
        push.withToken("token-2");
        // PushStub's register keeps a known device id and only replaces its token, so the same id
        // now maps to "token-2" and no second device appears.
        AppRunner.waitUntil(() -> "token-2".equals(server.push.deviceTokens.get(id)));
        assertEquals(1, server.push.deviceTokens.size());
    }
}
