/*
 * The player starts this service. Each start with any action except "leave" rebuilds the
 * notification from the static content fields, which are read only at that moment, and keeps the
 * service in the foreground. "leave" removes the notification and stops the service. Tapping the
 * notification reopens whichever activity class PlayerInstanceKeeper holds.
 */
package se.norsazo.duo.video;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.R;
import se.norsazo.player.exoplayer.PlayerInstanceKeeper;

/**
 * Keeps a sub-app's video playing as audio while the app is in the background (the player hands
 * itself over through PlayerInstanceKeeper), with a notification that shows what plays and opens
 * the app again. Started by the player with the action "resume", stopped with "leave".
 */
public class DuoAudioOnlyNotificationService extends Service {

    static final int NOTIFICATION_ID = 7007;

    /** What the notification shows; set by the sub-app's launch and load commands. */
    public static String contentTitle;
    public static String contentText;
    /** The notification's image, base64 (a "data:" URL prefix is allowed). */
    public static String contentImageData;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent, refreshes the notification under the same id rather
        // than adding a second one.
        if (intent != null && "leave".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            // With START_NOT_STICKY the system does not restart the service after killing it.
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DuoApp.DEFAULT_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_video_play)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        Class activity = PlayerInstanceKeeper.getInstance().getActivity();
        // Without an activity class, the notification has no tap action.
        if (activity != null) {
            // SINGLE_TOP brings back the existing top instance instead of stacking a new one.
            Intent open = new Intent(this, activity).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        Bitmap image = decodeImage(contentImageData);
        if (image != null) {
            builder.setLargeIcon(image);
        }
        return builder.build();
    }

    private static Bitmap decodeImage(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            // Without a comma, indexOf returns -1, so the whole string is decoded. With a prefix,
            // as in "data:image/png;base64,xyz", only "xyz" is decoded.
            byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            // Returns null for bytes that are not an image, which leaves the large icon unset.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
