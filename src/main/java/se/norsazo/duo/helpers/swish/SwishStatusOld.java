/*
 * Holds payment status codes as plain strings, where all but PAID equal the string resource names
 * that SwishStatus uses, with a string-based isError check.
 */
package se.norsazo.duo.helpers.swish;

public class SwishStatusOld
{
    public static final String PAID                                                         = "paid";
    public static final String USER_DECLINED                                                = "swish_user_declined";
    public static final String SWISH_APP_NOT_INSTALLED                                      = "swish_swish_app_not_installed";
    public static final String SWISH_TRANSACTION_ALREADY_IN_PROGRESS                        = "swish_request_denied_swish_transaction_already_in_progress";
    public static final String TRANSACTION_FAILED_IN_DUO                                    = "swish_transaction_failed_duo";
    public static final String TRANSACTION_FAILED_SWISH_OR_BANKID_SYSTEM                    = "swish_transaction_failed_swish_or_bankid_system";
    public static final String PAYMENT_STATUS_UNCERTAIN                                     = "swish_payment_status_uncertain";
    public static final String NO_VALID_STATUS_ON_SWISH_RETURN_OBJECT                       = "swish_no_valid_status_on_swish_return_object";

    /**
     * Matches by string equality, so any text not equal to one of the five listed codes gives
     * false, including PAID, USER_DECLINED and SWISH_TRANSACTION_ALREADY_IN_PROGRESS; a null
     * argument throws NullPointerException. Unlike SwishStatus.isError there is no BANK_ID_ONGOING
     * code here.
     */
    public static boolean isError(String statusCode)
    {
        return  statusCode.equals(SWISH_APP_NOT_INSTALLED) ||
                statusCode.equals(TRANSACTION_FAILED_IN_DUO) ||
                statusCode.equals(TRANSACTION_FAILED_SWISH_OR_BANKID_SYSTEM) ||
                statusCode.equals(PAYMENT_STATUS_UNCERTAIN) ||
                statusCode.equals(NO_VALID_STATUS_ON_SWISH_RETURN_OBJECT);
    }

}
