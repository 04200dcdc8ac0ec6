/*
 * Lets the profile overlay's web page resize its modal WebView through a JavaScript call. The JSON
 * is parsed into SetModalWebViewSizeInput, and the width and height go to the OverlayManager
 * singleton. The page then gets either an empty success callback or MODAL_SIZE_ERROR under its
 * callback reference.
 */
package se.norsazo.duo.web.duocom

import android.app.Application
import android.webkit.JavascriptInterface
import io.sentry.SentryLevel
import se.norsazo.duo.analytics.SVTAnalyticsManager
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.helpers.overlay.OverlayManager
import se.norsazo.duo.web.duocom.input.SetModalWebViewSizeInput
import se.norsazo.duo.web.fragments.OverlayProfileWebViewFragment
import timber.log.Timber

/**
 * Extends the BasicDuoComBridge with overlay-specific methods
 */
class OverlayDuoComBridge(
    app: Application,
    private val overlayHost: OverlayProfileWebViewFragment,
    analyticsManager: SVTAnalyticsManager
) : BasicDuoComBridge(app, overlayHost, analyticsManager) {

    companion object {
        private val LOG_TAG = OverlayDuoComBridge::class.simpleName;
        private val LOG_TAG_WEB = "$LOG_TAG | WEB";
    }

    @JavascriptInterface
    fun setModalWebViewSize(jsonObj: String) {
        Timber.tag(LOG_TAG_WEB).d("OverlayDuoComBridge :: setModalWebViewSize : json = $jsonObj");
        val input = SetModalWebViewSizeInput.fromJSON(jsonObj);

        // Without parsed input there is no callback reference, so the raw JSON goes to
        // inputErrorCallback and no resize is attempted.
        if (input == null) {
            inputErrorCallback(jsonObj);
            return;
        }

        // Only IllegalArgumentException from resize is caught: it is logged, sent to Sentry with
        // the raw JSON, then reported to the page; other exceptions propagate.
        try {
            OverlayManager.getInstance().resize(input.width, input.height);
            // Success is reported only after resize returns without throwing.
            emptySuccessCallbackToRef(input.callbackReference);
        }
        catch (e: IllegalArgumentException) {
            Timber.tag(LOG_TAG_WEB).e(e, "failed to resize modal web view (w: ${input.width}, h: ${input.height}")
            SentryHelper.logEvent("failed to resize modal from DuoCom", e, SentryLevel.ERROR, mapOf("json" to jsonObj))
            passCallbackToHost(DuoComCallbackResponse.MODAL_SIZE_ERROR, input.callbackReference);
        }
    }
}
