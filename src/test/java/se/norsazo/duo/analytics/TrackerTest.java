/*
 * Tests the data collector's Tracker end to end against a StubServer that is created for each
 * test. Each test builds a config pointing at the server's /collector path and drives the public
 * tracker API. Sending happens asynchronously, so tests poll the server's collector with
 * AppRunner.waitUntil and look events up by name before asserting on their fields.
 */
package se.norsazo.duo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norsazo.data.model.Event;
import se.norsazo.datacollector.CustomEventValue;
import se.norsazo.datacollector.Tracker;
import se.norsazo.datacollector.TrackerConfigBuilder;
import se.norsazo.datacollector.VideoPlayback;
import se.norsazo.datacollector.model.Preferences;
import se.norsazo.duo.AppRunner;
import se.norsazo.duo.stubs.CollectorStub;
import se.norsazo.duo.stubs.StubServer;

/** The data collector's tracker against the stand-in collector: transport, batching, sessions. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Replaced before every test and closed after it, so collected events never carry over between
     * tests.
     */
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = new StubServer().start(0);
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private TrackerConfigBuilder config() {
        // The first setProduct argument ends up as product.family on the wire, as the batching
        // test checks.
        return new TrackerConfigBuilder(RuntimeEnvironment.getApplication())
                .setProduct("ovrigt", "duo", null)
                .setServerBaseUrl(server.url("/collector"));
    }

    /**
     * Polls until at least one event with this name has arrived and returns the earliest one;
     * later events with the same name are ignored.
     */
    private Event waitForEvent(String name) {
        AppRunner.waitUntil(() -> !server.collector.named(name).isEmpty());
        return server.collector.named(name).get(0);
    }

    @Test
    public void batchedViewsArriveTogetherWithTheirValuesAndSession() {
        Tracker tracker = new Tracker(config().build());
        tracker.trackView("view", "ep1", "video", "duo/start", "Native", null, new CustomEventValue("app", "duo", null));
        tracker.trackClick("play", null, null);

        // Batching is on by default; the test waits for both events before counting batches, so
        // the count of one is read only after everything has been delivered.
        AppRunner.waitUntil(() -> server.collector.events.size() >= 2);
        assertEquals(1, server.collector.batches);
        Event view = server.collector.named("view").get(0);
        assertEquals("view", view.type);
        assertEquals("duo/start", view.product.viewId);
        assertEquals("ovrigt", view.product.family);
        assertEquals("ep1", view.content.id);
        assertEquals("duo", CollectorStub.value(view, "app"));
        assertEquals(tracker.getClientId(), view.client.id);
        // The view carries the tracker's own client id and a session number from the session
        // already started.
        assertTrue(view.client.sessionCount >= 1);
        assertEquals("click", server.collector.named("play").get(0).type);
    }

    @Test
    public void withoutBatchingEachEventIsItsOwnRequestAndAnEmptyUrlSendsNothing() {
        Tracker tracker = new Tracker(config().disableBatching(true).build());
        tracker.trackNonInteractive("a");
        tracker.trackNonInteractive("b");
        AppRunner.waitUntil(() -> server.collector.events.size() >= 2);
        // With batching disabled, two events make two requests.
        assertEquals(2, server.collector.batches);

        // While the base URL is empty, neither the non-interactive event "c" nor the video play is
        // delivered.
        tracker.updateServerBaseUrl("");
        tracker.trackNonInteractive("c");
        VideoPlayback playback = new VideoPlayback(tracker, "s1", "v1");
        playback.playing(0, new CustomEventValue[0]);
        tracker.updateServerBaseUrl(server.url("/collector"));
        tracker.trackNonInteractive("d");
        // Waiting for "d", sent after the URL is restored, gives the sender time to deliver
        // anything queued earlier before the two empty checks below.
        waitForEvent("d");
        assertTrue(server.collector.named("c").isEmpty());
        assertTrue(server.collector.videoEvents.isEmpty());
    }

    @Test
    public void videoPlaybackSendsVideoEventsUnderThePlaybackId() {
        Tracker tracker = new Tracker(config().disableBatching(true).build());
        VideoPlayback playback = new VideoPlayback(tracker, "session-42", "v1");
        playback.start(new CustomEventValue[0]);
        playback.playing(1_000, new CustomEventValue[0]);
        playback.positionUpdated(30_000);
        playback.positionUpdated(61_000);
        playback.seekStart(61_000);
        playback.seekStop(120_000);
        playback.ended(200_000, new CustomEventValue[0]);

        AppRunner.waitUntil(() -> server.collector.videoEvents.size() >= 5);
        StringBuilder seen = new StringBuilder();
        for (se.norsazo.data.model.VideoEvent e : server.collector.videoEvents) {
            assertEquals("session-42", e.playbackId);
            assertEquals("v1", e.contentId);
            seen.append(e.type).append('/').append(e.subtype).append('@').append(e.currentPosition).append(' ');
        }
        // Five events for seven calls: start sends no video event, and positionUpdated(30_000)
        // sends nothing while 61_000 yields a heartbeat. The seek pair becomes a pause and a play
        // with subtype "seek", and ended is reported at 200000.
        assertEquals("play/null@1000 heartbeat/null@61000 pause/seek@61000 play/seek@120000 end/ended@200000 ",
                seen.toString());
        // start reports through the ordinary event stream as "video_start", carrying the content
        // id.
        assertEquals("v1", waitForEvent("video_start").content.id);
    }

    @Test
    public void longBackgroundEndsTheSessionWithAReportShortOneRestoresIt() throws InterruptedException {
        // A session length of 1 second gives a 1,000 ms threshold; an immediate background and
        // foreground stays under it, and the 1,100 ms sleep later goes over it.
        Tracker tracker = new Tracker(config().disableBatching(true).setSessionLength(1).build());
        tracker.setActiveUserToken("user-1");
        tracker.trackView("view", "a", "Native");
        Event first = waitForEvent("view");
        int session = first.client.sessionCount;

        Thread.sleep(5);
        tracker.inBackground();
        tracker.inForeground();
        tracker.trackView("view", "b", "Native");
        AppRunner.waitUntil(() -> server.collector.named("view").size() >= 2);
        assertEquals(session, (int) server.collector.named("view").get(1).client.sessionCount);
        assertEquals("user-1", server.collector.named("view").get(1).client.userId);
        // A short background restores the session: the same session number, the user id kept, and
        // no report sent.
        assertTrue(server.collector.named("sessionreport").isEmpty());

        tracker.inBackground();
        Thread.sleep(1_100);
        tracker.inForeground();
        Event report = waitForEvent("sessionreport");
        assertEquals("noninteraction", report.type);
        // s_bg_t must be at least 1,000, consistent with the 1,100 ms spent in the background.
        assertTrue(Double.parseDouble(CollectorStub.value(report, "s_bg_t")) >= 1_000);
        assertNotNull(CollectorStub.value(report, "s_t"));
        tracker.trackView("view", "c", "Native");
        AppRunner.waitUntil(() -> server.collector.named("view").size() >= 3);
        // The new session gets the next number, and the active user token survives the session
        // change.
        assertEquals(session + 1, (int) server.collector.named("view").get(2).client.sessionCount);
        assertEquals("user-1", server.collector.named("view").get(2).client.userId);
    }

    @Test
    public void aRestartSoonAfterTheScreenWentOffRestoresTheSessionAndItsView() {
        Tracker tracker = new Tracker(config().disableBatching(true).build());
        tracker.trackView("view", "duo/start", "Native");
        int session = waitForEvent("view").client.sessionCount;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The receiver is registered on the application context; idling the main looper runs it,
        // which stores the snapshot and the session record.
        shadowOf(Looper.getMainLooper()).idle();

        // the process ended while the screen was off; the app starts again
        Tracker restarted = new Tracker(config().disableBatching(true).build());
        // restoreOrStart clears the snapshot only after restoring, so its disappearance shows that
        // the restart took the restore path.
        AppRunner.waitUntil(() -> !new Preferences(RuntimeEnvironment.getApplication()).hasSnapshot());
        restarted.trackView("view", "duo/quiz", "Native");
        AppRunner.waitUntil(() -> server.collector.named("view").size() >= 2);
        Event next = server.collector.named("view").get(1);
        assertEquals(session, (int) next.client.sessionCount);
        // The previous view id comes from the snapshot taken when the screen went off.
        assertEquals("duo/start", next.product.previousViewId);
    }

    @Test
    public void reservedTypesAreRefusedForCustomEvents() {
        Tracker tracker = new Tracker(config().build());
        try {
            // "view" is a reserved type, so track must throw IllegalArgumentException with a
            // non-empty message.
            tracker.track("view", "x", null, null);
            throw new AssertionError("a reserved type was accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
