/*
 * Hosts one web sub-app inside the shared web view fragment and configures it entirely from its
 * arguments bundle: identity, colours, analytics, sounds, audio sync, fullscreen, chrome and
 * back-button handling. During setup, the sub-app UI (audio sync bar, video manager, debug views)
 * is built before the base web view is initialised. Loading is then deferred until audio sync
 * setup succeeds, when the sub-app requires it. Lifecycle callbacks forward foreground and
 * background transitions to the JavaScript interface and the video manager, using the stopped
 * flag. Swish payment results pass through a small state machine, so a result that arrives while
 * the abort-confirmation overlay is open is held until the user answers.
 */
package se.norsazo.duo.web.fragments

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.util.Locale

import se.norsazo.duo.AppConstants
import se.norsazo.duo.DuoMainActivity
import se.norsazo.duo.R
import se.norsazo.duo.analytics.AnalyticsHelper
import se.norsazo.duo.analytics.SVTAnalyticsManager
import se.norsazo.duo.audiosync.AudioSyncManager
import se.norsazo.duo.audiosync.audiosyncui.AudioSyncUiManager
import se.norsazo.duo.connect.api.DuoConnectApiClient
import se.norsazo.duo.helpers.DuoComInitHelper
import se.norsazo.duo.helpers.DuoLog
import se.norsazo.duo.helpers.ISubApp
import se.norsazo.duo.helpers.SharedUserPrefs
import se.norsazo.duo.helpers.SysHelper
import se.norsazo.duo.helpers.addDebugTextFieldToView
import se.norsazo.duo.helpers.extractDebugInfoFromAudioSyncEvent
import se.norsazo.duo.helpers.extractDebugInfoFromVideoEvent
import se.norsazo.duo.helpers.overlay.OverlayManager
import se.norsazo.duo.helpers.sound.SoundManager
import se.norsazo.duo.helpers.swish.SwishHelper
import se.norsazo.duo.helpers.swish.SwishResultListener
import se.norsazo.duo.helpers.swish.SwishStatus
import se.norsazo.duo.helpers.swish.SwishTransactionManager
import se.norsazo.duo.video.DuoVideoManager
import se.norsazo.duo.web.duocom.SubAppDuoComBridge
import se.norsazo.duo.web.duocom.event.CustomDuoComEvent
import se.norsazo.duo.web.duocom.event.DuoComEvent
import se.norsazo.duo.web.interfaces.IDuoComBridge

import timber.log.Timber

class SubAppWebViewFragment : DuoWebViewFragment(), ISubApp {

    /**
     * Read from the arguments on every access rather than cached, so a missing id throws
     * IllegalArgumentException wherever it is first used, for example in doLoad or
     * getAppInitHelper.
     */
    protected val subAppId: String
        get() = arguments?.getString(ARG_ID) ?: throw IllegalArgumentException("no id argument passed")

    protected val analyticsId: String
        get() = arguments?.getString(ARG_ANALYTICS_ID) ?: throw IllegalArgumentException("no analyticsId argument passed")

    protected val analyticsImplemented: Boolean
        get() = arguments?.getBoolean(ARG_IS_ANALYTICS_IMPLEMENTED) ?: false

    protected val willTriggerViewReady: Boolean
        get() = arguments?.getBoolean(ARG_WILL_TRIGGER_VIEW_READY) ?: false

    protected val hideChrome: Boolean
        get() = arguments?.getBoolean(ARG_HIDE_CHROME) ?: false

    /**
     * Falls back from the name argument to the debug id, then to the literal "subapp" with a
     * warning, so this never throws even before arguments are set.
     */
    override val subAppName: String
        get() {
            return name ?: (debugID ?: run {
                Timber.tag(LOG_TAG).w("tried to get subapp name before it was ready")
                "subapp"
            })
        }

    protected fun getShouldRunFullscreen(): Boolean {
        return arguments?.getBoolean(ARG_SHOULD_RUN_FULLSCREEN) ?: false
    }

    override val isHandlingAndroidBackButton: Boolean
        get() = arguments?.getBoolean(ARG_HANDLES_BACK_BUTTON) ?: false

    protected val sounds: HashMap<String, String>
        get() = arguments?.getSerializable(ARG_SOUNDS) as? HashMap<String, String> ?: HashMap()

    protected val isRootSubApp: Boolean
        get() = arguments?.getBoolean(ARG_IS_ROOT) ?: false

    protected val requiresAudioSync: Boolean
        get() = arguments?.getBoolean(ARG_REQUIRES_AUDIO_SYNC) ?: false

    protected val audiosyncUrl: String?
        get() = arguments?.getString(ARG_AUDIO_SYNC_URL)

    /**
     * Reads super.initialStatusBarColor rather than the override below, because that override
     * parses secondaryColor, which falls back to this value; using the override would recurse
     * forever. The mask drops the alpha byte: 0xFF123456 formats as "#123456".
     */
    private val defaultSecondaryColor: String
        get() = java.lang.String.format("#%06X", 0xFFFFFF and super.initialStatusBarColor)

    /**
     * Lazy and evaluated once; it needs an attached context on first use, which happens when
     * secondaryTextColor is read without an argument.
     */
    private val defaultSecondaryTextColor: String by lazy {
        java.lang.String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(requireContext(), R.color.colorWhite))
    }

    /**
     * Created only when requiresAudioSync is true; otherwise it stays null, and setAudioSyncStatus
     * silently does nothing.
     */
    private var audioSyncManager: AudioSyncUiManager? = null
    private var videoManager: DuoVideoManager? = null
    /**
     * Holds at most one Swish result that arrived while the abort overlay was showing; a later
     * result overwrites an earlier one.
     */
    private var queuedSwishStatus: SwishStatus? = null
    private var isWaitingForSwishAbortConfirmation: Boolean = false
    /**
     * Set in onStop and checked in onResume, so foreground notifications are sent only after a
     * real stop, not on the first resume.
     */
    private var hasSubAppStopped: Boolean = false

    protected val debugID: String?
        get() = arguments?.getString(ARG_DEBUG_ID)

    protected val name: String?
        get() = arguments?.getString(ARG_NAME)

    protected val secondaryColor: String
        get() = arguments?.getString(ARG_SECONDARY_COLOR) ?: defaultSecondaryColor

    protected val secondaryTextColor: String
        get() = arguments?.getString(ARG_SECONDARY_TEXT_COLOR) ?: defaultSecondaryTextColor

    /**
     * Built once on first access from the lowercased sub-app name and the analytics id. The first
     * access is usually in onCreate, so the analyticsId argument must be present by then or the
     * lazy initialiser throws.
     */
    private val analyticsManagerDelegate: SVTAnalyticsManager by lazy {
        SVTAnalyticsManager(subAppName.lowercase(Locale.getDefault()), analyticsId)
    }

    override val analyticsManager: SVTAnalyticsManager
        get() = analyticsManagerDelegate

    /**
     * Shows the sub-app-specific loader text only when hosted by DuoMainActivity with a sub-app
     * active; every other case uses the base text.
     */
    override val webLoaderText: String
        get() = (activity as? DuoMainActivity)?.let {
            if (it.isSubAppActive) "Laddar $subAppName..." else super.webLoaderText
        } ?: super.webLoaderText

    /**
     * Throws IllegalArgumentException if the secondaryColor argument is not a colour string that
     * Color.parseColor accepts.
     */
    override val initialStatusBarColor: Int
        get() = Color.parseColor(secondaryColor)

    /**
     * A hidden fragment leaves the status bar colour to whatever is visible.
     */
    override fun shouldUseStatusBarColor(): Boolean {
        return !isHidden
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reset on creation, so a recreated fragment does not send a stale foreground signal on
        // its first resume.
        hasSubAppStopped = false

        // Immersive mode is enabled here and again in every onResume, because other screens may
        // have left it while this fragment was in the background.
        if (getShouldRunFullscreen()) {
            addImmersiveKBListener()

            val activity = activity
            if (activity is DuoMainActivity) {
                activity.enableImmersiveMode()
            }
        }

        // When the sub-app does not report analytics itself, a native "index" view is tracked on
        // its behalf.
        if (!analyticsImplemented) {
            analyticsManager.trackNativeView(AnalyticsHelper.wrapView("index", null))
        }
        Timber.tag(LOG_TAG).d("isRootSubApp = $isRootSubApp")
    }

    override fun initWebView() {
        // Builds the audio sync bar, video manager and debug views before the base class sets up
        // the web view.
        initializeSubAppUI()
        super.initWebView()
    }

    override fun buildDuoComBridge(): IDuoComBridge {
        // The bridge shares this fragment's analytics manager, so events from the web side and
        // native tracking go to the same instance.
        return SubAppDuoComBridge(requireActivity() as AppCompatActivity, this, analyticsManager)
    }

    /**
     * For SUBAPPS to talk CUSTOM EVENTS from other subapps.
     */
    override fun onAppEvent(eventName: String?, dataEncodedAsJson: String) {
        // Events without a name are dropped rather than forwarded as an empty custom event.
        eventName ?: return

        sendEventToDuoCom(CustomDuoComEvent(eventName),
            dataEncodedAsJson,
            null)
    }

    /**
     * Passes a callback response on to the subapp.
     */
    override fun respondToCallback(callbackReferenceID: String, dataEncodedAsJson: String) {
        super.passCallbackToSubApp(callbackReferenceID, dataEncodedAsJson)
    }

    override fun sendEventToDuoCom(event: DuoComEvent, dataEncodedAsJson: String, onUnhandled: Runnable?) {
        // Every outgoing event passes through here, so debug overlays see video and audiosync
        // traffic before the base class delivers it.
        printDebugInfo(event.name, dataEncodedAsJson)

        super.sendEventToDuoCom(event, dataEncodedAsJson, onUnhandled)
    }

    private fun initializeSubAppUI() {
        // The root view can be null; every lookup below uses it null-safely, and the debug text
        // fields are added only when it exists.
        val rootView = rootView

        if (requiresAudioSync) {
            val synkStatusBar = rootView?.findViewById<FrameLayout>(R.id.soundSyncStatusBarMaxiDuo)
            audioSyncManager = AudioSyncUiManager(requireContext(),
                synkStatusBar,
                Color.parseColor(secondaryColor),
                Color.parseColor(secondaryTextColor))

            // The audio sync debug field needs a debug build, the stored debug preference, and a
            // root view, all at once.
            if (AppConstants.IS_DEBUG &&
                SharedUserPrefs.getInstance().getAudioSyncDebugMode(false) &&
                rootView != null) {
                debugTextViewAudioSync = addDebugTextFieldToView(requireContext(), rootView)
            }
        }

        videoManager = initializeVideoManager()

        if (AppConstants.IS_DEBUG &&
            SharedUserPrefs.getInstance().getVideoDebugMode(false) &&
            rootView != null) {
            debugTextViewVideo = addDebugTextFieldToView(requireContext(), rootView)
        }

        // Unlike the two overlays above, the sub-app debug log depends only on the preference and
        // not on IS_DEBUG.
        if (SharedUserPrefs.getInstance().getSubAppDebugMode(false)) {
            Timber.tag(LOG_TAG).d("initializing subapp debug log")
            DuoLog.initialize(rootView, activity)
        }
    }

    private fun initializeVideoManager(): DuoVideoManager {
        val rootView: RelativeLayout? = rootView
        // A missing root view or container gives a null container to the video manager instead of
        // failing here.
        val videoContainer = rootView?.findViewById<FrameLayout>(R.id.videocanvaswrapper)

        return DuoVideoManager(videoContainer, activity, this, childFragmentManager)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only landscape and portrait are forwarded; any other orientation value leaves the video
        // manager as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoManager?.onLandscapeOrientation()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoManager?.onPortraitOrientation()
        }
    }

    /**
     * Comes from the willTriggerViewReady argument; it is false when the argument is absent.
     */
    override fun shouldTriggerViewReady(): Boolean {
        return willTriggerViewReady
    }

    override fun getAppInitHelper(): DuoComInitHelper {
        // Adds the sync communication version and the sub-app id to the base init data that goes
        // to the web side.
        return super.getAppInitHelper().apply {
            put("syncCommunicationVersion", SYNC_COM_VERSION)
            put("subApp", subAppId)
        }
    }

    override fun doLoad() {
        // Without audio sync, sounds are queued and loading starts at once. With it, loading waits
        // on the asynchronous setup result.
        if (!requiresAudioSync) {
            initializeLoadingSounds()
            super.doLoad()
        } else {
            AudioSyncManager.getInstance(requireActivity().application).setupAppForSync(this, subAppId, audiosyncUrl,
                object : AudioSyncManager.AudiosyncSetupResult {
                    override fun success() {
                        Timber.tag(LOG_TAG).d("AudioSync is ready to start")
                        initializeLoadingSounds()
                        // Qualified super call is needed because a plain super inside the
                        // anonymous object would refer to the object's own supertype.
                        super@SubAppWebViewFragment.doLoad()
                    }

                    override fun failure(error: AudioSyncManager.ServiceError) {
                        Timber.tag(LOG_TAG).e("AudioSync init failed : error = $error")
                        // On failure the base doLoad is never called; the load error path is used
                        // instead, and no sounds are queued.
                        loadErrorReceived()

                    }
                })
        }
    }

    private fun initializeLoadingSounds() {
        val sounds = sounds
        // An empty or missing sounds map registers nothing and adds no preloader operation, so
        // loading is not held back by sound downloads.
        if (sounds.isNotEmpty()) {
            SoundManager.getInstance().addSubAppSoundsToDownload(subAppId, sounds)
            // Adding the sound manager as a loading operation lets the load bar wait for the
            // sub-app sounds.
            loadBarManager?.addLoadingOperationToPreLoader(SoundManager.getInstance())
        }
    }

    /**
     * Has no effect when audio sync was not required, because the UI manager is then null.
     */
    fun setAudioSyncStatus(status: String?) {
        audioSyncManager?.processStatus(status)
    }

    fun processDuoComMessage(state: String, id: String) {
        Timber.tag(LOG_TAG).d("processDuoComMessage : state = $state : id = $id")
    }

    fun initiateSwishPayment(message: String?,
                             amount: String?,
                             cbRef: String?) {
        // The callback reference travels inside the listener, so the result is routed back to the
        // call that started it.
        SwishTransactionManager.getInstance().initiatePayment(message,
            amount,
            object : SwishResultListener(cbRef) {
                override fun onTransactionResult(statusCode: SwishStatus) {
                    Timber.tag(LOG_TAG).d("SWISH-onTransactionResult : statusCode = $statusCode : getCallBackRef() = $callBackRef")
                    passSwishCallbackToSubApp(statusCode, callBackRef)
                }
            })
    }

    fun abortCurrentSwishTransaction() {
        // Raised before the overlay is shown, so any Swish result that arrives while it is visible
        // is queued by passSwishCallbackToSubApp.
        isWaitingForSwishAbortConfirmation = true
        OverlayManager.getInstance().showCustom(
            getString(R.string.overlay_swish_abort_payment_heading),
            getString(R.string.overlay_swish_abort_payment_running),
            getString(R.string.overlay_swish_abort_payment_no_btn),
            getString(R.string.overlay_swish_abort_payment_cancel_btn),
            -1,
            OverlayManager.OnOverlayResultListener { resultType, _ ->
                isWaitingForSwishAbortConfirmation = false
                // Confirming abort discards any queued result and cancels the payment, so the
                // sub-app never gets that result.
                if (OverlayManager.ResponseType.POSITIVE === resultType) {
                    queuedSwishStatus = null
                    SwishTransactionManager.getInstance().abortCurrentPayment()
                } else if (queuedSwishStatus != null) {
                    // This will have been set if a callback from swish has occurred while the overlay was visible.
                    val queued = queuedSwishStatus!!
                    // A queued result is delivered with the callback reference of the manager's
                    // current listener, because the queued slot keeps only the status.
                    val currentSwishCb = SwishTransactionManager.getInstance().currentListener.callBackRef
                    passSwishCallbackToSubApp(queued, currentSwishCb)
                    queuedSwishStatus = null
                }
            })
    }

    /**
     * This method is called with a swish result. We are waiting for a possible
     * user interaction before we can pass the event forward. i e when swish
     * is running and the user hits the ABORT PAYMENT button the user will be asked
     * to confirm before the event is sent. Once the callback has been received
     * before the user replies we need to hang on to the event until after
     * we receive the confirmation from the user.
     */
    internal fun passSwishCallbackToSubApp(status: SwishStatus,
                                           swishCallbackRef: String) {
        // While the abort overlay is open, only the latest status is kept and nothing is sent; the
        // overlay listener delivers it later.
        if (isWaitingForSwishAbortConfirmation) {
            queuedSwishStatus = status
            return
        }

        // Error statuses show an overlay to the user, but the result is still passed on to the
        // sub-app afterwards.
        if (SwishStatus.isError(status)) {
            displaySwishFeedbackOverlayToUser(status)
        }

        // The status is converted to the sub-app's result object and serialised with toString
        // before going back through the callback.
        val returnedSwishObject: String = SwishHelper.getSwishResultForStatus(status).toString()
        passCallbackToSubApp(swishCallbackRef, returnedSwishObject)
    }

    private fun displaySwishFeedbackOverlayToUser(statusCode: SwishStatus) {
        // no-op listener for overlays whose response needs no handling
        val logoutResultListener = OverlayManager.OnOverlayResultListener { _, _ -> }

        // A missing Swish app gets an overlay whose positive button opens the store page;
        // uncertain payment status, an ongoing BankID and every other error get an informational
        // overlay with one button.
        when (statusCode) {
            SwishStatus.SWISH_APP_NOT_INSTALLED -> OverlayManager.getInstance().showCustom(
                getString(R.string.overlay_swish_swish_not_installed_heading),
                getString(R.string.overlay_swish_swish_not_installed_running),
                getString(R.string.overlay_swish_swish_not_installed_ok_btn),
                "Avbryt",
                -1,
                OverlayManager.OnOverlayResultListener { resultType, _ ->
                    if (OverlayManager.ResponseType.POSITIVE === resultType) {
                        SysHelper.openPlayStoreForPackage(activity, "se.bankgirot.swish")
                    }
                }
            )
            SwishStatus.PAYMENT_STATUS_UNCERTAIN -> OverlayManager.getInstance().showCustom(
                getString(R.string.overlay_swish_heading),
                getString(R.string.overlay_swish_post_payment_problem_running),
                "OK",
                "",
                -1,
                logoutResultListener
            )
            SwishStatus.BANK_ID_ONGOING -> OverlayManager.getInstance().showCustom(
                getString(R.string.overlay_swish_heading),
                getString(R.string.overlay_swish_bank_id_ongoing),
                "OK",
                "",
                -1,
                logoutResultListener
            )
            else -> OverlayManager.getInstance().showCustom(
                getString(R.string.overlay_swish_heading),
                getString(R.string.overlay_swish_technical_problem_running),
                "OK",
                "",
                -1,
                logoutResultListener
            )
        }
    }

    override fun onResume() {
        // The Swish transaction manager is told about every resume, including the first one,
        // before any other work runs.
        SwishTransactionManager.getInstance().onResumeCalled()

        // The flag is cleared before notifying, so each stop gives exactly one foreground signal.
        if (hasSubAppStopped) {
            hasSubAppStopped = false
            javascriptInterface?.enteringForeground()
            videoManager?.onForeground()
        }

        val activity = activity
        if (activity is DuoMainActivity) {
            // Chrome is hidden when the hideChrome argument is true and shown otherwise, on every
            // resume.
            activity.setChromeVisibility(!hideChrome)
            if (getShouldRunFullscreen()) {
                activity.enableImmersiveMode()
            }

            // Only the root sub-app reports its location; onStop clears it, so the location
            // follows the root sub-app's visibility.
            if (isRootSubApp) {
                val subAppLocation = DuoConnectApiClient.SubAppLocation(
                    subAppId,
                    null,
                    null
                )
                DuoConnectApiClient.updateUserSubAppLocation(subAppLocation)
            }
        }

        // The base onResume runs last, after chrome, immersive mode and location are updated.
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        videoManager?.onHostStart()
    }

    override fun onStop() {
        super.onStop()

        // Mirrors the location update in onResume, and also clears the legacy episode id for the
        // root sub-app.
        if (isRootSubApp) {
            analyticsManager.setLegacyEpisodeId(null)
            DuoConnectApiClient.clearUserSubAppLocation()
        }

        hasSubAppStopped = true
        // The video manager gets both the host-stop and background signals; onStart and onResume
        // send the matching start and foreground signals.
        videoManager?.onHostStop()
        videoManager?.onBackground()

        javascriptInterface?.enteringBackground()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending Swish state is purged whenever this fragment is destroyed.
        SwishTransactionManager.getInstance().purge()

        if (audioSyncManager != null) {
            audioSyncManager?.destroy()
            audioSyncManager = null
        }

        // The shared audio sync and sound singletons are reset only when this fragment set them
        // up, according to its own arguments.
        if (requiresAudioSync) {
            AudioSyncManager.getInstance(requireActivity().application).reset()
        }

        if (sounds.isNotEmpty()) {
            SoundManager.getInstance().purge()
        }

        if (videoManager != null) {
            videoManager?.destroy()
            videoManager = null
        }
    }

    /* **************************************
     *
     * Debug Logic
     *
     * ************************************/

    private var debugTextViewAudioSync: TextView? = null
    /**
     * Both debug fields stay null unless debug mode added them, so the updates in printDebugInfo
     * become no-ops.
     */
    private var debugTextViewVideo: TextView? = null

    private fun printDebugInfo(eventName: String, dataEncodedAsJson: String) {
        // Release builds return here, so event forwarding does no debug parsing.
        if (!AppConstants.IS_DEBUG) return

        var debugText: String?
        if (eventName.startsWith("video")) {
            debugText = extractDebugInfoFromVideoEvent(eventName, dataEncodedAsJson)
            if (debugText != null) {
                // Posted to the UI thread, so the text view is updated correctly whichever thread
                // delivered the event.
                activity?.runOnUiThread { debugTextViewVideo?.text = debugText }
            }
        } else if (eventName.startsWith("audiosync") && requiresAudioSync) {
            if (SharedUserPrefs.getInstance().getAudioSyncDebugMode(false)) {
                debugText = extractDebugInfoFromAudioSyncEvent(eventName, dataEncodedAsJson)
                if (debugText != null) {
                    activity?.runOnUiThread {
                        debugTextViewAudioSync?.text = debugText
                        debugTextViewAudioSync?.setPadding(40, 0, 40, 0)
                    }
                }
            }
        }
    }

    /**
     * The ARG_ keys name the arguments bundle entries read by the getters above; a missing boolean
     * key counts as false.
     */
    companion object {
        internal val LOG_TAG = SubAppWebViewFragment::class.java.simpleName

        const val ARG_ID = "id"
        const val ARG_DEBUG_ID = "debugID"
        const val ARG_NAME = "name"
        const val ARG_SECONDARY_COLOR = "secondaryColor"
        const val ARG_SECONDARY_TEXT_COLOR = "secondaryTextColor"
        const val ARG_ANALYTICS_ID = "analyticsId"
        const val ARG_IS_ANALYTICS_IMPLEMENTED = "analyticsImplemented"
        const val ARG_IS_ROOT = "isRootSubApp"
        const val ARG_REQUIRES_AUDIO_SYNC = "requiresAudioSync"
        const val ARG_AUDIO_SYNC_URL = "audiosyncUrl"
        const val ARG_SHOULD_RUN_FULLSCREEN = "shouldRunFullscreen"
        const val ARG_HANDLES_BACK_BUTTON = "handlesAndroidBackButton"
        const val ARG_SOUNDS = "sounds"
        const val ARG_WILL_TRIGGER_VIEW_READY = "willTriggerViewReady"
        const val ARG_HIDE_CHROME = "hideChrome"

        /**
         * Sent to the web side as the syncCommunicationVersion entry in getAppInitHelper.
         */
        private const val SYNC_COM_VERSION = 3
    }
}
