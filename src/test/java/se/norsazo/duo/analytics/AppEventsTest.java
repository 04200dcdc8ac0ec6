/*
 * Checks what reaches the stub server's collector as the app runs. Each test starts the main
 * screen through WebScreens and drives bridges, tabs, a broadcast or a push. It then waits for the
 * matching Event by name and, for views, by view id. Custom values are read back as strings
 * through CollectorStub.value.
 */
package se.norsazo.duo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import se.norsazo.data.model.Event;
import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.push.DuoFirebaseMessagingService;
import se.norsazo.duo.stubs.CollectorStub;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.NavigationTest;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.duocom.SubAppDuoComBridge;
import se.norsazo.duo.web.fragments.ExternalContentWebViewFragment;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;
import se.norsazo.duo.web.fragments.SubAppWebViewFragment;

/** What the app's screens, bridges, links and pushes report to the collector the config names. */
@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = AppRunner.server();
    }

    /** The main screen stays (its Settings page cannot be destroyed without Firebase); the next start has a new bus. */
    @After
    public void stop() throws IOException {
        server.close();
    }

    /**
     * Waits until a match exists and then looks again, so it returns the newest match at that
     * moment, which may be newer than the one the wait saw.
     */
    private Event await(String name, String viewId) {
        AppRunner.waitUntil(() -> find(name, viewId) != null);
        return find(name, viewId);
    }

    /**
     * A null viewId matches any event with the name. When several events match, the last one
     * received wins.
     */
    private Event find(String name, String viewId) {
        List<Event> named = server.collector.named(name).stream()
                .filter(e -> viewId == null || viewId.equals(e.product.viewId)).collect(Collectors.toList());
        return named.isEmpty() ? null : named.get(named.size() - 1);
    }

    private SubAppDuoComBridge launchQuiz(DuoMainActivity main, String analytics) {
        NonOverlayDuoComBridge home = WebScreens.bridge(WebScreens.screen(main, HomeWebViewFragment.class));
        // The analytics JSON replaces the literal {"id":"quiz-a"} in the sub-app data from
        // NavigationTest, so that text must appear there. Passing
        // {"id":"quiz-a","analyticsImplemented":false} makes the quiz index a Native view, as the
        // second test expects. The launch is idled, and the new fragment is waited on until it
        // loads.
        home.launchSubApp("{\"duoComCallbackReference\":\"l\",\"subAppData\":" + NavigationTest.subApp(server, "").replace("{\"id\":\"quiz-a\"}", analytics) + "}");
        WebScreens.idle();
        SubAppWebViewFragment quiz = WebScreens.screen(main, SubAppWebViewFragment.class);
        WebScreens.loaded(quiz);
        return WebScreens.bridge(quiz);
    }

    @Test
    public void subAppBridgeEventsReachTheCollectorWithTheSubAppAndTheLogin() {
        SubAppDuoComBridge quiz = launchQuiz(WebScreens.startMain(), "{\"id\":\"quiz-a\"}");
        // The eventValues carry app "annan", but the assertions expect app "quiz", so the app's
        // own value wins. Numbers come back as doubles, so 2 becomes "2.0".
        quiz.trackViewEvent("{\"viewId\":\"fraga\",\"eventValues\":{\"runda\":2,\"app\":\"annan\"}}");
        // The episode is set after the view event, and the click and later events are expected to
        // carry ep-9 as video content.
        quiz.setEpisode("{\"episode\":\"ep-9\"}");
        quiz.trackClickEvent("{\"name\":\"svar\",\"eventValues\":{\"alt\":\"b\"}}");
        quiz.trackNonInteractiveEvent("{\"name\":\"tid-ute\",\"eventValues\":{\"kvar\":0}}");

        Event view = await("view", "quiz/fraga");
        assertEquals("SubApp", view.product.viewType);
        assertEquals("2.0", CollectorStub.value(view, "runda"));
        assertEquals("quiz", CollectorStub.value(view, "app"));
        // No auth tokens are stored yet, so the login value is "nej".
        assertEquals("nej", CollectorStub.value(view, "inloggad"));
        Event click = await("svar", null);
        assertEquals("click", click.type);
        assertEquals("ep-9", click.content.id);
        assertEquals("video", click.content.type);
        assertEquals("b", CollectorStub.value(click, "alt"));
        assertEquals("quiz", CollectorStub.value(click, "app"));
        Event timeout = await("tid-ute", null);
        assertEquals("noninteraction", timeout.type);
        assertEquals("0.0", CollectorStub.value(timeout, "kvar"));
        assertEquals("nej", CollectorStub.value(timeout, "inloggad"));

        // a user signed in (the tokens the login stores) is reported as such
        RuntimeEnvironment.getApplication().getSharedPreferences("AuthSessionStorage", Context.MODE_PRIVATE).edit()
                .putString("authAccessToken", "a").putString("authRefreshToken", "r").commit();
        // commit() writes synchronously, so this event already sees the stored tokens. The episode
        // set earlier is still attached.
        quiz.trackClickEvent("{\"name\":\"inloggad\"}");
        assertEquals("ja", CollectorStub.value(await("inloggad", null), "inloggad"));
        assertEquals("ep-9", find("inloggad", null).content.id);
    }

    @Test
    public void nativeViewsAndClicksReachTheCollector() {
        Intent kfx = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.norsazo.se/duo/hem?kfx=tv-reklam"))
                .setClassName("se.norsazo.duo", "se.norsazo.duo.DuoSplashActivity");
        // A VIEW intent aimed at the splash with a kfx query parameter. The app is expected to
        // report it as an event named id/ plus the kfx value, here id/tv-reklam.
        DuoMainActivity main = WebScreens.startMain(kfx);
        Event checkIn = await("id/tv-reklam", null);
        assertEquals("rambutan", checkIn.type);
        assertEquals("duo", CollectorStub.value(checkIn, "app"));

        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_settings);
        // Switching to the Settings tab must report the native view duo/inställningar.
        WebScreens.idle();
        await("view", "duo/inställningar");
        main.findViewById(R.id.frg_settings_feedback).performClick();
        WebScreens.idleLong();
        assertEquals("click", await("feedback", null).type);
        main.onBackPressed();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_home);
        WebScreens.idleLong();

        NonOverlayDuoComBridge home = WebScreens.bridge(WebScreens.screen(main, HomeWebViewFragment.class));
        home.shareToMisc("{\"text\":\"Hej\"}");
        // This broadcast acts as the share chooser reporting the picked app through
        // EXTRA_CHOSEN_COMPONENT. The share event's target is that component's package.
        main.sendBroadcast(new Intent("se.norsazo.duo.share.SHARE_ACTION")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("se.other.chat", "se.other.chat.Share")));
        Event share = await("misc", null);
        assertEquals("share", share.type);
        assertEquals("se.other.chat", CollectorStub.value(share, "target"));

        SubAppDuoComBridge quiz = launchQuiz(main, "{\"id\":\"quiz-a\",\"analyticsImplemented\":false}");
        // With analyticsImplemented false, the app reports the sub-app's index view itself, as a
        // Native view.
        assertEquals("Native", await("view", "quiz/index").product.viewType);
        quiz.navigateToUrl("{\"url\":\"https://example.org/a\",\"title\":\"Exempel\"}");
        WebScreens.idle();
        WebScreens.loaded(WebScreens.screen(main, ExternalContentWebViewFragment.class));
        // The expected view id starts with the lowercased link title, and the link URL comes back
        // as svt_customlink.
        Event external = await("view", "exempel/extern länk");
        assertEquals("externt", external.product.viewType);
        assertEquals("https://example.org/a", CollectorStub.value(external, "svt_customlink"));

        Bundle data = new Bundle();
        data.putString("notificationId", "n1");
        data.putString("sentAt", "1000");
        data.putString("title", "Kvällens quiz");
        // setupService creates the messaging service, and the push is built directly from a data
        // Bundle and handed to onMessageReceived.
        Robolectric.setupService(DuoFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Event push = await("push-received", null);
        assertEquals("noninteraction", push.type);
        assertEquals("1000", CollectorStub.value(push, "sentAt"));
        // sentAt comes back unchanged, and diff only has to parse as a positive number.
        assertTrue(Long.parseLong(CollectorStub.value(push, "diff")) > 0);
    }
}
