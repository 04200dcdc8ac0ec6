package se.norsazo.duo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Google Play services' push registration, another program on a device (it asks
 * Google's servers for the token). Installed on the Robolectric device, it answers Firebase's token
 * requests (the com.google.iid.TOKEN_REQUEST broadcast) with a token made here, so Firebase hands
 * the app a registration token as on a device.
 */
public final class PlayServicesStandIn {
    public static final String PACKAGE = "com.google.android.gms";
    private static final String TOKEN_REQUEST = "com.google.iid.TOKEN_REQUEST";
    /** The token this device gets (one per install). */
    public static String token;

    private PlayServicesStandIn() {
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        token = "play-" + UUID.randomUUID();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // a version that takes token requests by broadcast
        info.versionCode = 11_000_000;
        info.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = PACKAGE;
        receiver.name = PACKAGE + ".iid.TokenRequestReceiver";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(PACKAGE, receiver.name), new IntentFilter(TOKEN_REQUEST));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent request) {
                Messenger reply = request.getParcelableExtra("google.messenger");
                Message message = Message.obtain();
                // Every token request is answered at once with no network round trip, so it never
                // fails with SERVICE_NOT_AVAILABLE as Play services can when offline.
                message.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                        .putExtra("registration_id", request.getStringExtra("kid") + token);
                try {
                    reply.send(message);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter(TOKEN_REQUEST), Context.RECEIVER_EXPORTED);
    }
}
