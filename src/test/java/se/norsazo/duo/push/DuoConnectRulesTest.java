/*
 * Checks when the connect service opens its socket and how it turns incoming text into bus events.
 * A Socket subclass of WebSocketService counts connects and pushes text to the listeners the
 * service registered, while the test registers itself on the default EventBus to collect the
 * posted message events. A connect needs foreground, login and network together, and frames
 * without a data object are dropped.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.connect.websocket.DuoConnectMessageEvent;
import se.norsazo.duo.connect.websocket.DuoConnectWebSocketService;
import se.norsazo.duo.connect.websocket.Message;
import se.norsazo.duo.connect.websocket.WebSocketService;

@RunWith(RobolectricTestRunner.class)
public class DuoConnectRulesTest {
    private final List<DuoConnectMessageEvent> events = new ArrayList<>();

    /** The socket as the service sees it: counts connects and lets the test deliver frames. */
    private static class Socket extends WebSocketService {
        /**
         * Counts connect calls; no socket is ever opened.
         */
        int connects;

        @Override
        public void connect() {
            connects++;
        }

        @Override
        public void disconnect() {
        }

        void receive(String text) {
            // Hands the text to every listener the service added, as an incoming frame would.
            for (Listener listener : getListeners()) {
                listener.onNewMessage(text);
            }
        }
    }

    @Subscribe
    public void onMessageEvent(DuoConnectMessageEvent event) {
        events.add(event);
    }

    @After
    public void unregister() {
        // Unregistering keeps the default bus from holding this test instance into the next test.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void connectsOnlyWhenForegroundLoggedInAndOnlineAndPostsParsedMessages() {
        EventBus.getDefault().register(this);
        Socket socket = new Socket();
        DuoConnectWebSocketService service = new DuoConnectWebSocketService(socket);
        service.inForeground();
        service.userLoggedIn();
        // Being in the foreground and logged in is not enough to connect.
        assertEquals(0, socket.connects);
        service.networkConnected();
        // The network is the third condition, and it triggers exactly one connect.
        assertEquals(1, socket.connects);

        socket.receive("{\"type\":\"quiz:question\",\"data\":{\"id\":3}}");
        // A frame with no data posts no event.
        socket.receive("{\"type\":\"quiz:question\"}");
        assertEquals(1, events.size());
        assertEquals("quiz:question", events.get(0).getMessage().getType());
        assertEquals("{\"id\":3}", events.get(0).getMessage().getData());
        // A data value that is not an object parses to null.
        assertNull(Message.fromJSON("{\"type\":\"x\",\"data\":\"not an object\"}"));
    }
}
