package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.helpers.swish.SwishHelper;
import se.norsazo.duo.helpers.swish.SwishResultListener;
import se.norsazo.duo.helpers.swish.SwishStatus;
import se.norsazo.duo.helpers.swish.SwishTransactionManager;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.stubs.SwishAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class SwishPaymentTest {
    private StubServer server;
    private Activity main;
    /**
     * Statuses in the order the listener received them; a new list for each test instance.
     */
    private final List<SwishStatus> results = new ArrayList<>();
    /**
     * "cb1" is passed as the listener's callback reference, and each status it hears is recorded.
     */
    private final SwishResultListener listener = new SwishResultListener("cb1") {
        @Override
        public void onTransactionResult(SwishStatus status) {
            results.add(status);
        }
    };

    @Before
    public void startApp() throws IOException {
        server = AppRunner.server();
        Activity splash = AppRunner.startFromLauncher();
        // Launches of the payment app are recorded on the activity that the splash leads to, so
        // openedSwishApp reads this one.
        main = AppRunner.followNext(splash).get();
    }

    @After
    public void stopServer() throws IOException {
        SwishTransactionManager.getInstance().purge();
        server.close();
    }

    private Intent openedSwishApp() {
        ShadowActivity shadow = shadowOf(main);
        AppRunner.waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
            if (next != null && !SwishAppStandIn.PACKAGE.equals(next.intent.getPackage())) {
                shadow.getNextStartedActivityForResult();
                return false;
            }
            return next != null;
        });
        return shadow.getNextStartedActivityForResult().intent;
    }

    @Test
    public void paymentIsCreatedSwishOpenedAndThePaidStatusReachesTheSubApp() throws Exception {
        SwishAppStandIn.install();
        SwishTransactionManager.getInstance().initiatePayment("Tack", "10", listener);

        Intent request = openedSwishApp();
        // Only one payment exists in the stub at this point, so the first value is the one just
        // created.
        JSONObject payment = server.swish.payments.values().iterator().next();
        assertEquals("10", payment.getString("amount"));
        assertEquals("CREATED", payment.getString("status"));

        SwishAppStandIn.answer(request, server.swish, "PAID", null);
        // onResumeCalled stands in for the user coming back from the payment app; only after it
        // does the listener get a result.
        SwishTransactionManager.getInstance().onResumeCalled();
        AppRunner.waitUntil(() -> !results.isEmpty());
        assertEquals(SwishStatus.PAID, results.get(0));
        assertTrue(SwishHelper.getSwishResultForStatus(results.get(0)).has("data"));
    }

    @Test
    public void errorCodesAndAMissingAppEndThePayment() throws Exception {
        SwishTransactionManager.getInstance().initiatePayment("Tack", "10", listener);
        assertEquals(SwishStatus.SWISH_APP_NOT_INSTALLED, results.get(0));

        SwishAppStandIn.install();
        SwishTransactionManager.getInstance().initiatePayment("Tack", "10", listener);
        // An ERROR answer with code "BANKIDCL" must map to USER_DECLINED, whose JSON result
        // carries that name as the error type.
        SwishAppStandIn.answer(openedSwishApp(), server.swish, "ERROR", "BANKIDCL");
        SwishTransactionManager.getInstance().onResumeCalled();
        AppRunner.waitUntil(() -> results.size() == 2);
        assertEquals(SwishStatus.USER_DECLINED, results.get(1));
        assertEquals("USER_DECLINED", SwishHelper.getSwishResultForStatus(results.get(1)).getJSONObject("error").getString("type"));
    }

    @Test
    public void aPaymentLeftUnansweredTimesOut() {
        SwishAppStandIn.install();
        SwishTransactionManager.getInstance().initiatePayment("Tack", "10", listener);
        openedSwishApp();
        SwishTransactionManager.getInstance().onResumeCalled();

        // the backend keeps answering CREATED; after 3.5 minutes the payment ends
        long end = System.currentTimeMillis() + 20_000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            AppRunner.waitUntil(() -> true);
            try {
                // A short real sleep gives work on other threads, such as status requests to the
                // stub, time to finish before the next round.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The timeout must be the only result: a single TRANSACTION_FAILED_IN_DUO and nothing
        // earlier.
        assertEquals(List.of(SwishStatus.TRANSACTION_FAILED_IN_DUO), results);
    }
}
