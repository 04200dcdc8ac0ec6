/*
 * Creates a new notification card view on each call and adds it to the given CoordinatorLayout,
 * full width at the top with equal margins on every side.
 */
package se.norsazo.duo.helpers.notifications;

import android.view.Gravity;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import se.norsazo.duo.helpers.SysHelper;

/**
 * Shows an in-app notification as a card at the top of the given CoordinatorLayout; the card goes
 * away by itself after its display time, or when swiped aside.
 */
public final class NotificationPresenter {
    private NotificationPresenter() {
    }

    public static void presentNotification(CoordinatorLayout parent, NotificationInfo info) {
        NotificationView view = new NotificationView(parent.getContext());
        // 10 dp converted for the current density, so 30 px at density 3 and 27 px at density 2.75
        // after truncation.
        int margin = (int) SysHelper.convertDpToPixel(10, parent.getContext());
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gravity.TOP with match-parent width keeps the card across the top edge, inset by the
        // margins.
        params.gravity = Gravity.TOP;
        params.setMargins(margin, margin, margin, margin);
        parent.addView(view, params);
        view.setNotificationInfo(info);
    }
}
