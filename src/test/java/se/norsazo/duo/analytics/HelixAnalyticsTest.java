/*
 * Checks two paths into Helix once the launcher start has configured it with the collector from
 * the config. One path is tracking calls on SVTAnalyticsManager. The other is player events passed
 * through HelixVideoEventsProxy, together with one seek event sent directly. Both tests read what
 * the stub server's collector received.
 */
package se.norsazo.duo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.data.model.Event;
import se.norsazo.data.model.VideoEvent;
import se.norsazo.duo.AppRunner;
import se.norsazo.duo.stubs.CollectorStub;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.Video;

/** Helix as the app joins it: started by the launcher, reporting to the collector the config names. */
@RunWith(RobolectricTestRunner.class)
public class HelixAnalyticsTest {
    private StubServer server;

    @Before
    public void startApp() throws IOException {
        server = AppRunner.server();
        // The whole start runs before each test, so the config is loaded before anything is
        // tracked.
        AppRunner.startFromLauncher();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    /**
     * Returns the first event with the name, whereas the other analytics tests take the last one.
     */
    private Event waitFor(String name) {
        AppRunner.waitUntil(() -> !server.collector.named(name).isEmpty());
        return server.collector.named(name).get(0);
    }

    @Test
    public void nativeViewsAndClicksReachTheCollectorWithAppLoginAndEpisode() {
        SVTAnalyticsManager analytics = new SVTAnalyticsManager("Duo", "duo");
        // The view goes in as plain inställningar, and the collector is expected to get
        // duo/inställningar, with the manager's app id and a slash in front.
        analytics.trackNativeView(AnalyticsHelper.INSTANCE.wrapView("inställningar", null));
        // The episode is set between the view and the click, so the click carries ep-7 as video
        // content.
        analytics.setLegacyEpisodeId("ep-7");
        analytics.trackNativeClick("feedback");

        Event view = waitFor("view");
        assertEquals("view", view.type);
        assertEquals("duo/inställningar", view.product.viewId);
        assertEquals("Native", view.product.viewType);
        assertEquals("duo", CollectorStub.value(view, "app"));
        assertEquals("nej", CollectorStub.value(view, "inloggad"));
        Event click = waitFor("feedback");
        assertEquals("click", click.type);
        assertEquals("ep-7", click.content.id);
        assertEquals("video", click.content.type);
        assertEquals(HelixAnalytics.Companion.getClientId(), click.client.id);
    }

    @Test
    public void playerEventsReachTheCollectorAsVideoEventsOfThePlayerSession() {
        HelixVideoEventsProxy proxy = new HelixVideoEventsProxy("Duo");
        // Every video event must carry this session's id string as playbackId and v1 as contentId.
        VideoSession session = new VideoSession(new Video("v1"), "1700000000000");
        proxy.handle(new VideoPlayerEvent(0, session, 0));
        proxy.handle(new VideoPlayerEvent(3, session, 1_000));
        proxy.handle(new VideoPlayerEvent(4, session, 5_000));
        // A seek start at 5,000 goes directly to Helix under the same playback id, between the
        // player events at 5,000 and 9,000. The expected sequence includes a pause with subtype
        // seek.
        HelixAnalytics.Companion.asApp("Duo").track(new HelixAnalytics.SeekEvent(HelixAnalytics.SeekEventType.START, 5_000, "1700000000000"));
        proxy.handle(new VideoPlayerEvent(5, session, 9_000));
        proxy.handle(new VideoPlayerEvent(6, session, 9_000));

        // Waits for at least five video events, while the sequence check below expects exactly
        // five, in order.
        AppRunner.waitUntil(() -> server.collector.videoEvents.size() >= 5);
        List<VideoEvent> events = server.collector.videoEvents;
        StringBuilder seen = new StringBuilder();
        for (VideoEvent e : events) {
            assertEquals("1700000000000", e.playbackId);
            assertEquals("v1", e.contentId);
            seen.append(e.type).append('/').append(e.subtype).append(' ');
        }
        assertEquals("play/null pause/null pause/seek end/ended end/exited ", seen.toString());
        // The fourth event, end/ended, must carry a background playing time value.
        assertTrue(events.get(3).eventValues.stream().anyMatch(v -> v.key.equals("playing_time_seconds_background")));
        assertEquals("v1", waitFor("video_start").content.id);
    }
}
