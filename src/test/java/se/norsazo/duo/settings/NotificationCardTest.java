/*
 * Checks the in-app notification card that the main screen adds to its coordinator layout when a
 * NotificationEvent is posted on the default EventBus. present posts the event, waits for one more
 * child and takes the child at the old count as the new card. texts flattens a card's text for
 * exact comparison. The tests then read that text, wait for the card to remove itself, or feed it
 * synthetic touch sequences and idle the looper to see it removed.
 */
package se.norsazo.duo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.events.NotificationEvent;
import se.norsazo.duo.helpers.notifications.NotificationInfo;
import se.norsazo.duo.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationCardTest {
    private StubServer server;
    private DuoMainActivity main;
    /**
     * Looked up once in startApp; present counts its children to find each new card.
     */
    private ViewGroup coordinator;

    @Before
    public void startApp() throws Exception {
        server = AppRunner.server();
        main = MainScreen.start();
        coordinator = main.findViewById(R.id.duoMainCoordinatorLayout);
    }

    @After
    public void stopServer() throws Exception {
        MainScreen.closeAll();
        server.close();
    }

    /** What the bridge's presentNotification posts. */
    private CardView present(String title, String message) {
        // The new card is expected at index before, that is, appended after the existing children.
        int before = coordinator.getChildCount();
        // The third argument of createNotificationInfo is null.
        EventBus.getDefault().post(new NotificationEvent(NotificationInfo.createNotificationInfo(title, message, null)));
        AppRunner.waitUntil(() -> coordinator.getChildCount() == before + 1);
        return (CardView) coordinator.getChildAt(before);
    }

    /**
     * Walks the view depth first: a TextView gives its text, a ViewGroup joins each child's result
     * with a '|' after it, and any other view gives an empty string; a group with TextViews "A"
     * and "B" gives "A|B|", and a non-text child adds just "|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i))).append('|');
        }
        return all.toString();
    }

    @Test
    public void cardShowsTitleAndMessageAndGoesAwayByItself() {
        CardView card = present("Nytt quiz", "Quizet börjar nu");
        // An exact string, so adding or removing a view inside the card changes the separators and
        // fails this check.
        assertEquals("Nytt quiz|Quizet börjar nu||", texts(card));
        // No touch is sent, so the card must leave through its own timer.
        AppRunner.waitUntil(() -> card.getParent() == null);
    }

    @Test
    public void cardSwipedLeftIsDismissed() {
        CardView card = present("Hej", "Svep bort mig");
        // All events share the down time t; the finger moves left from x 300 to 20 (280 px) within
        // 100 ms and lifts at 110 ms.
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, 10, 0));
        // well before the card's own 5 s are up
        shadowOf(Looper.getMainLooper()).idle();
        // The looper was idled without reaching the card's own timeout, so the swipe alone removed
        // it.
        assertNull(card.getParent());
    }

    @Test
    public void cardWithoutTitleShowsItsMessage() {
        // With a null title only the message text appears, one segment shorter than the titled
        // card above.
        assertEquals("Bara meddelandet||", texts(present(null, "Bara meddelandet")));
    }

    @Test
    public void cardDraggedAsideAndHeldStillSlidesAwayWhenReleased() {
        CardView card = present("Hej", "Dra bort mig");
        // Ten pixels short of the root view's width; the drag runs from x 10 to there.
        int edge = card.getRootView().getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, edge, 10, 0));
        // The second move stays at the same x 450 ms later, so the finger is still when released;
        // the card must leave because of how far it was dragged, not how fast.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, edge, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 510, MotionEvent.ACTION_UP, edge, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(card.getParent());
        // Less than a second of uptime has passed, so the removal came from the drag and not from
        // the card's timer.
        assertTrue(SystemClock.uptimeMillis() - t < 1000);
    }
}
