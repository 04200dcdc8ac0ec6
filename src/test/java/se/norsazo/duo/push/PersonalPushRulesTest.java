package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;
import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.uno.push.AuthenticatedUrlRequest;
import se.norsazo.duo.uno.push.PersonalPushService;

@RunWith(RobolectricTestRunner.class)
public class PersonalPushRulesTest {
    private StubServer server;

    /** The signed-in user's requests, as the app's authenticated requests make them. */
    private static final AuthenticatedUrlRequest AS_USER_1 = (url, method, body, headers, response) -> {
        // A null body gives a request with no body; any other body is sent as JSON.
        RequestBody requestBody = body == null ? null : RequestBody.create(body, MediaType.get("application/json"));
        Request request = new Request.Builder().url(url).method(method, requestBody)
                .header("Authorization", "Bearer user-1").build();
        try (Response result = new OkHttpClient().newCall(request).execute()) {
            // Any non-2xx reply fails with its code as text, such as "401", and a network error
            // fails with the exception's text. try-with-resources closes the response in both
            // cases.
            if (result.isSuccessful()) {
                response.success(result.body().string());
            } else {
                response.failure(String.valueOf(result.code()));
            }
        } catch (IOException e) {
            response.failure(e.toString());
        }
    };

    @Before
    public void startApp() throws IOException {
        server = AppRunner.server();
        AppRunner.startFromLauncher();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    @Test
    public void theDeviceGetsTheUsersPushesOnlyWhileAllowed() {
        PersonalPushService.initialize(DuoApp.getContext(), AS_USER_1, DuoApp.getUrls().getPersonalPush());
        PersonalPushService push = PersonalPushService.getService();
        List<Boolean> heard = new ArrayList<>();
        push.registerOnPushAllowedChangeListener(allowed -> {
            heard.add(allowed);
            return Unit.INSTANCE;
        });

        push.onNewToken("fcm-1");
        // A token that arrives before push is allowed must not reach the server, so the user has
        // no devices yet.
        assertTrue(server.push.personalDevices.getOrDefault("user-1", Set.of()).isEmpty());

        push.allowPushNotifications();
        assertEquals(Set.of("fcm-1"), server.push.personalDevices.get("user-1"));
        push.onNewToken("fcm-2");
        // A new token while allowed replaces the old one instead of adding to it, so the set holds
        // only "fcm-2".
        assertEquals(Set.of("fcm-2"), server.push.personalDevices.get("user-1"));

        push.forbidPushNotifications();
        assertTrue(server.push.personalDevices.get("user-1").isEmpty());
        // The listener must hear exactly the allow and then the forbid; the token changes add
        // nothing to it.
        AppRunner.waitUntil(() -> heard.size() == 2);
        assertEquals(List.of(true, false), heard);
    }
}
