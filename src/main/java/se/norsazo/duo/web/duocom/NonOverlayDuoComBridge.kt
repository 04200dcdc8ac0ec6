/*
 * Lets the web page set the status bar color through a JavaScript call, on top of the shared
 * bridge. The JSON is parsed into SetStatusBarColorInput and the color is checked. Only then does
 * the host fragment apply the color and content mode. A callback response then goes back under the
 * page's callback reference.
 */
package se.norsazo.duo.web.duocom

import android.app.Application
import android.webkit.JavascriptInterface
import java.util.regex.Pattern
import se.norsazo.duo.analytics.SVTAnalyticsManager
import se.norsazo.duo.web.duocom.input.SetStatusBarColorInput
import se.norsazo.duo.web.fragments.DuoWebViewFragment
import timber.log.Timber

/**
 * Extends the BasicDuoComBridge with functionalities not
 * available to profile overlay
 */
open class NonOverlayDuoComBridge(
    app: Application,
    host: DuoWebViewFragment,
    analyticsManager: SVTAnalyticsManager
) : BasicDuoComBridge(app, host, analyticsManager) {

    companion object {
        private val LOG_TAG = NonOverlayDuoComBridge::class.simpleName;
        private val LOG_TAG_WEB = "$LOG_TAG | WEB";

        /**
         * matches() tests the whole string, so "#1a2B3c" passes but "#fff" or "#1a2B3c80" fail.
         */
        private val VALID_COLOR_PATTERN : Pattern = Pattern.compile("#[0-9A-Fa-f]{6}");
    }

    @JavascriptInterface
    fun setStatusBarColor(jsonObj: String?) {
        Timber.tag(LOG_TAG_WEB).d("setStatusBarColor : json = $jsonObj");
        val input = SetStatusBarColorInput.fromJSON(jsonObj);
        // Null or unparseable JSON yields no callback reference, so the raw string goes to
        // inputErrorCallback.
        if (input == null) {
            inputErrorCallback(jsonObj);
        }
        else if (!VALID_COLOR_PATTERN.matcher(input.color).matches()) {
            // A malformed color reports STATUS_BAR_COLOR_ERROR and leaves the status bar
            // unchanged.
            passCallbackToHost(DuoComCallbackResponse.STATUS_BAR_COLOR_ERROR, input.callbackReference);
        }
        else {
            host.setStatusBarColor(input.color, input.contentMode);
            passCallbackToHost(DuoComCallbackResponse.EMPTY_DATA_RESPONSE, input.callbackReference);
        }
    }
}
