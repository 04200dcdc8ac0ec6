/*
 * Shows external web content in its own layout with a load bar cover and loads the fragment's url
 * once the root layout exists. Each finished load may report one analytics page view; this happens
 * only when a sub-app is active and the page does not track itself. onCreate reads the title and
 * analytics id from the arguments under the companion keys and builds the analytics manager that
 * trackPage uses. navigateBack steps back through the web view history and reports whether it did.
 */
package se.norsazo.duo.web.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import se.norsazo.duo.DuoMainActivity
import se.norsazo.duo.R
import se.norsazo.duo.analytics.HelixAnalytics
import se.norsazo.duo.analytics.SVTAnalyticsManager
import java.util.Locale

class ExternalContentWebViewFragment : WebViewFragment() {

    /**
     * Default manager, replaced in onCreate only while a sub-app is active; trackPage checks the
     * same condition before using it.
     */
    private var analyticsManager: SVTAnalyticsManager =
        SVTAnalyticsManager()


    /**
     * A missing title argument falls back to a fixed name rather than failing.
     */
    private fun getTitle(): String = arguments?.getString(ARG_TITLE) ?: "ParentlessExternalWebView"

    /**
     * Throws when the id is absent; it is read only on the sub-app path in onCreate.
     */
    private fun getAnalyticsId(): String =
        arguments?.getString(ARG_ANALYTICS_ID) ?: throw IllegalArgumentException(
            "no analyticsId argument passed"
        )

    /**
     * Bundle.getBoolean returns false for a missing key, so this throws only when there is no
     * arguments bundle.
     */
    private fun isAnalyticsImplemented(): Boolean = arguments?.getBoolean(ARG_IS_ANALYTICS_IMPLEMENTED)
        ?: throw IllegalArgumentException("no analyticsImplemented argument passed")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if ((activity as? DuoMainActivity)?.isSubAppActive() == true) {
            analyticsManager = SVTAnalyticsManager(
                getTitle().lowercase(Locale.getDefault()),
                getAnalyticsId()
            )
        }
    }


    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_webview_external_content, container, false)
        mMainView = view
        rootView = view.findViewById(R.id.fragWebViewGetUrl_Root)
        // The root stays in mMainView and the root layout in rootView, which startLoading needs
        // for the load bar.
        return view.findViewById<View>(R.id.simple_webhost_webview_placeholder)!!
    }

    override fun startLoading() {
        // With no root layout, nothing is loaded.
        rootView?.let {
            initializeLoadBar(
                it.findViewById(R.id.fragWebViewGetUrl_loadBarCover),
                resources.getString(R.string.web_loadbar_cover_text)
            )
            loadUrl(url)
        }
    }

    override fun handleOnProgressChanged(progressInPercent: Int) {
        // noop
    }

    private fun trackPage() {
        // Pages that implement their own analytics are skipped, so they are not counted twice.
        if (!isAnalyticsImplemented() && (activity as? DuoMainActivity)?.isSubAppActive() == true) {
            val customLink =
                HelixAnalytics.EventValue(key = "svt_customlink", stringValue = url)
            analyticsManager.trackNativeView(
                viewEvent = HelixAnalytics.ViewEvent(
                    EXTERNAL_CONTENT_VIEW_ID,
                    "externt",
                    null,
                    null,
                    arrayListOf(customLink)
                )
            )
        }
    }

    override fun onLoadFinished(url: String) {
        trackPage()
        isFinishedLoading = true
    }

    override fun onResume() {
        super.onResume()
        // Re-enables reload on resume after a pass in which it was turned off.
        if (!shouldAllowReloadOnResume) {
            shouldAllowReloadOnResume = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (rootView != null) {
            rootView = null
        }
    }


    fun navigateBack(): Boolean {
        // False lets the caller handle back itself when there is no history.
        return if (webView?.canGoBack() == true) {
            webView?.goBack()
            true
        } else {
            false
        }
    }

    companion object {
        private const val EXTERNAL_CONTENT_VIEW_ID = "extern l\u00e4nk"
        const val ARG_TITLE = "title"
        const val ARG_ANALYTICS_ID = "analyticsId"
        const val ARG_IS_ANALYTICS_IMPLEMENTED = "analyticsImplemented"
    }
}
