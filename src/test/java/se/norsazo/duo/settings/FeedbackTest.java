package se.norsazo.duo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.http.FeedbackApiClient;
import se.norsazo.duo.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = MainScreen.server();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private static String send(String message) {
        AtomicReference<String> result = new AtomicReference<>();
        FeedbackApiClient.INSTANCE.sendFeedback(
                new FeedbackApiClient.Feedback("anna@example.com", "Duo - " + message, message, Collections.singletonMap("Typ", "Ge feedback")),
                () -> { result.set("sent"); return null; },
                () -> { result.set("failed"); return null; });
        AppRunner.waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void feedbackReachesTheServerNamedByTheRemoteConfig() {
        MainScreen.start();
        assertEquals("sent", send("Bra app"));
        assertEquals(1, server.feedback.received.size());
        String body = server.feedback.received.get(0);
        assertTrue(body, body.contains("\"email\":\"anna@example.com\"") && body.contains("\"message\":\"Bra app\"")
                && body.contains("\"Typ\":\"Ge feedback\""));
    }

    @Test
    public void refusedFeedbackReportsFailure() {
        MainScreen.start();
        assertEquals("failed", send(""));
        assertTrue(server.feedback.received.isEmpty());
    }
}
