/*
 * Builds and reads one JSONObject held by the helper. Every typed put goes through putKeyObject,
 * which logs errors instead of throwing and returns the helper for chaining. The static
 * parseObject stands apart: it parses any text into whichever JSON value it holds.
 */
package se.norsazo.duo.helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

/**
 * Fluent wrapper around a JSONObject: puts never throw, and a string that does not parse gives an
 * empty object.
 */
public class JSONHelper {
    private static final String LOG_TAG = JSONHelper.class.getSimpleName();

    private JSONObject mRootJsonObject;

    public JSONHelper() {
        mRootJsonObject = new JSONObject();
    }

    public JSONHelper(String json) {
        try {
            // A null string gives an empty object rather than a parse error, so new
            // JSONHelper(null) is valid.
            mRootJsonObject = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).w("not a JSON object: %s", json);
            mRootJsonObject = new JSONObject();
        }
    }

    /**
     * Parses any JSON value (object, array, string, number, boolean, null); text that is not JSON
     * comes back as the string itself.
     */
    public static Object parseObject(String json) {
        if (json == null) {
            // Null input maps to JSONObject.NULL, the org.json marker for JSON null, not to Java
            // null.
            return JSONObject.NULL;
        }
        try {
            return new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            return json;
        }
    }

    public JSONObject getRootJsonObject() {
        return mRootJsonObject;
    }

    public JSONHelper putKey(String key, Object value) {
        return putKeyObject(key, value);
    }

    public JSONHelper putKeyBoolean(String key, boolean value) {
        return putKeyObject(key, value);
    }

    public JSONHelper putKeyInt(String key, int value) {
        return putKeyObject(key, value);
    }

    public JSONHelper putKeyLong(String key, long value) {
        return putKeyObject(key, value);
    }

    public JSONHelper putKeyJsonObject(String key, JSONObject value) {
        return putKeyObject(key, value);
    }

    public JSONHelper putKeyObject(String key, Object value) {
        try {
            // Java null is stored as JSONObject.NULL so that the key stays, holding JSON null;
            // org.json put with a null value removes the key instead. A JSONException here comes
            // from a null key or a NaN or infinite number.
            mRootJsonObject.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).e(e, "could not put %s", key);
        }
        return this;
    }

    public String getStringByKey(String key) {
        // isNull is true both for a missing key and for JSON null, so both give Java null instead
        // of the text "null". Otherwise optString converts other values, so 5 becomes "5".
        if (mRootJsonObject.isNull(key)) {
            return null;
        }
        return mRootJsonObject.optString(key, null);
    }

    public boolean getBooleanByKey(String key, boolean defaultValue) {
        // Gives defaultValue when the key is missing or its value is neither a boolean nor the
        // text true or false.
        return mRootJsonObject.optBoolean(key, defaultValue);
    }

    public JSONArray getJSONArrayByKey(String key) {
        // Null when the key is missing or its value is not an array.
        return mRootJsonObject.optJSONArray(key);
    }

    @Override
    public String toString() {
        return mRootJsonObject.toString();
    }
}
