package se.norsazo.duo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Swish app (package se.bankgirot.swish), another program on the device: it can
 * be installed, and it answers a payment request intent (swish://paymentrequest?token=...) with the
 * user's choice, which it reports to the payment backend, as the real app does through Swish.
 */
public final class SwishAppStandIn {
    public static final String PACKAGE = "se.bankgirot.swish";

    private SwishAppStandIn() {
    }

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The user pays (PAID), declines (DECLINED) or the payment fails (ERROR with errorCode). */
    public static void answer(Intent paymentRequest, SwishStub backend, String status, String errorCode) throws JSONException {
        Uri uri = paymentRequest.getData();
        if (!PACKAGE.equals(paymentRequest.getPackage()) || uri == null || !"swish".equals(uri.getScheme())) {
            throw new IllegalArgumentException("not a Swish payment request: " + paymentRequest);
        }
        // Only the backend is told of the outcome; no callback URL is ever opened, unlike the
        // Swish app, which sends the user back to the calling app through the request's
        // callbackurl parameter.
        backend.complete(uri.getQueryParameter("token"), status, errorCode);
    }
}
