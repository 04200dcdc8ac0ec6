/*
 * Builds JSON strings used as replies: errorOf nests a type and a message under an "error" key,
 * and dataWith nests a given object under a "data" key. Each constant is a prebuilt error or data
 * string made once when the class is initialised, so callers can hand out the same immutable
 * string. All building goes through JSONHelper, one instance per level of nesting.
 */
package se.norsazo.duo.web.duocom;

import org.json.JSONObject;

import se.norsazo.duo.helpers.JSONHelper;

public class DuoComCallbackResponse {

    /**
     * Uses two helpers: the inner one holds type and message, and its root object is placed under
     * "error" in the outer one, which is then serialised.
     */
    public static String errorOf(String type, String message) {
        JSONHelper jsonHelper = new JSONHelper();
        JSONHelper err = new JSONHelper();
        err.putKey("type", type);
        err.putKey("message", message);
        jsonHelper.putKeyJsonObject("error", err.getRootJsonObject());
        return jsonHelper.toString();
    }

    /**
     * Static finals are computed once at class initialisation, in declaration order, by calling
     * errorOf.
     */
    public static final String MODAL_SIZE_ERROR = errorOf(
            "INVALID_FORMAT",
            "Invalid format on the width/height option. Allowed format is [amount]px or [amount]% with no spaces or decimals, for example ”300px” or ”50%");

    public static final String INVALID_OPTIONS_ERROR = errorOf(
            "INVALID_OPTIONS",
            "Missing or invalid format of options");

    public static final String STATUS_BAR_COLOR_ERROR = errorOf(
            "INVALID_FORMAT",
            "Invalid format for color. Should be a string like #CE2027.");

    public static final String UNKNOWN_ERROR = errorOf(
            "UNKNOWN_ERROR",
            "An unhandled error occurred");

    public static final String USER_CANCELLED = errorOf(
            "USER_CANCELLED",
            "The user cancelled the feedback modal before sending the feedback.");

    public static final String SUBSCRIBE_FAILED = errorOf(
            "SUBSCRIBE_FAILED",
            "Failed to subscribe to topic.");

    public static final String UNSUBSCRIBE_FAILED = errorOf(
            "UNSUBSCRIBE_FAILED",
            "Failed to unsubscribe to topic.");

    public static final String GET_STATUS_FAILED = errorOf(
            "GET_STATUS_FAILED",
            "Failed to get current status.");

    public static final String CAMERA_PERMISSION_DENIED = errorOf(
            "CAMERA_PERMISSION_DENIED",
            "Denied camera permission");

    public static final String PUSH_NOTIFICATION_PERMISSION_DENIED = errorOf(
            "PUSH_NOTIFICATION_PERMISSION_DENIED",
            "Denied push notification permission"
    );

    /**
     * Uses the same type as INVALID_OPTIONS_ERROR; the message differs only by its closing period.
     */
    public static final String INVALID_INPUT_ERROR = errorOf(
            "INVALID_OPTIONS",
            "Missing or invalid format of options.");

    public static String dataWith(JSONObject dataObject) {
        JSONHelper data = new JSONHelper();
        // Chains on putKeyJsonObject, relying on it returning the helper that is then turned into
        // a string.
        return data.putKeyJsonObject("data", dataObject).toString();
    }

    public static final String PLAYER_ALREADY_INITIALIZED = errorOf(
            "MEDIA_PLAYER_ALREADY_INITIATED",
            "There is already an active media player. Make sure it has been destroyed before trying again."
    );

    /**
     * Wraps a fresh JSONHelper's root object under "data"; dataWith is a method, so declaring this
     * after it causes no ordering issue.
     */
    public static final String EMPTY_DATA_RESPONSE = DuoComCallbackResponse.dataWith(new JSONHelper().getRootJsonObject());

}
