/*
 * Feeds data-only Firebase messages straight into DuoFirebaseMessagingService and inspects the
 * resulting notifications through Robolectric's NotificationManager shadow. Each notification's
 * content intent is then fired, and the activity intent it starts is handed to the main activity.
 * This checks the path from the push data to the URL the home page loads. The stub server opens
 * before and closes after each test.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = AppRunner.server();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    /**
     * Every field derives from id, so each notification can be traced back to its message. For
     * "n1" the body is "Fråga n1", the link ends in quiz/n1 and events is ["n1"]. The "from" value
     * is the topic path that the tap intent later reports as topicId "duo".
     */
    private static RemoteMessage message(String id) {
        Bundle data = new Bundle();
        data.putString("from", "/topics/duo");
        data.putString("notificationId", id);
        data.putString("sentAt", "1000");
        data.putString("title", "Kvällens quiz");
        data.putString("body", "Fråga " + id);
        data.putString("link", "svtduo://app/quiz/" + id);
        data.putString("events", "[\"" + id + "\"]");
        return new RemoteMessage(data);
    }

    @Test
    public void eachPushShowsOneNotificationWhoseTapOpensItsOwnLink() throws PendingIntent.CanceledException {
        DuoFirebaseMessagingService service = Robolectric.setupService(DuoFirebaseMessagingService.class);
        service.onMessageReceived(message("n1"));
        // "n1" is delivered twice, and the duplicate must not add a notification, so three
        // messages give two notifications.
        service.onMessageReceived(message("n1"));
        service.onMessageReceived(message("n2"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            assertEquals("DEFAULT_NOTIFICATION_CHANNEL", notification.getChannelId());
            assertEquals("Kvällens quiz", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
            // The id is recovered by cutting the "Fråga " prefix from the text, so "Fråga n2"
            // gives "n2".
            String id = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).substring("Fråga ".length());

            // the user taps it: Android sends its content intent
            notification.contentIntent.send();
            // Reading the started activity also removes it from the shadow's queue, so each loop
            // pass sees its own tap.
            Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(DuoFirebaseMessagingService.ACTION_OPEN_DUOLINK, tap.getAction());
            assertEquals("duo", tap.getStringExtra("topicId"));
            assertEquals(id, tap.getStringExtra("notificationId"));
            DuoMainActivity main = WebScreens.startMain(tap);
            assertEquals("[\"" + id + "\"]", main.getIntent().getStringExtra("events"));
            HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
            // The link's host and path become the hash fragment of the index URL, so app/quiz/n2
            // gives #app/quiz/n2.
            assertEquals(DuoApp.getUrls().getIndex() + "#app/quiz/" + id, WebScreens.page(home).getLastLoadedUrl());
            // The main screen is closed before the next pass starts another one from the next tap.
            WebScreens.close();
        }
    }
}
