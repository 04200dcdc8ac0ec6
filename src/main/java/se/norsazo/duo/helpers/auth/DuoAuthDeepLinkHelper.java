/*
 * Adapts deep-link results into one action interface: the callback built here wraps both success
 * and failure into a DeepLinkResponse and passes it to a single AuthlinkAction, so a caller writes
 * one handler instead of two. The toast action is one such handler. A separate helper shows a
 * notification one second later on the calling thread's looper.
 */
package se.norsazo.duo.helpers.auth;

import android.os.Handler;

import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.DeepLinkService;
import se.norsazo.duo.helpers.ToastHelper;
import se.norsazo.duo.helpers.notifications.NotificationService;

public class DuoAuthDeepLinkHelper {

    public static DeepLinkService.DeepLinkCallback getDeepLinkCallbackFunction(AuthlinkAction action) {

        DeepLinkService.DeepLinkCallback callback = new DeepLinkService.DeepLinkCallback() {
            @Override
            public void success(DeepLinkService.DeepLinkType type) {
                // The error is null on success, so handlers must check operationStatus before
                // reading it.
                DeepLinkResponse response = new DeepLinkResponse(type, DeepLinkResponse.Status.SUCCESS,null);
                action.doAction(response);
            }

            @Override
            public void failure(DeepLinkService.DeepLinkType type, SVTAuthError error) {
                DeepLinkResponse response = new DeepLinkResponse(type, DeepLinkResponse.Status.FAILURE,error);
                action.doAction(response);
            }
        };

        return callback;
    }

    public static AuthlinkAction getToastAction(String textToShowOnSuccess, String textToShowOnFailure) {
        AuthlinkAction action = (DeepLinkResponse response)-> {
            // Responses for every other link type are ignored, so no toast appears for them.
            if(response.type == DeepLinkService.DeepLinkType.CONFIRM_EMAIL_CHANGE) {
                if(response.operationStatus == DeepLinkResponse.Status.SUCCESS) {
                    ToastHelper.showToast(textToShowOnSuccess);
                }
                else if(response.operationStatus == DeepLinkResponse.Status.FAILURE) {
                    ToastHelper.showToast(textToShowOnFailure);
                }
            }
        };

        return action;
    }


    public static void displayAuthLinkSnackBar(final int textId, final NotificationService notificationService){
        // The no-argument Handler binds to the calling thread's looper, so this must be called
        // from a thread that has one, such as the main thread; the notification runs there after
        // 1000 ms.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        notificationService.displayNotification(textId);
                    }
                }, 1000);
    }

    public interface AuthlinkAction {
        void doAction(DeepLinkResponse response);
    }

}
