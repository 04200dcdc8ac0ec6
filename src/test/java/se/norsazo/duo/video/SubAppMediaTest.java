package se.norsazo.duo.video;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.norsazo.duo.DebugPreferences;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.NavigationTest;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.SubAppDuoComBridge;
import se.norsazo.duo.web.fragments.SubAppWebViewFragment;

/** The media commands of a sub-app page launched from Home, answered in the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class SubAppMediaTest {
    private StubServer server;
    private SubAppWebViewFragment quiz;
    private SubAppDuoComBridge bridge;
    private final List<String> scripts = new ArrayList<>();

    @Before
    public void launch() throws IOException {
        server = new StubServer().start(0);
        DebugPreferences.setRemoteConfigUrl(server.url("/config"));
        DuoMainActivity main = WebScreens.startMain();
        quiz = NavigationTest.launchQuiz(main, server);
        WebScreens.loaded(quiz);
        bridge = WebScreens.bridge(quiz);
        bridge.viewReady("{}");
        WebScreens.idleLong();
        PageScripts.ALL.clear();
    }

    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    /** Runs the app until the page was given a script that passes (the scripts before it are dropped). */
    private String await(Predicate<String> wanted) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < PageScripts.ALL.size(); i++) {
                if (wanted.test(PageScripts.ALL.get(i))) {
                    String found = PageScripts.ALL.get(i);
                    PageScripts.ALL.subList(0, i + 1).clear();
                    return found;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the page never got it; it got " + PageScripts.ALL);
    }

    private static Predicate<String> has(String... parts) {
        return script -> {
            for (String part : parts) {
                if (script == null || !script.contains(part)) {
                    return false;
                }
            }
            return true;
        };
    }

    private void initAndLoad() {
        bridge.initMediaPlayer("{\"duoComCallbackReference\":\"init\",\"id\":\"duo-video-1\",\"autostart\":false}");
        await(has("\"init\", {\"data\":{}}"));
        bridge.loadMedia("{\"duoComCallbackReference\":\"load\",\"id\":\"duo-video-1\",\"autostart\":false}");
        await(has("media-playback-state:ready"));
    }

    @Test
    public void initMediaPlayerOpensThePlayerAndASecondInitIsRefused() {
        bridge.initMediaPlayer("{\"duoComCallbackReference\":\"init\",\"id\":\"duo-video-1\",\"autostart\":false}");
        await(has("media-player:init"));
        await(has("\"init\", {\"data\":{}}"));
        await(has("media-player:did-open"));
        bridge.initMediaPlayer("{\"duoComCallbackReference\":\"again\",\"id\":\"duo-video-1\"}");
        await(has("\"again\"", "MEDIA_PLAYER_ALREADY_INITIATED"));
    }

    @Test
    public void loadMediaThenPlayMediaPlaysTheServersVideo() {
        initAndLoad();
        bridge.playMedia("{\"duoComCallbackReference\":\"play\"}");
        await(has("\"play\", {\"data\":{}}"));
        await(has("media-playback-state:play"));
    }

    @Test
    public void pauseMediaPausesIt() {
        initAndLoad();
        bridge.playMedia("{}");
        await(has("media-playback-state:play"));
        bridge.pauseMedia("{\"duoComCallbackReference\":\"pause\"}");
        await(has("media-playback-state:pause"));
    }

    @Test
    public void seekToPositionInMediaMovesItAndTheStateTellsWhere() {
        initAndLoad();
        bridge.seekToPositionInMedia("{\"duoComCallbackReference\":\"seek\",\"timestamp\":2000}");
        await(has("\"seek\", {\"data\":{}}"));
        bridge.getMediaPlayerState("{\"duoComCallbackReference\":\"state\"}");
        await(has("\"state\"", "\"initialized\":true", "\"id\":\"duo-video-1\"", "\"timestamp\":2000"));
    }

    @Test
    public void destroyMediaPlayerClosesIt() {
        initAndLoad();
        bridge.destroyMediaPlayer("{\"duoComCallbackReference\":\"destroy\"}");
        await(has("media-player:destroy"));
        bridge.getMediaPlayerState("{\"duoComCallbackReference\":\"state\"}");
        await(has("\"state\"", "\"initialized\":false"));
    }
}
