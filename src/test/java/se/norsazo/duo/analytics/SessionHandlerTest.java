/*
 * Drives SessionHandler with a Preferences store, a recording Dispatcher and a clock read from the
 * field now, which each test moves by hand between sessionUpdate calls. Every published topic is
 * added to published, and some events add a marker after their topic with their session number or
 * time in background, so one list comparison checks both order and payload. A snapshot written
 * into TakeSnapshotRequest must come back in RestoreSnapshotRequest, which shows it is kept
 * through Preferences across handlers. The last test checks Sampler answers against the same
 * Preferences.
 */
package se.norsazo.duo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import se.norsazo.datacollector.InternalConstants;
import se.norsazo.datacollector.events.Dispatcher;
import se.norsazo.datacollector.events.Event;
import se.norsazo.datacollector.events.NewSessionEvent;
import se.norsazo.datacollector.events.RestoreSnapshotRequest;
import se.norsazo.datacollector.events.SessionEndedEvent;
import se.norsazo.datacollector.events.SessionRestoredEvent;
import se.norsazo.datacollector.events.TakeSnapshotRequest;
import se.norsazo.datacollector.model.Preferences;
import se.norsazo.datacollector.session.Session;
import se.norsazo.datacollector.session.SessionHandler;
import se.norsazo.datacollector.utils.AndroidLogger;
import se.norsazo.datacollector.utils.Sampler;

/** The session rules on a clock the test moves, and the sampler. */
@RunWith(RobolectricTestRunner.class)
public class SessionHandlerTest {
    /**
     * Milliseconds that every handler reads through the clock lambda; tests add to it rather than
     * sleep.
     */
    private long now = 1_000_000;
    private final List<String> published = new ArrayList<>();
    private final Dispatcher dispatcher = new Dispatcher() {
        @Override
        public void subscribe(List<String> topics, Function1<? super Event, Unit> handler) {
        }

        @Override
        public void publish(String topic, Event event) {
            published.add(topic);
            // Fills the snapshot with a known value so the restore check below can tell that the
            // snapshot survived.
            if (event instanceof TakeSnapshotRequest) {
                ((TakeSnapshotRequest) event).getMap().put("ssvi", "duo/start");
            }
            if (event instanceof RestoreSnapshotRequest) {
                assertEquals("duo/start", ((RestoreSnapshotRequest) event).getMap().get("ssvi"));
            }
            if (event instanceof NewSessionEvent) {
                // Markers follow their topic, so "new_session", "#1" reads as session one
                // starting.
                published.add("#" + ((NewSessionEvent) event).getSessionNumber());
            }
            if (event instanceof SessionEndedEvent) {
                published.add("bg=" + ((SessionEndedEvent) event).getTimeInBackground());
            }
            if (event instanceof SessionRestoredEvent) {
                published.add("#" + ((SessionRestoredEvent) event).getSessionNumber());
            }
        }
    };

    private SessionHandler handler(Preferences preferences) {
        // The 60 here is compared against the clock in milliseconds: a background of 60_000
        // restores the session and one of 60_001 ends it, as the first test shows.
        return new SessionHandler(preferences, dispatcher, AndroidLogger.INSTANCE, 60, () -> now);
    }

    @Test
    public void backgroundLongerThanTheSessionLengthEndsItShorterRestoresIt() {
        SessionHandler handler = handler(new Preferences(RuntimeEnvironment.getApplication()));
        handler.sessionUpdate(InternalConstants.Event.Init);
        handler.sessionUpdate(InternalConstants.Event.InBackground);
        // Exactly at the limit: coming back publishes session_restored for #1, not a new session.
        now += 60_000;
        handler.sessionUpdate(InternalConstants.Event.InForeground);
        handler.sessionUpdate(InternalConstants.Event.InBackground);
        // One millisecond past the limit: session_ended reports bg=60001, then session #2 starts.
        now += 60_001;
        handler.sessionUpdate(InternalConstants.Event.InForeground);

        assertEquals(List.of("new_session", "#1", "take_snapshot", "session_restored", "#1", "take_snapshot",
                "session_ended", "bg=60001", "new_session", "#2"), published);
    }

    @Test
    public void aRestartSoonAfterTheBackgroundRestoresTheSessionAndItsSnapshotALateOneStartsANewOne() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        SessionHandler first = handler(preferences);
        first.sessionUpdate(InternalConstants.Event.Init);
        first.sessionUpdate(InternalConstants.Event.InBackground);
        now += 30_000;
        // A new handler on the same Preferences, after 30 s in background, restores #1 and its
        // snapshot, and the snapshot is then gone from Preferences.
        handler(preferences).sessionUpdate(InternalConstants.Event.Init);
        assertEquals(List.of("new_session", "#1", "take_snapshot", "session_restored", "#1", "restore_snapshot"), published);
        assertFalse(preferences.hasSnapshot());

        published.clear();
        // This handler starts #2 rather than restoring again; the list was cleared so only this
        // round's topics are compared.
        SessionHandler second = handler(preferences);
        second.sessionUpdate(InternalConstants.Event.Init);
        second.sessionUpdate(InternalConstants.Event.InBackground);
        // 61_000 exceeds the limit, so the next handler starts #3 and no restore_snapshot is
        // published.
        now += 61_000;
        handler(preferences).sessionUpdate(InternalConstants.Event.Init);
        assertEquals(List.of("new_session", "#2", "take_snapshot", "new_session", "#3"), published);
    }

    @Test
    public void aHeartbeatIsDueOncePerIntervalAndAnUnreportedKeepAliveIsBackfilled() {
        SessionHandler handler = handler(new Preferences(RuntimeEnvironment.getApplication()));
        handler.sessionUpdate(InternalConstants.Event.Init);
        Session session = handler.getSession();
        now += 30_000;
        handler.sessionUpdate(InternalConstants.Event.KeepAlive);
        // 30 s into the session no heartbeat is due yet.
        assertFalse(session.pendingHeartbeat());
        now += 30_000;
        handler.sessionUpdate(InternalConstants.Event.KeepAlive);
        // Reading pendingHeartbeat consumes it: true once at 60 s, then false until the next one
        // is due.
        assertTrue(session.pendingHeartbeat());
        assertFalse(session.pendingHeartbeat());
        // A heartbeat that was just reported leaves nothing to backfill; after 10 s more without
        // one, backfillHeartbeat becomes true.
        assertFalse(session.backfillHeartbeat());
        now += 10_000;
        handler.sessionUpdate(InternalConstants.Event.KeepAlive);
        assertTrue(session.backfillHeartbeat());
        // 30_000 + 30_000 + 10_000 since Init.
        assertEquals(70_000, session.sessionLength());
    }

    @Test
    public void samplingKeepsItsAnswerPerClientAndDebugReportsEverything() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        Sampler sampler = new Sampler(preferences, false, AndroidLogger.INSTANCE);
        // Client 1 is always reported.
        assertTrue(sampler.isEnabled(1));
        int reported = 0;
        for (int n = 2; n < 40; n++) {
            boolean answer = sampler.isEnabled(n);
            // A fresh Sampler over the same Preferences gives the same answer, so the choice for
            // each client is kept rather than drawn again.
            assertEquals(answer, new Sampler(preferences, false, AndroidLogger.INSTANCE).isEnabled(n));
            reported += answer ? 1 : 0;
        }
        // At least one of the 38 clients from 2 to 39 is left out.
        assertTrue(reported < 38);
        // With true as its second argument the Sampler reports even client 1_000_000.
        assertTrue(new Sampler(preferences, true, AndroidLogger.INSTANCE).isEnabled(1_000_000));
    }
}
