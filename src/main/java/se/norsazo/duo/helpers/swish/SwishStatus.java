/*
 * Lists the payment outcomes, each paired with display text: a literal for PAID and localized
 * string resources for the rest. toString returns that text while name() keeps the constant name.
 * isError splits the statuses into errors and non-errors.
 */
package se.norsazo.duo.helpers.swish;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.R;

public enum SwishStatus
{
    /**
     * The texts are read through the app context when the enum class is initialized, so that
     * context must be available before any constant is first used.
     */
    PAID(                                                                                              "paid"),
    USER_DECLINED(                                                                      getString(R.string.swish_user_declined)),
    SWISH_APP_NOT_INSTALLED(                                                            getString(R.string.swish_swish_app_not_installed)),
    TRANSACTION_FAILED_IN_DUO(                                                          getString(R.string.swish_transaction_failed_duo)),
    TRANSACTION_FAILED_SWISH_OR_BANKID_SYSTEM(                                          getString(R.string.swish_transaction_failed_swish_or_bankid_system)),
    PAYMENT_STATUS_UNCERTAIN(                                                           getString(R.string.swish_payment_status_uncertain)),
    SWISH_TRANSACTION_ALREADY_IN_PROGRESS(                                              getString(R.string.swish_request_denied_swish_transaction_already_in_progress)),
    NO_VALID_STATUS_ON_SWISH_RETURN_OBJECT(                                             getString(R.string.swish_no_valid_status_on_swish_return_object)),
    BANK_ID_ONGOING(                                                                    getString(R.string.swish_bank_id_ongoing));

    private final String name;

    SwishStatus(String name)
    {
        this.name = name;
    }

    private static String getString(int resId)
    {
        return DuoApp.getContext().getString(resId);
    }

    @Override
    public String toString() { return name; }

    /**
     * True for six of the nine constants; PAID, USER_DECLINED and
     * SWISH_TRANSACTION_ALREADY_IN_PROGRESS give false, and a null argument throws
     * NullPointerException.
     */
    public static boolean isError(SwishStatus statusCode)
    {
        return  statusCode.equals(BANK_ID_ONGOING) ||
                statusCode.equals(SWISH_APP_NOT_INSTALLED) ||
                statusCode.equals(TRANSACTION_FAILED_IN_DUO) ||
                statusCode.equals(TRANSACTION_FAILED_SWISH_OR_BANKID_SYSTEM) ||
                statusCode.equals(PAYMENT_STATUS_UNCERTAIN) ||
                statusCode.equals(NO_VALID_STATUS_ON_SWISH_RETURN_OBJECT);
    }

}
