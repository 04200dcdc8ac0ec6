/*
 * Contract for showing an in-app notification whose text is a single string resource id.
 */
package se.norsazo.duo.helpers.notifications;

import androidx.annotation.StringRes;

/**
 * Shows an in-app notification of one string resource (DuoAuthDeepLinkHelper.displayAuthLinkSnackBar).
 */
public interface NotificationService {
    void displayNotification(@StringRes int textId);
}
