/*
 * Tests DuoConnectWebSocketService on its own, with no login flow. A token pair is stored, the
 * service is driven by its foreground, login and network calls, and the stub server's socket table
 * shows whether it connected. This instance collects relay messages through EventBus; it registers
 * in setup and unregisters in teardown. One test relays a message and then drops the socket to
 * check reconnection. The other checks that a connect still in progress is abandoned when the app
 * goes to the background.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.auth.services.TokenPair;
import se.norsazo.duo.auth.services.TokenStorage;
import se.norsazo.duo.connect.websocket.DuoConnectMessageEvent;
import se.norsazo.duo.connect.websocket.DuoConnectWebSocketService;
import se.norsazo.duo.connect.websocket.WebSocketServiceOkHttp;
import se.norsazo.duo.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DuoConnectTest {
    private StubServer server;
    /**
     * A fresh list for each test, since JUnit makes a new instance per test method; events are
     * kept in arrival order.
     */
    private final List<DuoConnectMessageEvent> events = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(DuoConnectMessageEvent event) {
        events.add(event);
    }

    @Before
    public void startApp() throws IOException {
        server = AppRunner.server();
        Activity splash = AppRunner.startFromLauncher();
        // Registration comes after the app has started, so events posted during startup are not
        // collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() throws IOException {
        // Unregistering stops the shared default bus from delivering to this instance after the
        // test ends.
        EventBus.getDefault().unregister(this);
        server.close();
    }

    private boolean connected() {
        // Connected means the stub holds at least one socket under "access-1"; a missing entry
        // counts as none through the empty default set.
        return !server.connect.sockets.getOrDefault("access-1", Set.of()).isEmpty();
    }

    @Test
    public void relayMessagesReachTheAppAndADroppedSocketReconnects() throws Exception {
        // The assertions look for sockets under the stored access token, "access-1".
        TokenStorage.INSTANCE.setTokenPair(new TokenPair("access-1", "refresh-1"));
        DuoConnectWebSocketService connect = new DuoConnectWebSocketService(
                new WebSocketServiceOkHttp(DuoApp.getUrls().getDuoConnectRelay(), DuoApp.getContext()));
        // All three states are reported before the wait; the socket is expected to open once
        // foreground, login and network all hold.
        connect.inForeground();
        connect.userLoggedIn();
        connect.networkConnected();
        AppRunner.waitUntil(this::connected);

        server.connect.relay("access-1", "quiz:question", new JSONObject().put("id", 3));
        AppRunner.waitUntil(() -> !events.isEmpty());
        assertEquals("quiz:question", events.get(0).getMessage().getType());
        // The data arrives as the JSON text of the relayed object and is compared as a string.
        assertEquals("{\"id\":3}", events.get(0).getMessage().getData());

        server.connect.dropAll();
        AppRunner.waitUntil(() -> {
            // Advancing the main looper one second per check lets a reconnect posted with a delay
            // come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return connected();
        });
    }

    @Test
    public void aSocketStillConnectingIsDroppedWhenTheAppGoesToTheBackground() throws Exception {
        TokenStorage.INSTANCE.setTokenPair(new TokenPair("access-1", "refresh-1"));
        DuoConnectWebSocketService connect = new DuoConnectWebSocketService(
                new WebSocketServiceOkHttp(DuoApp.getUrls().getDuoConnectRelay(), DuoApp.getContext()));
        connect.userLoggedIn();
        connect.networkConnected();
        connect.inForeground();
        // The background call follows at once, while the socket may still be connecting. Two real
        // seconds later no socket may be open under the token.
        connect.inBackground();
        Thread.sleep(2000);
        assertFalse(connected());
    }
}
