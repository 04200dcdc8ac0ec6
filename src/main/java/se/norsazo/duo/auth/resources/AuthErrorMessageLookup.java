/*
 * Turns an SVTAuthError into a ready-to-show AuthErrorMessage, using localized strings read
 * through the app context. Every message starts with a general title, the error's own text as its
 * body and a standard OK label. A switch then replaces only the title, and only for a few error
 * types.
 */
package se.norsazo.duo.auth.resources;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.R;

public class AuthErrorMessageLookup {
    /**
     * svtAuthError must not be null, because the toString() call below would throw. For example,
     * USER_NOT_FOUND gets the user-not-found title and the USER_NOT_FOUND text as its body, while
     * DATABASE_ERROR is not in the switch and keeps the general title.
     */
    public static AuthErrorMessage getErrorMessageForAuthError(SVTAuthError svtAuthError) {
        AuthErrorMessage authErrorMessage = new AuthErrorMessage();
        authErrorMessage.type = svtAuthError;
        authErrorMessage.title = getString(R.string.auth_error_title_general);
        authErrorMessage.body = svtAuthError.toString();
        authErrorMessage.okButtonText = getString(R.string.auth_error_btn_ok);

        switch (svtAuthError) {
            case USER_IS_NOT_LOGGED_IN:
                authErrorMessage.title = getString(R.string.auth_error_title_general_not_logged_in);
                break;
            case INVALID_INPUT:
                authErrorMessage.title = getString(R.string.auth_error_title_general_invalid_input);
                break;
            case USER_NOT_FOUND:
                authErrorMessage.title = getString(R.string.auth_error_title_login_login_user_not_found);
                break;
            case EMAIL_ALREADY_IN_USE:
                authErrorMessage.title = getString(R.string.auth_error_title_email_email_already_in_use);
                break;
            case FAILED_TO_SEND_VERIFICATION_EMAIL:
                authErrorMessage.title = getString(R.string.auth_addition_mail_confirm_custom_error_sendmail_title);
                break;
            case FAILED_TO_CHECK_EMAIL_VERIFICATION_STATE:
                authErrorMessage.title = getString(R.string.auth_addition_mail_confirm_custom_error_title);
                break;
            case USER_SCHEDULED_FOR_DELETION:
                authErrorMessage.title = getString(R.string.auth_error_msg_login_user_scheduled_for_deletion_title);
                break;
        }

        return authErrorMessage;
    }

    /**
     * Resolves a string resource through the app-wide context on every call, so that context must
     * exist whenever a lookup runs.
     */
    private static String getString(int resId) {
        return DuoApp.getContext().getString(resId);
    }
}
