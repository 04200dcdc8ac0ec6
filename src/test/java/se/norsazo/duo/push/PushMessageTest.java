package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DebugPreferences;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = new StubServer().start(0);
        DebugPreferences.setRemoteConfigUrl(server.url("/config"));
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private static RemoteMessage message(String id) {
        Bundle data = new Bundle();
        data.putString("from", "/topics/duo");
        data.putString("notificationId", id);
        data.putString("sentAt", "1000");
        data.putString("title", "Kvällens quiz");
        data.putString("body", "Nu börjar det");
        data.putString("link", "svtduo://duo/quiz");
        data.putString("events", "[\"quiz\"]");
        return new RemoteMessage(data);
    }

    @Test
    public void aPushShowsOneNotificationWhoseTapOpensTheLink() {
        DuoFirebaseMessagingService service = Robolectric.setupService(DuoFirebaseMessagingService.class);
        service.onMessageReceived(message("n1"));
        service.onMessageReceived(message("n1"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("DEFAULT_NOTIFICATION_CHANNEL", notification.getChannelId());
        assertEquals("Kvällens quiz", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DuoFirebaseMessagingService.ACTION_OPEN_DUOLINK, tap.getAction());
        assertEquals("duo", tap.getStringExtra("topicId"));
        Activity splash = AppRunner.start(tap).get();
        AppRunner.waitUntil(splash::isFinishing);
        Activity main = AppRunner.followNext(splash).get();
        assertEquals(DuoMainActivity.class, main.getClass());
        assertEquals("svtduo://duo/quiz", main.getIntent().getStringExtra("link"));
        assertEquals("[\"quiz\"]", main.getIntent().getStringExtra("events"));
    }
}
