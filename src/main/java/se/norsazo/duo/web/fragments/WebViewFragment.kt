/*
 * Hosts a web view in a fragment. The subclass inflates a layout, a placeholder in it is swapped
 * for a web view, and the first layout pass sets the web view up and either starts loading or
 * shows a connection error. A network observer reloads the page when connectivity returns while
 * that error is showing. The flags isViewInitialized, isNetworkErrorShowing and isFinishedLoading
 * are shared by the layout listener, the network callback and reloadUrl. Subclasses supply
 * inflateView and startLoading, and onDestroy tears down the clients, the web view and the load
 * bar.
 */
package se.norsazo.duo.web.fragments

import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import java.util.HashMap
import se.norsazo.duo.DuoMainActivity
import se.norsazo.duo.R
import se.norsazo.duo.fragments.BaseFragment
import se.norsazo.duo.helpers.SharedUserPrefs
import se.norsazo.duo.helpers.SysHelper
import se.norsazo.duo.helpers.WebViewHelpers
import se.norsazo.duo.ui.ILoadingOp
import se.norsazo.duo.ui.LoadBarManager
import se.norsazo.duo.web.ConnectionLiveData
import se.norsazo.duo.web.interfaces.IWebChromeClient
import se.norsazo.duo.web.interfaces.IWebCommunicate
import se.norsazo.duo.web.interfaces.IWebView
import se.norsazo.duo.web.interfaces.IWebViewClient
import timber.log.Timber

abstract class WebViewFragment : BaseFragment(), IWebCommunicate, ILoadingOp {

    protected var wasScreenOnWhenStopped: Boolean = false
    protected var loadBarManager: LoadBarManager? = null
    /**
     * Returned by hasFinishedLoading; onCreate and reloadUrl reset it to false.
     */
    protected var isFinishedLoading: Boolean = false
    protected var isFirstLoadStarted: Boolean = false

    /**
     * This variable should initially always be set to false on new page display.
     * This specifies if you should allow reloading of the page when coming back into the app.
     */
    protected var shouldAllowReloadOnResume = false

    /**
     * The layout listener is attached to this container, so if it is still null when onCreateView
     * registers the listener, initializeUI is never triggered by layout.
     */
    protected var rootView: RelativeLayout? = null
    /**
     * Makes sure initializeUI sets up the web view only once after onCreate, since layout passes
     * repeat.
     */
    private var isViewInitialized: Boolean = false
    private var layoutInitializationListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * True while the full-screen connection error is up. It keeps displayNetworkError from
     * stacking dialogs, and onNetworkChange checks it before reloading.
     */
    protected var isNetworkErrorShowing: Boolean = false

    /**
     * Created in initWebView with this fragment as host listener, and destroyed and nulled in
     * onDestroy.
     */
    private var webViewClient: IWebViewClient? = null
    private var webChromeClient: IWebChromeClient? = null
    protected var webView: IWebView? = null

    /**
     * onCreate reads this for logging, so ARG_URL must be in the arguments before creation, or an
     * IllegalArgumentException is thrown.
     */
    protected val url: String
        get() = arguments?.getString(ARG_URL) ?: throw IllegalArgumentException("no url argument passed")

    protected val primaryColor: String
        get() = arguments?.getString(ARG_PRIMARY_COLOR) ?: defaultPrimaryColor

    protected val primaryTextColor: String
        get() = arguments?.getString(ARG_PRIMARY_TEXT_COLOR) ?: defaultPrimaryTextColor


    /**
     * Needs a context, so the first access must come after the fragment is attached; here that
     * happens in onCreateView.
     */
    private val connectionStatus: ConnectionLiveData by lazy {
        ConnectionLiveData(context = requireContext())
    }

    /**
     * Masking with 0xFFFFFF drops the alpha byte, leaving six hex digits: a color int 0xFF3366CC
     * gives "#3366CC".
     */
    private val defaultPrimaryColor: String by lazy {
        String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(requireContext(), R.color.colorDuo))
    }

    private val defaultPrimaryTextColor: String by lazy {
        String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(requireContext(), R.color.colorWhite))
    }

    companion object {
        const val ARG_URL = "url"
        const val ARG_PRIMARY_COLOR = "primaryColor"
        const val ARG_PRIMARY_TEXT_COLOR = "primaryTextColor"
        private val LOG_TAG = WebViewFragment::class.java.simpleName
        private val LOG_TAG_LIFECYCLE = LOG_TAG + " | LIFECYCLE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag(LOG_TAG_LIFECYCLE).d("WebViewFragment : *********** onCreate *************** = %s", url)
        mMainView = null
        isViewInitialized = false
        isFinishedLoading = false
        isNetworkErrorShowing = false
        wasScreenOnWhenStopped = true
        isFirstLoadStarted = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        registerNetWorkListener()
        Timber.tag(LOG_TAG_LIFECYCLE).d("WebViewFragment  *************** onCreateView *********** mMainView = $mMainView")
        shouldAllowReloadOnResume = false
        // The placeholder swap and listener setup run only while mMainView is null; otherwise the
        // existing mMainView is returned without inflating.
        mMainView ?: try {
            val view = inflateView(inflater, container)

            // inflateView must return a view already attached to a parent ViewGroup, or this cast
            // throws.
            val parent = view.parent as ViewGroup
            val index = parent.indexOfChild(view)
            parent.removeView(view)

            // the inflated view is a placeholder that gets replaced by the web view at the same position
            webView = WebViewHelpers.inflateWebView(inflater).apply { parent.addView(this as View, index) }

            // Defers setup to the first layout pass; initializeUI unregisters this listener
            // itself.
            layoutInitializationListener = ViewTreeObserver.OnGlobalLayoutListener {
                initializeUI()
            }.also {
                rootView?.viewTreeObserver?.addOnGlobalLayoutListener(it)
            }
        } catch (e: InflateException) {
            // On inflation failure, a non-cancelable dialog is shown and an empty layout is
            // returned, so no web view exists and initializeUI never runs.
            Timber.tag(LOG_TAG).e(e, "inflation error = %s", e.message)
            Timber.tag(LOG_TAG).d("X86 ERROR!!!")
            (activity as? DuoMainActivity)?.showNonCancelableAlertDialog("Ajdå", "Du verkar använda en manick som vi för tillfället inte stödjer.\n\nFör den tekniskt intresserade. För tillfället måste man ha en processor av typen ARM för att kunna använda Duo")
            return inflater.inflate(R.layout.empty_view, container, false)
        }
        Timber.tag(LOG_TAG).d("WebViewFragment : user agent : %s", webView?.userAgentString)
        return mMainView
    }

    protected abstract fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View

    /**
     * Clears the cache first if asked. It then creates both clients, adds this fragment as their
     * host listener and attaches them, and enables cookies, DOM storage, database and JavaScript.
     */
    protected open fun initWebView() {
        Timber.tag(LOG_TAG).d("WebViewFragment : initWebView START")
        clearCacheIfRequested()
        val activity = activity as DuoMainActivity?
        webViewClient = WebViewHelpers.getWebViewClient(webView)
        webChromeClient = WebViewHelpers.getWebChromeClient(webView, activity)
        webViewClient?.addWebHostListener(this)
        webChromeClient?.addWebHostListener(this)
        webView?.setWebViewClient(webViewClient)
        WebViewHelpers.setAcceptCookie(true)
        webView?.let {
            it.setDomStorageEnabled(true)
            it.setDatabaseEnabled(true)
            it.setWebChromeClient(webChromeClient)
            it.setJavaScriptEnabled(true)
            // The app tag is appended to the user agent the web view reports, using an empty base
            // when that is null.
            val ua = it.userAgentString ?: ""
            it.setUserAgentString("$ua SVTDuo/8.6.4")
        }
    }

    open protected fun onAppLoadedComplete() {}

    private fun displayNetworkError() {
        if (!isNetworkErrorShowing) {
            Timber.tag(LOG_TAG).d("WebViewFragment : displayNetworkError")
            isNetworkErrorShowing = true
            (activity as? DuoMainActivity)?.showConnectionErrorFullScreenDialog { }
        }
    }

    /**
     * Bound to viewLifecycleOwner, so the observer is dropped with the view and a new one is added
     * on the next onCreateView.
     */
    private fun registerNetWorkListener() {
        connectionStatus.observe(viewLifecycleOwner, Observer {
            Timber.tag(LOG_TAG).d("WebViewFragment :: network observer : isConnected = $it")
            onNetworkChange(it)
        })
    }

    /**
     * A one-shot request: the preference is reset to false before clearing, so cache and form data
     * are wiped only on the first web view setup after the flag was set.
     */
    private fun clearCacheIfRequested() {
        if (SharedUserPrefs.getInstance().getWebShouldClearCache(false)) {
            Timber.tag(LOG_TAG).d("WebViewFragment *****  CLEAR CACHE  **********")
            SharedUserPrefs.getInstance().setWebShouldClearCache(false)
            webView?.clearCache(true)
            webView?.clearFormData()
        }
    }

    /**
     * Losing the connection does nothing here; regaining it reloads only while the error is
     * showing.
     */
    private fun onNetworkChange(isConnected: Boolean) {
        Timber.tag(LOG_TAG).d("WebViewFragment : is connected = $isConnected : networkErrorTriggered = $isNetworkErrorShowing")
        if (isConnected && isNetworkErrorShowing) {
            Timber.tag(LOG_TAG).d("WebViewFragment : Triggering load")
            reloadUrl()
        }
    }

    /**
     * Offline shows the error dialog and waits for onNetworkChange; online hands off to the
     * subclass startLoading.
     */
    protected fun initializeUI() {
        if (isViewInitialized) return
        isViewInitialized = true // set first, as the layout listener may call this again
        layoutInitializationListener?.let {
            rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }
        layoutInitializationListener = null // release the listener removed above
        initWebView()
        if(!SysHelper.isOnline(context)) {
            displayNetworkError()
        } else {
            startLoading()
        }
    }

    /**
     * initiate load of webview
     */
    protected abstract fun startLoading()

    override fun hasFinishedLoading(): Boolean {
        return isFinishedLoading
    }

    fun loadUrl(url: String) {
        Timber.tag(LOG_TAG).d("WebViewFragment %s: WebView : loading URL : $url", javaClass.name)
        // Every load made through this method sends this extra header, and isFirstLoadStarted is
        // set once the call is issued.
        val additionalHttpHeaders = HashMap<String, String>()
        additionalHttpHeaders["svt-application"] = "duo"
        webView?.loadUrl(url, additionalHttpHeaders)
        isFirstLoadStarted = true
    }

    /**
     * Clears the error flag and dialog and marks loading unfinished before rerunning startLoading.
     */
    protected fun reloadUrl() {
        Timber.tag(LOG_TAG).d("WebViewFragment :: reloadUrl")
        isNetworkErrorShowing = false
        (activity as? DuoMainActivity)?.hideFullScreenDialog()
        isFinishedLoading = false
        startLoading()
    }

    /**
     * The manager is created once and reused. Each call updates its details, registers this
     * fragment as a loading operation and restarts progress; completion runs onAppLoadedComplete.
     */
    protected open fun initializeLoadBar(percentLayout: View?, loaderText: String?) {
        loadBarManager ?: run {
            loadBarManager = LoadBarManager()
        }
        loadBarManager?.setLoaderDetails(percentLayout, primaryColor, primaryTextColor, loaderText) { onAppLoadedComplete() }
        loadBarManager?.addLoadingOperationToPreLoader(this)
        loadBarManager?.startLoadBarProgress()
    }

    override fun loadErrorReceived() {
        Timber.tag(LOG_TAG).d("WebViewFragment  : loadErrorReceived")
    }

    override fun onDestroyView() {
        // Only the web view's children are cleared here; the web view itself lives until
        // onDestroy.
        webView?.removeAllViews()
        super.onDestroyView()
    }

    /**
     * Clients are destroyed first. The web view then stops loading, loses its JavaScript interface
     * and is detached from rootView before it is destroyed, and the load bar is released last.
     */
    override fun onDestroy() {
        super.onDestroy()
        webViewClient?.destroy()
        webViewClient = null
        webChromeClient?.destroy()
        webChromeClient = null
        webView?.stopLoading()
        webView?.removeJavascriptInterface("Android")
        (webView as? View)?.let { rootView?.removeView(it) }
        webView?.removeAllViews()
        webView?.destroy()
        webView = null
        loadBarManager?.stopLoadBarProgress()
        loadBarManager?.destroy()
        loadBarManager = null
        layoutInitializationListener = null
    }

}
