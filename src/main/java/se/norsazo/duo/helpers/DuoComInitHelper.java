/*
 * Assembles the JSON object a web page receives at start-up: platform name, debug flag,
 * environment, the bridge's available methods, device id, Android and app versions as
 * major/minor/patch objects, and experiment variants. The constructor fills the root object in
 * that order. Callers may then add or overwrite keys through the chainable put overloads before
 * reading the result with getAppInitString. getAndroidVersionString reads the platformVersion
 * entry from the same object, while the two static methods return fixed version labels that need
 * no instance.
 */
package se.norsazo.duo.helpers;

import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norsazo.duo.AppConstants;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.abisko.Experiment;
import se.norsazo.duo.web.interfaces.IDuoComBridge;

import timber.log.Timber;

public class DuoComInitHelper {
    private static final String LOG_TAG = "DuoComInitHelper";

    /**
     * Single accumulating root object; JSONObject.put replaces an existing key, so a later put can
     * overwrite a built-in entry such as platform.
     */
    private JSONObject mInitStringRoot;

    public DuoComInitHelper(IDuoComBridge iDuoComBridge, List<Experiment> iExperiments) {
        JSONArray duoComMethodsJson = new JSONArray();

        // The bridge may be null; then no methods are announced.
        if (iDuoComBridge != null) {
            duoComMethodsJson = new JSONArray(iDuoComBridge.getAvailableMethods());
        }

        // Created before the populate calls below, which all write into it.
        mInitStringRoot = new JSONObject();

        try {
            mInitStringRoot.put("platform", "android");

            if (AppConstants.IS_DEBUG) {
                mInitStringRoot.put("debug", true);
            } else {
                mInitStringRoot.put("debug", false);
            }

            mInitStringRoot.put("appEnvironment", "prod");
            mInitStringRoot.put("availableMethods", duoComMethodsJson);
            // With org.json a null value removes the key instead of storing null, so a missing
            // device id leaves no deviceIdentifier entry.
            mInitStringRoot.put("deviceIdentifier", DuoApp.getDevicePreferences().getDeviceId());

        } catch (JSONException e) {
        }

        populatePlatform(Build.VERSION.RELEASE);
        populateAppVersion("8.6.4");
        populateExperiments(iExperiments);
    }

    private void populateExperiments(List<Experiment> iExperiments) {
        JSONObject experimentsJson = new JSONObject();
        try {
            // Each experiment id maps to its variant id, and a repeated id keeps the last variant.
            // A failing put skips the whole experiments key, because the root put shares this try.
            for (Experiment experiment : iExperiments) {
                experimentsJson.put(experiment.getExperimentId(), experiment.getVariantId());
            }
            mInitStringRoot.put("experiments", experimentsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void populatePlatform(String iVersionString) {
        /**
         * Parse Android version string "major.minor.patch".
         */
        String[] platformVers = TextUtils.split(iVersionString, "\\.");
        JSONObject ps = new JSONObject();

        // Writes three fields and fills missing components with 0: "11" gives major 11, minor 0,
        // patch 0. An empty string, which TextUtils.split turns into an empty array, gives 0.0.0.
        for (int i = 0; i < 3; ++i) {
            int vers = 0;
            if (i < platformVers.length) {
                vers = Integer.parseInt(platformVers[i]);
            }
            try {
                if (i == 0) {
                    ps.put("major", vers);
                }
                else if (i == 1) {
                    ps.put("minor", vers);
                }
                else {
                    ps.put("patch", vers);
                }
                // Putting the same object on every pass leaves platformVersion holding all three
                // fields once the loop ends.
                mInitStringRoot.put("platformVersion", ps);
            } catch (JSONException e) {
            }
        }
    }

    private void populateAppVersion(String iVersionString) {
        /**
         * Parse app version string "major.minor.patch".
         *
         */
        String[] platformVers = TextUtils.split(iVersionString, "\\.");
        JSONObject ps = new JSONObject();
        try {
            // Indexes the first three components directly, so the string needs at least three
            // numeric parts; "8.6.4" yields 8, 6 and 4.
            ps.put("major", Integer.parseInt(platformVers[0]));
            ps.put("minor", Integer.parseInt(platformVers[1]));
            ps.put("patch", Integer.parseInt(platformVers[2]));

            mInitStringRoot.put("appVersion", ps);
        } catch (JSONException e) {
        }
    }

    /**
     * Custom put method to override strict JSONObject.put behaviour (String).
     */
    public DuoComInitHelper put(String iKey, String iValue) {
        try {
            // The org.json put throws JSONException for a null key; the exception is only logged
            // and the helper is still returned, so chained calls go on.
            mInitStringRoot.put(iKey, iValue);
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).d("DuoComInitHelper [put] : error adding value " + iValue + " for key " + iKey);
        }
        return this;
    }
    /**
     * Custom put method to override strict JSONObject.put behaviour (boolean).
     */
    public DuoComInitHelper put(String iKey, boolean iValue) {
        try {
            mInitStringRoot.put(iKey, iValue);
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).d("DuoComInitHelper [put] : error adding value " + iValue + " for key " + iKey);
        }
        return this;
    }
    /**
     * Custom put method to override strict JSONObject.put behaviour (int).
     */
    public DuoComInitHelper put(String iKey, int iValue) {
        try {
            mInitStringRoot.put(iKey, iValue);
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).d("DuoComInitHelper [put] : error adding value " + iValue + " for key " + iKey);
        }
        return this;
    }
    /**
     * Custom put method to override strict JSONObject.put behaviour (JSONObject).
     */
    public DuoComInitHelper put(String iKey, JSONObject iValue) {
        try {
            mInitStringRoot.put(iKey, iValue);
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).d("DuoComInitHelper [put] : error adding value " + iValue + " for key " + iKey);
        }
        return this;
    }

    public String getAppInitString() {
        // Serializes the current state, so keys added by put after construction appear in the
        // result.
        return mInitStringRoot.toString();
    }

    public String getAndroidVersionString() {
        String returnVal = null;
        try {
            // Gives the JSON text of the platformVersion object, or null when that key is missing
            // and getJSONObject throws.
            returnVal = mInitStringRoot.getJSONObject("platformVersion").toString();
        } catch (JSONException e) {
            Timber.tag(LOG_TAG).d("DuoComInitHelper [getAndroidVersionString] : could not parse Android version");
        }
        return returnVal;
    }

    /**
     * Get assembled string version for this present build
     * @return example value ' v. 3.14.158 (1234) prod'
     */
    public static String getAppDebugInfoVersionString() {
        // Fixed literal; the same 8.6.4 also appears in getSettingsAppInfoVersionString and in the
        // constructor's populateAppVersion call, so a version change touches all three.
        return " v. 8.6.4 (378) prod";
    }

    /**
     * Get assembled string version for this present build without environment (prod/test/etc).
     * @return example value ' v. 3.14.158 (1234) '
     */
    public static String getSettingsAppInfoVersionString() {
        return " v. 8.6.4 (378) ";
    }

}
