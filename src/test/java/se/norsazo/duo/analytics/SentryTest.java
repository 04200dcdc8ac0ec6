/*
 * Turns on the stub server's Sentry side before each test. Each test logs events before and after
 * the main screen starts, then finds each one among what that server received by searching its
 * JSON text for the message. The failed modal resize serves as an error made inside the app. Its
 * extras, breadcrumbs, exception and user id are all checked.
 */
package se.norsazo.duo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import io.sentry.SentryLevel;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.helpers.SentryHelper;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.duocom.OverlayDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;
import se.norsazo.duo.web.fragments.OverlayProfileWebViewFragment;

/** Error reports: Sentry starts with the config's DSN, and what the app logs reaches that server. */
@RunWith(RobolectricTestRunner.class)
public class SentryTest {
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = AppRunner.server();
        // Enabled before anything starts, so the app's start sees it.
        server.sentry.enabled = true;
    }

    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    private JsonObject await(String message) {
        AppRunner.waitUntil(() -> server.sentry.events.stream().anyMatch(e -> e.toString().contains(message)));
        return server.sentry.events.stream().filter(e -> e.toString().contains(message)).findFirst().get();
    }

    @Test
    public void eventsLoggedBeforeAndAfterTheStartReachTheServerWithTheirExtrasAndBreadcrumbs() {
        // Logged before startMain, yet this event must still reach the server once Sentry has
        // started.
        SentryHelper.logEvent("före start", null, SentryLevel.WARNING, Map.of("steg", "1"));
        DuoMainActivity main = WebScreens.startMain();
        JsonObject early = await("före start");
        assertEquals("warning", early.get("level").getAsString());
        assertEquals("1", early.getAsJsonObject("extra").get("steg").getAsString());

        NonOverlayDuoComBridge home = WebScreens.bridge(WebScreens.screen(main, HomeWebViewFragment.class));
        // This view event is expected to show up later as the breadcrumb "view event [start] with
        // type [SubApp]".
        home.trackViewEvent("{\"viewId\":\"start\"}");
        home.presentModalWebView("{\"duoComCallbackReference\":\"m\",\"route\":\"konto\",\"width\":\"90%\",\"height\":\"300px\"}");
        WebScreens.idleLong();
        OverlayProfileWebViewFragment modal = WebScreens.screen(main, OverlayProfileWebViewFragment.class);
        WebScreens.loaded(modal);
        OverlayDuoComBridge modalBridge = WebScreens.bridge(modal);
        // The width "50 %" contains a space, unlike the "90%" that opened the modal. The resize is
        // expected to fail with an IllegalArgumentException and log an error that carries this
        // JSON.
        modalBridge.setModalWebViewSize("{\"duoComCallbackReference\":\"t\",\"width\":\"50 %\",\"height\":\"200px\"}");

        JsonObject resize = await("failed to resize modal");
        String json = resize.toString();
        assertEquals("error", resize.get("level").getAsString());
        // Each assertTrue passes the whole event JSON as its message, so a failure shows what
        // arrived.
        assertTrue(json, resize.getAsJsonObject("extra").get("json").getAsString().contains("50 %"));
        assertTrue(json, resize.getAsJsonObject("extra").has("maxHeapSizeInMB"));
        assertTrue(json, json.contains("view event [start] with type [SubApp]"));
        assertTrue(json, json.contains("IllegalArgumentException"));
        // The Sentry user id must be the app's device id.
        assertEquals(DuoApp.getDevicePreferences().getDeviceId(), resize.getAsJsonObject("user").get("id").getAsString());
    }
}
