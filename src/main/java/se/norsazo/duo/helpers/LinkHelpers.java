package se.norsazo.duo.helpers;

import android.net.Uri;

import java.util.ArrayList;

import se.norsazo.duo.AppConstants;
import se.norsazo.duo.analytics.HelixAnalytics;
import se.norsazo.duo.analytics.SVTAnalyticsManager;

/**
 * Maps allowed SVT web links and native scheme links to the app's deep link scheme.
 */
public class LinkHelpers {

    public static final String DUO_APP_PREFIX = "https://www.norsazo.se/" + AppConstants.DEEP_LINK_PATH_PREFIX + "/";


    /**
     * Process the url string from a SVT site (whitelisted) to one that can be given to the SubApp
     * site.
     */
    public static String getDuoLinkFromUri(String iInputUrl) {
        if (iInputUrl == null) {
            return null;
        }

        String[] webPaths = new String[] {"app", "installningar", "hem", "profil", "grupp"};

        // Example: the prefix followed by "profil/x?kfx=1" becomes scheme "://profil/x?kfx=1",
        // keeping the query string.
        if (iInputUrl.startsWith(DUO_APP_PREFIX)) {
            String urlSuffix = iInputUrl.substring(DUO_APP_PREFIX.length());

            boolean matched = false;
            for (String pref : webPaths) {
                // Prefix match only, so e.g. "appen" also matches "app".
                matched |= urlSuffix.startsWith(pref);
            }
            if (matched) { // from SVT site
                // track the kfx query value
                LinkHelpers.trackKFXValue(iInputUrl);

                return AppConstants.DEEP_LINK_URL_SCHEME + "://" + urlSuffix;
            }
        }

        // Else this could be a duo:/-scheme native link, straight from the system.
        if (iInputUrl.startsWith(AppConstants.DEEP_LINK_URL_SCHEME + "://")) {
            return iInputUrl;
        }

        return null; // aint from us, aint good.
    }

    static void trackKFXValue(String iFullUrlString) {

        try {
            // Any failure during parsing or tracking is swallowed so link handling continues.
            Uri uri = Uri.parse(iFullUrlString);
            if(uri == null) {
                return;
            }

            final String valueKey = "kfx";
            String kfxValue = uri.getQueryParameter(valueKey);

            if(kfxValue != null) {
                // The event is sent only when a "kfx" query parameter is present, with the value
                // in the controller name.
                ArrayList events = new ArrayList();

                String eventName = "rambutan";
                String controllerName = "id/" + kfxValue;

                HelixAnalytics.CustomEvent appCheckInWithKFXArgument = new HelixAnalytics.CustomEvent(eventName, controllerName, null, null, events);

                SVTAnalyticsManager analyticsManager = new SVTAnalyticsManager();
                analyticsManager.getHelix().track(appCheckInWithKFXArgument);
            }
        }
        catch (Exception e) { } // If it fails, it fails. Nothing to freeze over.
    }
}
