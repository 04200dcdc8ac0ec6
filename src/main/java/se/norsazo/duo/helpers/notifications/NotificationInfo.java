/*
 * Immutable description of one in-app notification: optional title, message text and optional
 * image, with a display time fixed at 5000 ms. Text is wrapped in TextContent so that
 * NotificationView can show either a literal string or a string resource. The factory methods are
 * the only way to build one.
 */
package se.norsazo.duo.helpers.notifications;

import android.graphics.Bitmap;

import androidx.annotation.StringRes;

public class NotificationInfo {
    /**
     * Milliseconds; NotificationView passes it as the Timer delay before its automatic slide-away
     * dismissal.
     */
    private static final int DEFAULT_DISPLAY_TIME = 5000;

    private final TextContent title;
    private final TextContent message;

    private final Bitmap image;
    private final int displayTime;

    private NotificationInfo(TextContent title, TextContent message, Bitmap image) {
        this.title = title;
        this.message = message;
        this.image = image;
        this.displayTime = DEFAULT_DISPLAY_TIME;
    }

    public static NotificationInfo createNotificationInfo(@StringRes int messageRef) {
        // The resource-only variant has no title and no image, so the view shows only the message
        // line.
        return new NotificationInfo(null, new TextContent(messageRef), null);
    }

    /**
     * Message is always wrapped, even when null; a null title stays null, so the view shows no title.
     */
    public static NotificationInfo createNotificationInfo(String title, String message, Bitmap icon) {
        return new NotificationInfo(title == null ? null : new TextContent(title), new TextContent(message), icon);
    }

    public TextContent getMessage() {
        return message;
    }

    public TextContent getTitle() {
        return title;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getDisplayTime() {
        return displayTime;
    }


}
