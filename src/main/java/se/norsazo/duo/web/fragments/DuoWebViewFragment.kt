/*
 * Hosts a web sub-app in a WebView and links it to native app state through a JavaScript bridge.
 * initWebView exposes the bridge as the JavaScript object "Android", and onLoadFinished injects
 * window.svtDuoInitData. Native signals such as lifecycle changes, user, demographics, achievement
 * and avatar updates, and DuoConnect messages are then turned into script strings that call
 * window.svtDuoBridge and are evaluated on the main thread. Nothing is sent until
 * onAppLoadedComplete sets isFirstLoadCompleted. Before then, any unhandled-event callback runs at
 * once. Listeners are registered in onCreate and removed in onDestroy, while EventBus delivery is
 * active only between onResume and onPause.
 */
package se.norsazo.duo.web.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

import se.norsazo.duo.DuoApp
import se.norsazo.duo.DuoMainActivity
import se.norsazo.duo.PermissionsResultHandler
import se.norsazo.duo.R
import se.norsazo.duo.abisko.AbiskoManager
import se.norsazo.duo.achievements.Achievement
import se.norsazo.duo.achievements.AchievementInfo
import se.norsazo.duo.achievements.OnAchievementUnlockListener
import se.norsazo.duo.analytics.SVTAnalyticsManager
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.services.serviceresources.Demographics
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.avatar.AvatarCacheService
import se.norsazo.duo.avatar.AvatarStoredListener
import se.norsazo.duo.connect.websocket.DuoConnectMessageEvent
import se.norsazo.duo.enums.MenuState
import se.norsazo.duo.events.AppLoadedEvent
import se.norsazo.duo.helpers.DuoComInitHelper
import se.norsazo.duo.helpers.DuoLog
import se.norsazo.duo.helpers.JSONHelper
import se.norsazo.duo.helpers.KeyboardDisplayManager
import se.norsazo.duo.helpers.SharedUserPrefs
import se.norsazo.duo.helpers.SysHelper
import se.norsazo.duo.helpers.auth.DuoAuthHelper
import se.norsazo.duo.web.duocom.event.CustomDuoComEvent
import se.norsazo.duo.web.duocom.event.DuoComEvent
import se.norsazo.duo.web.fragments.models.DuoWebViewModel
import se.norsazo.duo.web.interfaces.IDuoComBridge
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

import timber.log.Timber

/**
 * Subclasses supply the bridge through buildDuoComBridge and decide through shouldTriggerViewReady
 * whether loading waits for an explicit onViewReady call.
 */
abstract class DuoWebViewFragment : WebViewFragment(), SVTAuth.UserChangeListener,
    IDuoComBridge.EventListener, AvatarStoredListener,
    OnAchievementUnlockListener, SVTAuth.AmigoDemographicsChangeListener {
    /**
     * Set in initWebView, handed to DuoComInitHelper for the init data, and destroyed and cleared
     * in onDestroy.
     */
    protected var javascriptInterface: IDuoComBridge? = null
    /**
     * Starts true in onCreate, is cleared by startLoading when shouldTriggerViewReady returns
     * true, and is set again by onViewReady. hasFinishedLoading reports true only while it is set.
     */
    protected var isViewReady = false

    // isFirstLoadCompleted is used to avoid that subApps web errors are shown if the subapp was
    // successfully loaded at least once.
    protected var isFirstLoadCompleted = false

    /**
     * This flag is used to control if the fragment handles the back button press.
     * If true, [navigateBack] sends the back button event to DuoCom.
     */
    protected open val isHandlingAndroidBackButton = false
    /**
     * One-shot flag. onUserChange swallows exactly one event while it is set and clears it in the
     * same step.
     */
    private var isIgnoringNextUserChangeEvent = false
    /**
     * Kept so onDestroy can remove the listener that addImmersiveKBListener registered.
     */
    private var keyboardStateListener: KeyboardDisplayManager.OnKeyboardStateListener? = null
    private var twitterLastSentAtTimestamp: Long = 0L

    /**
     * Created on first access; open so a subclass can supply its own manager.
     */
    protected open val analyticsManager by lazy {
        SVTAnalyticsManager()
    }

    /**
     * Seeds the view model's colour in onCreate. requireContext throws if the fragment is not
     * attached.
     */
    protected open val initialStatusBarColor: Int
        get() = ContextCompat.getColor(requireContext(), R.color.colorDuoDark)

    protected open val webLoaderText: String
        get() = resources.getString(R.string.web_loadbar_cover_text)

    /**
     * Return the screen payload as a Json string.
     */
    protected val payload: String
        get() = arguments?.getString(ARG_PAYLOAD) ?: "{}"

    /**
     * Maps a random request code to the runnable that must run if the web side does not handle the
     * event. sendEventToDuoCom adds entries, and onEvent removes one only when it reports the
     * event unhandled.
     */
    private val eventCallbacks: MutableMap<Int, Runnable> = HashMap()

    /**
     * Fragment-scoped view model holding the status bar colour and content mode. Its LiveData
     * drives useStatusBarColor.
     */
    private val webViewModel by lazy {
        ViewModelProvider(this)[DuoWebViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starting as ready means fragments whose shouldTriggerViewReady returns false never wait
        // for onViewReady.
        isViewReady = true
        twitterLastSentAtTimestamp = System.currentTimeMillis()
        isFirstLoadCompleted = false
        // The initial colour is set before observing, so the observer's first call already has a
        // value to apply.
        webViewModel.updateColor(initialStatusBarColor, null)
        // Observing with the fragment as lifecycle owner re-applies the status bar colour on every
        // update, for example after setStatusBarColor.
        webViewModel.colorLiveData.observe(this, {
            useStatusBarColor()
        })

        // These registrations are undone in onDestroy.
        DuoApp.achievementService.addAchievementUnlockListener(this)
        // The fragment receives user, demographics, achievement and avatar callbacks and forwards
        // each one to the web side.
        SVTAuth.getInstance().addUserStateChangeListener(this)
        SVTAuth.getInstance().addAmigoDemographicsChangeListener(this)
        AvatarCacheService.registerAvatarStoredListener(this)
    }

    /**
     * While the keyboard is hidden, immersive mode is restored on the hosting DuoMainActivity. The
     * listener is stored so onDestroy can unregister it.
     */
    protected fun addImmersiveKBListener() {
        val listener = object : KeyboardDisplayManager.OnKeyboardStateListener {
            override fun onShow() {
            }

            override fun onHide() {
                val activity = (activity as? DuoMainActivity)
                activity?.enableImmersiveMode()
            }
        }
        KeyboardDisplayManager.getInstance().addListener(listener)
        keyboardStateListener = listener
    }

    /**
     * Hiding sends ViewHidden and showing sends ViewFocus. Like every event, these are dropped
     * before the first load completes.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            sendEventToDuoCom(DuoComEvent.ViewHidden)
        } else {
            sendEventToDuoCom(DuoComEvent.ViewFocus)
        }
    }

    /**
     * Returns the placeholder view rather than the inflated root. The full layout goes to
     * mMainView, and the inner root is kept in rootView so startLoading can find the load bar
     * cover. The !! throws if the layout lacks the placeholder.
     */
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.fragment_webview, container, false)
        mMainView = rootView
        this.rootView = rootView.findViewById(R.id.fragWebViewRoot)
        return rootView.findViewById<View>(R.id.webview_placeholder)!!
    }

    /**
     * The bridge is registered under the name "Android", which the generated scripts call as
     * Android.onHandledEvent and Android.onUnhandledEvent. Setting this fragment as its listener
     * routes those results to onEvent.
     */
    override fun initWebView() {
        super.initWebView()
        val bridge = buildDuoComBridge()
        bridge.setEventHandlerListener(this)
        webView?.addJavascriptInterface(bridge, "Android")
        javascriptInterface = bridge
    }

    protected abstract fun buildDuoComBridge(): IDuoComBridge

    protected abstract fun shouldTriggerViewReady(): Boolean

    /**
     * The view-ready flag is cleared before the load bar appears and loading begins, so
     * hasFinishedLoading stays false until onViewReady is called.
     */
    override fun startLoading() {
        if (shouldTriggerViewReady()) {
            Timber.tag(LOG_TAG).d("startLoading : settings viewReady to false")
            isViewReady = false
        }
        rootView?.let {
            initializeLoadBar(it.findViewById<View>(R.id.loadBarCover), webLoaderText)
        }
        doLoad()
    }

    /**
     * Loads url only if the superclass has not yet started a first load, so repeated startLoading
     * calls do not reload the page.
     */
    protected open fun doLoad() {
        if (!isFirstLoadStarted) {
            loadUrl(url)
        }
    }

    override fun handleOnProgressChanged(progressInPercent: Int) {
        // Do nothing
    }

    /**
     * Opens the gate in sendEventToDuoCom and stops later load errors from showing. postSticky
     * keeps the event for subscribers that register afterwards.
     */
    override fun onAppLoadedComplete() {
        Timber.tag(LOG_TAG).d("onAppLoadedComplete")
        isFirstLoadCompleted = true
        EventBus.getDefault().postSticky(AppLoadedEvent())
    }

    /**
     * Sends a specific event to DuoCom in web.
     * @param event the event to send, a [DuoComEvent].
     * @param dataEncodedAsJson json data sent to DuoCom.
     * @param onUnhandled A runnable that will be called if the event is unhandled in DuoCom.
     */
    open fun sendEventToDuoCom(
        event: DuoComEvent,
        dataEncodedAsJson: String = "{}",
        onUnhandled: Runnable? = null
    ) {

        // A code is drawn only when onUnhandled is given. It lies in 0..99999 and is redrawn until
        // it is not already a key, so pending callbacks never collide. For example, Math.random()
        // = 0.123456 gives 12345.
        val requestCode: Int? = onUnhandled?.let {
            var code = (Math.random() * 100000).toInt()
            while (eventCallbacks.containsKey(code)) {
                code = (Math.random() * 100000).toInt()
            }

            eventCallbacks[code] = it

            code
        }

        // NOTE:
        // Until the app load is completed no script is sent to the WebView;
        // an unhandled callback is run directly instead.
        if (!isFirstLoadCompleted) {
            // Before the app has loaded, the event itself is dropped. onEvent(code, false) posts
            // the callback to the main thread and removes its entry, so navigateBackOrElse falls
            // straight through to its continuation.
            requestCode?.let {
                onEvent(requestCode, false)
            }
            return
        }

        // Only the callback variant checks for a web listener and reports back, which is why it
        // needs the request code.
        val script = if (requestCode == null) {
            getJsForSendingEventWithoutCallback(event.name, dataEncodedAsJson)
        } else {
            getJsForSendingEventWithUnhandledCallback(
                event.name,
                dataEncodedAsJson,
                requestCode
            )
        }

        Timber.tag(LOG_TAG).d(
            "sendEventToDuoCom : event = ${event.name} : " +
                    "hasOnHandledCallback = ${requestCode != null} : script = $script"
        )

        // Callers may be on bridge worker threads, and WebView calls must run on the UI thread, so
        // the script is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            webView?.evaluateJavascript(script, null)
        }
    }

    override fun hasFinishedLoading(): Boolean {
        return super.hasFinishedLoading() && isViewReady
    }
    
    /**
     * Sets the flag that startLoading cleared, which lets hasFinishedLoading return true once the
     * superclass also reports finished.
     */
    fun onViewReady() {
        Timber.tag(LOG_TAG).d("onViewReady")
        isViewReady = true
    }

    override fun loadErrorReceived() {
        Timber.tag(LOG_TAG).d("loadErrorReceived")
        // After one successful load, web errors are only logged, so a working sub-app is not
        // replaced by an error screen.
        if(isFirstLoadCompleted) {
            Timber.tag(LOG_TAG).d("loadErrorReceived : subApp was successfully loaded already, ignore web error")
        } else {
            super.loadErrorReceived()
        }
    }

    override fun onLoadFinished(url: String) {
        // While the network error view is up, the page is not initialised and not marked finished.
        if (isNetworkErrorShowing) {
            return
        }

        Timber.tag(LOG_TAG).d("DuoWebViewFragment : onLoadFinished : url = $url")
        // Init data is injected before isFinishedLoading is set, so anything checking that flag
        // finds svtDuoInitData already in place.
        initializeDuoCom()
        isFinishedLoading = true
    }

    /**
     * init DuoCom with initial data.
     */
    private fun initializeDuoCom() {
        // Assigns the helper's init string to window.svtDuoInitData. This is evaluated on the
        // calling thread, unlike sendEventToDuoCom, which posts to the main looper.
        val script = "javascript:window.svtDuoInitData = ${getAppInitHelper().getAppInitString()}"

        webView?.evaluateJavascript(script, null)

        Timber.tag(LOG_TAG).d("initDuoCom : init script = %s", script)
    }

    /**
     * Open so subclasses can add fields. The screen payload, "{}" when no argument was given, is
     * parsed into JSON and stored under "payload".
     */
    protected open fun getAppInitHelper(): DuoComInitHelper {
        return DuoComInitHelper(javascriptInterface, AbiskoManager.getInstance().experiments)
                .put("payload", JSONHelper(payload).rootJsonObject)
    }

    /**
     * Sends a list of events, encoded as a json string, to DuoCom in web.
     *
     * @param eventsEncodedAsJson json string containing events list.
     *
     * Example of a json array sending two or more events:
     *
     * ```
     * {
     *   "events": [
     *   	 {
     *        "name": "did-fetch-image-provider",
     *        "data": {
     *          "image": "foo.jpg",
     *          "group": 1
     *        }
     *   	 },
     *		 {
     * 		   "name": "did-fetch-image-provider",
     *         "data": {
     *           "image": "bar.jpg",
     *           "group": 1
     *         }
     *	     }
     *   ]
     * }
     * ```
     */
    fun sendEvents(eventsEncodedAsJson: String) {
        // Each array element is handled on its own. An element missing "name", or whose "data" is
        // not an object, is logged and skipped while the rest are still sent. When no "events"
        // array is returned, nothing is sent.
        val myJsonHelper = JSONHelper(eventsEncodedAsJson)
        val jsonArray = myJsonHelper.getJSONArrayByKey("events")
        if (jsonArray != null) {
            for (anEvent in 0 until jsonArray.length()) {
                try {
                    val jsonObject = jsonArray.getJSONObject(anEvent)
                    val name = jsonObject.getString("name")
                    val data = jsonObject.getJSONObject("data").toString()
                    // Goes through sendEventToDuoCom, so these events are also dropped before the
                    // first load completes.
                    sendEventToDuoCom(CustomDuoComEvent(name), data)
                } catch (e: JSONException) {
                    Timber.tag(LOG_TAG).d("DuoWebViewFragment: sendEvents, failed to send event from $eventsEncodedAsJson due to jsonException$e")
                }
            }
        }
    }

    /**
     * Passes a callback with some data back to subApp.
     *
     * @param callbackID a string referencing a specific js callback.
     * @param encodedJsonData json string to pass to the subApps callback for the callback reference.
     *
     * Example calls:
     * ```
     * String callbackID = "myCallback";
     * String encodedJsonData = "{\r\n" + "  \"myData\": \"Here's my data\"\r\n" + "}";
     * passCallbackToSubApp(callbackID, encodedJsonData);
     * ```
     */
    fun passCallbackToSubApp(callbackID: String, encodedJsonData: String) {
        // Unlike sendEventToDuoCom, this is not gated on isFirstLoadCompleted. The script itself
        // checks that window.svtDuoCallbackHandler exists before calling it.
        val script = getJsForPassingDataToCallback(callbackID, encodedJsonData)
        Timber.tag(LOG_TAG).d("passCallbackToSubApp script = %s", script)
        // NOTE:
        //        Android WebView requires javascript calls to be executed from UI thread!
        Handler(Looper.getMainLooper()).post {
            webView?.evaluateJavascript(script, null)
        }
    }

    public override fun onResume() {
        super.onResume()

        // A hidden fragment does not announce itself as foregrounded.
        if (!isHidden) {
            sendEventToDuoCom(DuoComEvent.LifecycleInForeground)
        }

        // The superclass flag is switched on at the first resume and stays on afterwards.
        if (!shouldAllowReloadOnResume) {
            shouldAllowReloadOnResume = true
        }

        // The check is needed because EventBus throws when an already registered subscriber
        // registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()

        // Unregistering here means DuoConnect messages reach onMessageEvent only while the
        // fragment is resumed.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * color must be a string Color.parseColor accepts, such as "#FF0000", or it throws. The view
     * model update triggers the observer set in onCreate, which calls useStatusBarColor.
     */
    fun setStatusBarColor(color: String?, contentMode: String?) {
        webViewModel.updateColor(Color.parseColor(color), contentMode)
    }

    override fun useStatusBarColor() {
        // Nothing changes when the host is not a DuoMainActivity or no colour has been set yet.
        val duoActivity = (activity as? DuoMainActivity) ?: return
        val colorValue = webViewModel.colorLiveData.value ?: return

        if (shouldUseStatusBarColor()) {
            duoActivity.setStatusBarColor(colorValue)

            // Icon colour follows the view model's content mode: dark icons for dark content mode,
            // light icons otherwise.
            if (webViewModel.isDarkContentMode) {
                duoActivity.useDarkStatusBarIcons()
            } else {
                duoActivity.useLightStatusBarIcons()
            }
        }
    }

    /**
     * Applies only while this fragment is visible and the activity reports no active sub-app.
     */
    protected open fun shouldUseStatusBarColor(): Boolean {
        val duoActivity = (activity as? DuoMainActivity) ?: return false
        return !isHidden && !duoActivity.isSubAppActive()
    }

    override fun onStop() {
        super.onStop()

        // Mirrors onResume: only a visible fragment reports going to the background.
        if (!isHidden) {
            sendEventToDuoCom(DuoComEvent.LifecycleInBackground)
        }

        val activity = activity as? DuoMainActivity
        // The screen state is only recorded on the Duo home screen.
        if (activity?.menuState == MenuState.DUO_HOME_SCREEN) {
            // wasScreenOnWhenStopped is a superclass field, written only while the activity's menu
            // state is DUO_HOME_SCREEN.
            wasScreenOnWhenStopped = SysHelper.isScreenAwake(activity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // DuoLog is shut down only when the sub-app debug preference is on, read with false as the
        // default.
        if (SharedUserPrefs.getInstance().getSubAppDebugMode(false)) {
            DuoLog.shutDown()
        }

        SVTAuth.getInstance().removeUserStateChangeListener(this)
        SVTAuth.getInstance().removeAmigoDemographicsChangeListener(this)
        DuoApp.achievementService.removeAchievementUnlockListener(this)
        AvatarCacheService.unRegisterAvatarStoredListener(this)

        // The bridge is destroyed before the reference is dropped, so later sends and init calls
        // see null and do nothing.
        javascriptInterface?.destroy()
        javascriptInterface = null
        keyboardStateListener?.let {
            KeyboardDisplayManager.getInstance().removeListener(it)
        }
        keyboardStateListener = null
    }

    /**
     * Forwards a DuoConnect message from the eventbus to DuoCom as a custom event.
     *
     * @param event   event taken from the eventbus, its message holds the event type and data
     */
    @Subscribe
    fun onMessageEvent(event: DuoConnectMessageEvent) {
        // Logs the page url rather than the message contents.
        Timber.tag(LOG_TAG).d("got DuoConnect message in webview: $url")
        val message = event.message
        // The message type becomes the event name and its data becomes the event payload.
        sendEventToDuoCom(CustomDuoComEvent(message.type), message.data)
    }

    /**
     * Final, so every subclass sends the same shape. The achievement's JSON gets title, image and
     * description from info when info is present.
     */
    final override fun onUnlock(achievement: Achievement, info: AchievementInfo?) {
        val jsonObject = achievement.toJsonObject()

        info?.let {
            try {
                jsonObject.put("title", it.title)
                        .put("image", it.image)
                        .put("description", it.description)
            } catch (e: JSONException) {
                // If a put fails, the event is still sent with whatever fields were added before
                // the failure.
                e.printStackTrace()
            }
        }

        sendEventToDuoCom(DuoComEvent.AchievementUnlocked, jsonObject.toString())
    }

    override fun onUserChange(svtUser: SVTUser?, oldUser: SVTUser?, guardianApprovalState: GuardianApprovalState) {
        // Swallows exactly one change after setIgnoreNextUserChange(true), then resumes
        // forwarding.
        if (isIgnoringNextUserChangeEvent) {
            isIgnoringNextUserChangeEvent = false
            return
        }

        val json = DuoAuthHelper.createSubAppJsonFromUser(
                svtUser,
                guardianApprovalState
        )
        Timber.tag(LOG_TAG).d("onUserChange : user = %s", json)
        // A null result from the helper is sent as an empty object.
        sendEventToDuoCom(DuoComEvent.UserChanged, json ?: "{}")
    }

    override fun onDemographicsChange(demographics: Demographics?, oldDemographics: Demographics?) {
        try {
            // Any exception during serialisation or sending is logged, and no event is sent.
            val json = Gson().toJson(demographics)
            sendEventToDuoCom(DuoComEvent.AmigoDemographicsChanged, json)
        } catch (exception: Exception) {
            Timber.tag(LOG_TAG).e("onDemographicsChange : demographics = $demographics")
        }
    }

    fun setIgnoreNextUserChange(ignore: Boolean) {
        isIgnoringNextUserChangeEvent = ignore
    }

    /**
     * Returns true only when the subclass opts in and the app has loaded. The event is sent
     * without waiting for the web side. On false, the caller must handle the back press itself.
     */
    fun navigateBack(): Boolean {
        if (isHandlingAndroidBackButton && isFirstLoadCompleted) {
            sendEventToDuoCom(DuoComEvent.AndroidBackButtonPressed)
            return true
        }
        return false
    }

    /**
     * Triggers AndroidBackButton event and sends a request code. The callback is passed
     * to [onEvent] when JavaScript bridge is available. If event was handled, the callback
     * isn't executed. If not handled, the callback is executed.
     *
     * @param continuation callback that should be triggered if back event was not handled.
     */
    fun navigateBackOrElse(continuation: Runnable) {
        // The continuation runs if no web listener exists for the event, if the bridge reports it
        // unhandled, or at once before the first load completes.
        sendEventToDuoCom(DuoComEvent.AndroidBackButtonPressed, onUnhandled = continuation)
    }

    /**
     * [IDuoComBridge.EventListener]
     */
    override fun onEvent(requestCode: Int, handled: Boolean) {
        // Unknown or already consumed codes are ignored.
        val runnable = eventCallbacks[requestCode] ?: return

        // A handled event leaves its entry in the map, so only the unhandled path removes
        // callbacks.
        if (handled.not()) {
            // NOTE: JavaScript bridge is executed on a separate worker thread.
            // This event will execute on worker thread, so we pass the execution back to main thread.
            Handler(Looper.getMainLooper()).post(runnable)
            eventCallbacks.remove(requestCode)
        }
    }

    fun getCameraPermissionState(): String {
        val permissionState = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        )

        // A denied permission can't be told apart here, so it's reported as "notDetermined".
        return if (permissionState == PackageManager.PERMISSION_GRANTED) {
            "approved"
        } else {
            "notDetermined"
        }
    }

    /**
     * Returns a PackageManager permission constant. Below API 33 the value stays 0, which equals
     * PERMISSION_GRANTED, so notifications are reported as granted.
     */
    fun getPushNotificationPermissionState(): Int {
        var permissionState = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionState = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            )
        }

        return permissionState
    }

    fun requestCameraPermission(resultHandler: PermissionsResultHandler) {
        // Outside a DuoMainActivity, no request is made and resultHandler is never called.
        val duoActivity = (activity as? DuoMainActivity) ?: return

        val permissions = arrayOf(Manifest.permission.CAMERA)
        duoActivity.handlePermissionRequest(permissions, resultHandler)
    }

    fun requestPushNotificationPermission(resultHandler: PermissionsResultHandler) {
        val duoActivity = (activity as? DuoMainActivity) ?: return

        // Below API 33, nothing is requested and resultHandler is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS.toString())
            duoActivity.handlePermissionRequest(permissions, resultHandler)
        }
    }

    override fun onAvatarDataStored(avatarData: String) {
        Timber.tag(LOG_TAG).d("onAvatarDataStored : avatarData = %s", avatarData)
        // Only signals a change. The stored avatar data is logged but not sent.
        sendEventToDuoCom(DuoComEvent.AvatarDataChanged)
    }

    companion object {
        private val LOG_TAG = DuoWebViewFragment::class.java.simpleName

        /**
         * Argument key read by payload; its string value must be JSON, since getAppInitHelper
         * parses it.
         */
        const val ARG_PAYLOAD = "payload"

        /**
         * Parses [encoded] as a single JSON value and returns it re-encoded as a JSON literal.
         */
        private fun toJsonLiteral(encoded: String): String {
            // Only the first JSON value is parsed, and a parse failure gives null. Examples:
            // {"a":1} stays an object text, "hi" is re-quoted, 42 stays 42, and the literal null
            // falls to the else branch. The argument is therefore always re-serialised by org.json
            // rather than inserted into the script as given.
            val value = try {
                JSONTokener(encoded).nextValue()
            } catch (e: JSONException) {
                null
            }
            return when (value) {
                is JSONObject, is JSONArray -> value.toString()
                is String -> JSONObject.quote(value)
                is Number, is Boolean -> value.toString()
                else -> "null"
            }
        }

        /**
         * The callback id is turned into a quoted JavaScript string, and the data is re-encoded
         * through toJsonLiteral.
         */
        private fun getJsForPassingDataToCallback(callbackReferenceId: String, encodedJsonData: String= "{}"): String {
            return "javascript: if (window.svtDuoCallbackHandler) { " +
                    "window.svtDuoCallbackHandler(${JSONObject.quote(callbackReferenceId)}, ${toJsonLiteral(encodedJsonData)});" +
                    "}"
        }

        /**
         * Fire-and-forget variant that calls svtDuoBridge only if the page defines it. No result
         * is reported back.
         */
        private fun getJsForSendingEventWithoutCallback(name: String, encodedJsonData: String = "{}"): String =
                "javascript: if (window.svtDuoBridge) { window.svtDuoBridge(${JSONObject.quote(name)}, ${toJsonLiteral(encodedJsonData)}); }"

        /**
         * The generated script treats the event as handled when DuoCom.events has at least one
         * listener for the name. It then reports the request code through Android.onHandledEvent
         * or Android.onUnhandledEvent, which reach onEvent. If the matching bridge method is
         * missing, no result is reported.
         */
        private fun getJsForSendingEventWithUnhandledCallback(name: String, encodedJsonData: String, requestCode: Int): String {
            val quotedName = JSONObject.quote(name)
            val data = toJsonLiteral(encodedJsonData)
            return """
                    javascript:
                    if (window.svtDuoBridge &&
                        DuoCom.events.getListeners &&
                        DuoCom.events.getListeners()[$quotedName] &&
                        DuoCom.events.getListeners()[$quotedName].length > 0) {
                            window.svtDuoBridge($quotedName, $data);
                            if (Android.onHandledEvent) {
                                Android.onHandledEvent($requestCode);
                            }
                    } else {
                        if (Android.onUnhandledEvent) {
                            Android.onUnhandledEvent($requestCode);
                        }
                    }
                """.trimIndent()
        }
    }
}
