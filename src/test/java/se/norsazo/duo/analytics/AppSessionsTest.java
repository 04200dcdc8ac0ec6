/*
 * Follows one tracker session through foreground use, a short absence and a long one. Absences are
 * made by pausing and restarting the main activity while the main looper's clock moves forward.
 * Each check reads the latest collector event with a given name and compares its sessionCount and
 * minutesSinceLastSession. The long absence also produces a session report, which is checked.
 */
package se.norsazo.duo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.norsazo.data.model.Event;
import se.norsazo.duo.AppRunner;
import se.norsazo.duo.stubs.CollectorStub;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.NavigationTest;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.SubAppDuoComBridge;
import se.norsazo.duo.web.fragments.SubAppWebViewFragment;

/**
 * The tracker's sessions as the app runs them from its start, through the process lifecycle. The
 * tracker's clock (datacollector.utils.SystemTime) is instrumented, so it reads Robolectric's
 * clock, which the test moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "se.norsazo.datacollector.utils")
public class AppSessionsTest {
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = AppRunner.server();
    }

    @After
    public void stop() throws IOException {
        // WebScreens.close() runs first, while the server is still up.
        WebScreens.close();
        server.close();
    }

    private Event last(String name) {
        AppRunner.waitUntil(() -> !server.collector.named(name).isEmpty());
        List<Event> named = server.collector.named(name);
        return named.get(named.size() - 1);
    }

    /** The user leaves the app for the given time and comes back to it (a stopped activity restarts). */
    private static void away(Duration time) {
        // pause().stop() sends the activity to the background. idleFor then moves the looper clock
        // by the whole time and runs whatever falls due in it. Finally restart().resume() brings
        // the activity back.
        WebScreens.mainController.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        WebScreens.mainController.restart().resume();
        WebScreens.idle();
    }

    @Test
    public void sessionStartsWithTheAppLivesOnPlaybackIsRestoredAfterAShortBackgroundAndReportedAfterALongOne() {
        SubAppWebViewFragment quiz = NavigationTest.launchQuiz(WebScreens.startMain(), server);
        WebScreens.loaded(quiz);
        SubAppDuoComBridge bridge = WebScreens.bridge(quiz);
        bridge.viewReady("{}");
        WebScreens.idleLong();
        bridge.trackClickEvent("{\"name\":\"start\"}");
        assertEquals(1, (int) last("start").client.sessionCount);

        // a minute on the page, then a video: its events keep the session alive and bring the heartbeat
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        bridge.initMediaPlayer("{\"duoComCallbackReference\":\"init\",\"id\":\"duo-video-1\"}");
        WebScreens.idle();
        bridge.loadMedia("{\"duoComCallbackReference\":\"load\",\"id\":\"duo-video-1\",\"autostart\":true}");
        // The heartbeat that playback brings still carries session 1.
        Event heartbeat = last("heartbeat");
        assertEquals("heartbeat", heartbeat.type);
        assertEquals(1, (int) heartbeat.client.sessionCount);

        // the background is heard 0.7 s after the pause, so 90 s away count as one minute
        away(Duration.ofSeconds(90));
        bridge.trackClickEvent("{\"name\":\"kort\"}");
        Event restored = last("kort");
        // After the short break the session continues, so the count stays 1. Ninety seconds less
        // the 0.7 s before the background is heard is 89.3 s, reported as 1 minute.
        assertEquals(1, (int) restored.client.sessionCount);
        assertEquals(1, (long) restored.client.minutesSinceLastSession);
        // No report is sent yet, because the short absence has not ended the session.
        assertTrue(server.collector.named("sessionreport").isEmpty());

        away(Duration.ofMinutes(40));
        // The 40-minute absence ends the session, and the report's background time must exceed 30
        // minutes, or 1,800,000 ms.
        Event report = last("sessionreport");
        assertEquals("noninteraction", report.type);
        assertEquals(1, (int) report.client.sessionCount);
        assertTrue(Double.parseDouble(CollectorStub.value(report, "s_bg_t")) > 30 * 60_000);
        // s_t must cover more than the 61 seconds idled on the page, that is 61,000 ms.
        assertTrue(Double.parseDouble(CollectorStub.value(report, "s_t")) > 61_000);
        assertEquals("the keep-alives after the heartbeat are backfilled", 2, server.collector.named("heartbeat").size());
        bridge.trackClickEvent("{\"name\":\"lang\"}");
        Event next = last("lang");
        assertEquals(2, (int) next.client.sessionCount);
        // Forty minutes less the 0.7 s before the background is heard is 39 min 59.3 s, which
        // counts as 39 whole minutes.
        assertEquals(39, (long) next.client.minutesSinceLastSession);
    }
}
