/*
 * Bridges a web view's JavaScript to native Android features. Each `@JavascriptInterface` method
 * takes a JSON string from the page and parses it, either with a typed `*Input.fromJSON` or with
 * `JSONHelper`. It then posts an EventBus event, or calls a service such as auth, analytics, push,
 * preferences, sound or the overlay manager. Answers go back through `passCallbackToHost`, keyed
 * by the page's `duoComCallbackReference`. No answer is sent when either the reference or the
 * response is null. `isInBackground` is flipped by `enteringBackground`/`enteringForeground` and
 * makes most UI-affecting calls return silently. Two timestamps throttle sub-app launches and URL
 * navigation.
 */
package se.norsazo.duo.web.duocom

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import kotlinx.serialization.json.JsonObject

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

import se.norsazo.duo.DuoApp
import se.norsazo.duo.DuoMainActivity
import se.norsazo.duo.achievements.DuoAchievement
import se.norsazo.duo.analytics.HelixAnalytics
import se.norsazo.duo.analytics.SVTAnalyticsManager
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.auth.services.AmigoService
import se.norsazo.duo.auth.services.AuthenticatedUrlRequestService
import se.norsazo.duo.auth.services.serviceresources.Demographics
import se.norsazo.duo.auth.services.serviceresources.DemographicsResponse
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.duo.avatar.AvatarCacheService
import se.norsazo.duo.events.ActiveModeEvent
import se.norsazo.duo.events.AnimatableTypedDuoVideoEvent
import se.norsazo.duo.events.CloseViewEvent
import se.norsazo.duo.events.DuoVideoLaunchEvent
import se.norsazo.duo.events.DuoVideoLaunchEventBuilder
import se.norsazo.duo.events.LaunchModalWebviewEvent
import se.norsazo.duo.events.LaunchSubAppEvent
import se.norsazo.duo.events.LoadDuoVideoEvent
import se.norsazo.duo.events.LoadURLRequestEvent
import se.norsazo.duo.events.NotificationEvent
import se.norsazo.duo.events.SeektoVideoEvent
import se.norsazo.duo.events.SubAppNeedsNewerDuoVersionEvent
import se.norsazo.duo.events.TriggerFeedbackEvent
import se.norsazo.duo.events.TypedDuoVideoEvent
import se.norsazo.duo.helpers.DownloadHelper
import se.norsazo.duo.helpers.DuoLog
import se.norsazo.duo.helpers.JSONHelper
import se.norsazo.duo.helpers.PersonalPushHelpers
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.helpers.ShareHelper
import se.norsazo.duo.helpers.SharedUserPrefs
import se.norsazo.duo.helpers.StringHelper.isEmptyOrNull
import se.norsazo.duo.helpers.SysHelper
import se.norsazo.duo.helpers.auth.DuoAuthHelper
import se.norsazo.duo.helpers.notifications.NotificationInfo
import se.norsazo.duo.helpers.overlay.OverlayDimension
import se.norsazo.duo.helpers.overlay.OverlayManager
import se.norsazo.duo.helpers.sound.SoundManager
import se.norsazo.duo.push.TopicCallback
import se.norsazo.duo.push.Topic
import se.norsazo.duo.push.SubscriptionStatus
import se.norsazo.duo.push.service
import se.norsazo.duo.video.ShownVideoControlStatus
import se.norsazo.duo.web.SubAppData
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.CAMERA_PERMISSION_DENIED
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.EMPTY_DATA_RESPONSE
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.GET_STATUS_FAILED
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.INVALID_INPUT_ERROR
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.INVALID_OPTIONS_ERROR
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.MODAL_SIZE_ERROR
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.SUBSCRIBE_FAILED
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.UNKNOWN_ERROR
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.dataWith
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.errorOf
import se.norsazo.duo.web.duocom.input.CallbackReferenceInput
import se.norsazo.duo.web.duocom.input.DemographicsInput
import se.norsazo.duo.web.duocom.input.HideMediaPlayerInput
import se.norsazo.duo.web.duocom.input.InitMediaPlayerInput
import se.norsazo.duo.web.duocom.input.LaunchSubAppInput
import se.norsazo.duo.web.duocom.input.LoadMediaInput
import se.norsazo.duo.web.duocom.input.PresentModalWebViewInput
import se.norsazo.duo.web.duocom.input.SeekToPositionInMediaInput
import se.norsazo.duo.web.duocom.input.ShowMediaPlayerInput
import se.norsazo.duo.web.duocom.input.StoreLocallyGeneratedAvatarInput
import se.norsazo.duo.web.duocom.input.SubAppDataInput
import se.norsazo.duo.web.duocom.input.TriggerFeedbackInput
import se.norsazo.duo.web.duocom.input.helix.ClickEventInput
import se.norsazo.duo.web.duocom.input.helix.CustomEventInput
import se.norsazo.duo.web.duocom.input.helix.NonInteractiveEventInput
import se.norsazo.duo.web.duocom.input.helix.SetEpisodeInput
import se.norsazo.duo.web.duocom.input.helix.ViewEventInput
import se.norsazo.duo.web.duocom.input.helix.parseEventValues
import se.norsazo.duo.web.duocom.input.share.ShareToMiscInput
import se.norsazo.duo.web.duocom.input.share.ShareToSMSInput
import se.norsazo.duo.web.duocom.listeners.UnoVoidResultListener
import se.norsazo.duo.web.fragments.DuoWebViewFragment
import se.norsazo.duo.web.interfaces.IDuoComBridge
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState

import timber.log.Timber

/**
 * Open so subclasses can add more bridge methods. `getAvailableMethods` reflects over
 * `javaClass.methods`, so a subclass's public annotated methods are listed too. The host fragment
 * receives every answer and supplies the activity, permission state and the
 * ignore-next-user-change flag.
 */
open class BasicDuoComBridge(
    protected val app: Application,
    protected val host: DuoWebViewFragment,
    private val analyticsManager: SVTAnalyticsManager
) : IDuoComBridge {

    /**
     * True between `enteringBackground` and `enteringForeground`. Gated methods return before
     * parsing, so the page's callback is never answered while this is set. Calls such as
     * `viewReady`, `loadMedia`, the analytics trackers and the storage methods are not gated.
     */
    protected var isInBackground = false
    /**
     * Only the page itself changes this, through `enableActiveMode`/`disableActiveMode`. It is
     * reported back by the `isActiveModeEnabled(String?)` method of the same name.
     */
    protected var isActiveModeEnabled = false

    /**
     * Milliseconds from `System.currentTimeMillis()`. The initial 0 lets the very first navigation
     * through.
     */
    private var navigateToUrlLastClickTime: Long = 0
    /**
     * Shared by `launchSubapp` and `launchSubApp`, so a launch through either version throttles
     * the other for `SUB_APP_CLICK_LOCK_PAD` milliseconds.
     */
    private var launchSubAppLastClickTime: Long = 0

    /**
     * Set by `setEventHandlerListener`. While it is null, `onHandledEvent`/`onUnhandledEvent` do
     * nothing.
     */
    private var eventListener: IDuoComBridge.EventListener? = null

    @JavascriptInterface
    fun launchSubapp(jsonObj: String?) {
        // Older launch entry point: the whole JSON is both the sub-app description and the carrier
        // of the callback reference. The launch event gets an empty payload object.
        Timber.tag(LOG_TAG).d("launchSubapp : json = $jsonObj")
        if (isInBackground) {
            Timber.tag(LOG_TAG).d("launchSubapp : is in background — ABORTING")
            return
        }

        // A parse failure answers `INVALID_INPUT_ERROR`, but only when a callback reference can
        // still be read from the raw JSON. Otherwise the page gets nothing.
        val subAppDataInput = SubAppDataInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        Timber.tag(LOG_TAG).d("launchSubapp : decoded = $subAppDataInput")

        val subAppData = SubAppData.fromInput(subAppDataInput) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        Timber.tag(LOG_TAG).d("launchSubapp : decoded subapp data = $subAppData")

        // Time lock against repeated launches
        if (System.currentTimeMillis() <= (launchSubAppLastClickTime + SUB_APP_CLICK_LOCK_PAD)) {
            // A throttled launch still answers with empty success, so the page does not wait for a
            // reply that would never come.
            Timber.tag(LOG_TAG).w("launchSubapp : TIMELOCK prevented launch")
            emptySuccessCallbackToRef(CallbackReferenceInput.fromJSONAsString(jsonObj))
            return
        }
        // The stamp is taken before the version check, so a launch refused for an old app version
        // also starts the lock window. Example: a launch at t=1000 stores 1000, a tap at 1600 is
        // within 1000+700 and is dropped, and a tap at 1701 passes.
        launchSubAppLastClickTime = System.currentTimeMillis()

        // A sub-app needing a newer app version is not reported as an error to the page. It gets
        // empty success while `SubAppNeedsNewerDuoVersionEvent` lets native code tell the user.
        if (!subAppData.canBeLaunched()) {
            Timber.tag(LOG_TAG).d("launchSubapp : can not launch, required version = ${subAppData.requiredAppVersion}")
            EventBus.getDefault().post(SubAppNeedsNewerDuoVersionEvent(subAppData.name))
            emptySuccessCallbackToRef(CallbackReferenceInput.fromJSONAsString(jsonObj))
            return
        }

        Timber.tag(LOG_TAG).d("launchSubapp : launching subapp = ${subAppData.id}")
        // Success is answered before the launch event is posted. The event carries a fresh
        // callback bound to the same reference, so the launched sub-app can later send more data
        // to the same page callback.
        emptySuccessCallbackToRef(CallbackReferenceInput.fromJSONAsString(jsonObj))
        EventBus.getDefault().post(LaunchSubAppEvent(
            getCallbackFunction(CallbackReferenceInput.fromJSONAsString(jsonObj)),
            subAppData,
            JsonObject(emptyMap())))
    }

    @JavascriptInterface
    fun launchSubApp(jsonObj: String?) {
        // Second version of the launch call: the input nests the sub-app data and carries its own
        // callback reference and a payload. The payload is forwarded in the launch event instead
        // of an empty object.
        Timber.tag(LOG_TAG).d("launchSubApp (v2) : json = $jsonObj")
        if (isInBackground) {
            Timber.tag(LOG_TAG).d("launchSubApp (v2) : is in background — ABORTING")
            return
        }

        val input = LaunchSubAppInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        Timber.tag(LOG_TAG).d("launchSubApp (v2) : decoded = $input")

        // `SubAppData.fromInput` can reject a well-formed input. That also answers
        // `INVALID_INPUT_ERROR` through the reference in the raw JSON.
        val subAppData = SubAppData.fromInput(input.subAppData) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        Timber.tag(LOG_TAG).d("launchSubApp (v2) : decoded subapp data = $subAppData")

        // Time lock against repeated launches
        if (System.currentTimeMillis() <= (launchSubAppLastClickTime + SUB_APP_CLICK_LOCK_PAD)) {
            Timber.tag(LOG_TAG).w("launchSubApp (v2) : TIMELOCK prevented launch")
            emptySuccessCallbackToRef(input.callbackReference)
            return
        }
        // Same throttle as the older launch method and the same stamp. Example: a call to
        // `launchSubapp` at t=5000 makes this method drop calls up to t=5700.
        launchSubAppLastClickTime = System.currentTimeMillis()

        if (!subAppData.canBeLaunched()) {
            Timber.tag(LOG_TAG).d("launchSubApp (v2) : can not launch, required version = ${subAppData.requiredAppVersion}")
            EventBus.getDefault().post(SubAppNeedsNewerDuoVersionEvent(subAppData.name))
            emptySuccessCallbackToRef(input.callbackReference)
            return
        }

        Timber.tag(LOG_TAG).d("launchSubApp (v2) : launching subapp = ${subAppData.id}")
        // As in the older version, success goes out first and then the launch event with
        // `input.payload`.
        emptySuccessCallbackToRef(input.callbackReference)
        EventBus.getDefault().post(LaunchSubAppEvent(
            getCallbackFunction(input.callbackReference),
            subAppData,
            input.payload))
    }

    @JavascriptInterface
    fun navigateToUrl(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("navigateToUrl : json = $jsonObj")
        // No path of this method ever sends a callback. Background, a null JSON, a throttled tap
        // and a missing URL all return silently.
        if (isInBackground) {
            return
        }
        jsonObj ?: return

        // Time lock against repeated clicks
        if (System.currentTimeMillis() <= (navigateToUrlLastClickTime + NAV_URL_CLICK_LOCK_PAD)) {
            return
        }
        // The stamp is set before the URL is validated, so a request with an empty `url` still
        // starts the 700 ms window for the next tap.
        navigateToUrlLastClickTime = System.currentTimeMillis()

        val helper = JSONHelper(jsonObj)
        val urlIn = helper.getStringByKey("url")
        Timber.tag(LOG_TAG).d("urlIn : $urlIn")
        Timber.tag(LOG_TAG).d("mHost : ${host}")
        // Both a missing key and an empty string count as malformed. Only the URL is checked;
        // `title` may be null and is passed on as is.
        if (urlIn == null || urlIn.isEmpty()) {
            Timber.tag(LOG_TAG).d("navigateToUrl : Malformed URL")
            return
        }

        val e = LoadURLRequestEvent(urlIn, helper.getStringByKey("title"))
        EventBus.getDefault().post(e)
    }

    // Methods for communcating with the Host
    @JavascriptInterface
    fun closeView(jsonObj: String?) {
        // The raw JSON is handed unparsed to `CloseViewEvent`, and no callback is sent from here.
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("closeView ")
        EventBus.getDefault().post(CloseViewEvent(jsonObj))
    }

    @JavascriptInterface
    fun triggerFeedback(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("triggerFeedback")
        // The feedback event carries a callback bound to the page's reference. Empty success is
        // also sent right after posting, before the feedback is handled.
        val input = TriggerFeedbackInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        EventBus.getDefault().post(TriggerFeedbackEvent(
            input.topic, input.message, input.email, input.name,
            getCallbackFunction(input.callbackReference)))
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun presentModalWebView(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        // No success answer is sent here. The page is answered only through the callback carried
        // by `LaunchModalWebviewEvent`, or with `MODAL_SIZE_ERROR` below.
        val input = PresentModalWebViewInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }

        // Any exception in this block, whether from `parseDimension` or from building and posting
        // the event, is answered as `MODAL_SIZE_ERROR` to the input's reference.
        try {
            val size = OverlayDimension.parseDimension(input.width, input.height)
            Timber.tag(LOG_TAG).d("presentModalWebView : url = ${input.route} : width = ${input.width} : height = ${input.height} : json = $jsonObj")
            val e = LaunchModalWebviewEvent(input.route, size, input.payload,
                getCallbackFunction(input.callbackReference))
            EventBus.getDefault().post(e)
        } catch (e: Exception) {
            passCallbackToHost(MODAL_SIZE_ERROR, input.callbackReference)
        }
    }

    @JavascriptInterface
    fun presentNotificationPermissionSettingsModal(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        // Shows the "pushNotificationPermission" overlay. Whatever the user picks, the page gets
        // empty success; only a positive response also opens the app's settings screen. The
        // overlay's `data` argument is not used.
        val overlayManager = OverlayManager.getInstance()
        overlayManager.show("pushNotificationPermission", { type, data ->
            emptySuccessCallback(jsonObj)

            if (type == OverlayManager.ResponseType.POSITIVE) {
                goToSettings()
            }
        })
    }

    @JavascriptInterface
    fun vibrate(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("vibrate")

        // The safe cast yields null when the service is missing, and the calls below then do
        // nothing. Both branches vibrate for 500 ms. API 26 and up use `VibrationEffect` at the
        // default amplitude; older devices use the plain duration overload. No callback is sent.
        val vibrator: Vibrator? = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(500)
        }
    }

    @JavascriptInterface
    fun viewReady(jsonObj: String?) {
        // Not gated by `isInBackground`, so the host learns the page is ready even while the app
        // is backgrounded.
        Timber.tag(LOG_TAG).d("viewReady")
        host.onViewReady()
    }

    @JavascriptInterface
    fun disableActiveMode(jsonObj: String?) {
        // Clears the flag and tells listeners through `ActiveModeEvent(false)`. There is no
        // background check and no callback.
        Timber.tag(LOG_TAG).d("disableActiveMode")
        isActiveModeEnabled = false
        EventBus.getDefault().post(ActiveModeEvent(false))
    }

    @JavascriptInterface
    fun enableActiveMode(jsonObj: String?) {
        // Sets the flag and posts `ActiveModeEvent(true)`. There is no background check and no
        // callback.
        isActiveModeEnabled = true
        Timber.tag(LOG_TAG).d("enableActiveMode")
        EventBus.getDefault().post(ActiveModeEvent(true))
    }

    @JavascriptInterface
    fun isActiveModeEnabled(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("isActiveModeEnabled : json = $jsonObj")
        // Without a callback reference the query has nowhere to answer, so nothing is done.
        val callbackRef = CallbackReferenceInput.fromJSONAsString(jsonObj) ?: return

        // The answer is a plain object `{"isActiveModeEnabled": <bool>}` and is not wrapped with
        // `dataWith` like the push and storage answers.
        val callbackObj = JSONHelper()
        callbackObj.putKeyBoolean("isActiveModeEnabled", isActiveModeEnabled)
        Timber.tag(LOG_TAG).d("isActiveModeEnabled : callbackObj = $callbackObj")
        passCallbackToHost(callbackObj.toString(), callbackRef)
    }

    @JavascriptInterface
    fun log(jsonObj: String) {
        Timber.tag(LOG_TAG).d("log : json = $jsonObj")
        // Logging reaches `DuoLog` only when the sub-app debug preference is on; the default
        // passed is false. JavaScript interface calls arrive on a WebView background thread, so
        // the log call is posted to the main looper.
        if (SharedUserPrefs.getInstance().getSubAppDebugMode(false)) {
            Handler(Looper.getMainLooper()).post { DuoLog.duoComLog(jsonObj) }
        }
    }

    @JavascriptInterface
    fun verify(jsonObj: String) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("verify : json = $jsonObj")

        // The four overlay texts are copied into a `Bundle` as they are. Missing keys are stored
        // as null values.
        val json = JSONHelper(jsonObj)
        val bundle = Bundle()
        bundle.putString("title", json.getStringByKey("title"))
        bundle.putString("message", json.getStringByKey("message"))
        bundle.putString("approveButton", json.getStringByKey("approveButton"))
        bundle.putString("declineButton", json.getStringByKey("declineButton"))
        val duoComCallbackReference = json.getStringByKey(DUO_COM_CALLBACK_REFERENCE)

        val overlayManager = OverlayManager.getInstance()
        // The overlay answers once the user responds. `userResponse` is true for positive, false
        // for negative and JSON null for any other response type, such as a dismissal.
        overlayManager.show("verify", { type, data ->
            val passCallbackToSubApp = JSONHelper()
            when (type) {
                OverlayManager.ResponseType.POSITIVE ->
                    passCallbackToSubApp.putKeyBoolean("userResponse", true)
                OverlayManager.ResponseType.NEGATIVE ->
                    passCallbackToSubApp.putKeyBoolean("userResponse", false)
                else ->
                    passCallbackToSubApp.putKeyObject("userResponse", JSONObject.NULL)
            }
            Timber.tag(LOG_TAG).d("verify : passCallbackToSubApp = $passCallbackToSubApp")
            // The reference was read before the overlay was shown. If the JSON had none, the
            // user's choice is dropped in `passCallbackToHost`.
            passCallbackToHost(passCallbackToSubApp.toString(), duoComCallbackReference)
        }, bundle)
    }

    @JavascriptInterface
    fun shareToSMS(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("shareToSMS : json = $jsonObj")

        val input = ShareToSMSInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }

        // `host.activity` is null when the fragment is not attached to an activity. The page then
        // gets `UNKNOWN_ERROR` instead of a share sheet.
        val act = host.activity
        if (act == null) {
            passCallbackToHost(UNKNOWN_ERROR, CallbackReferenceInput.fromJSONAsString(jsonObj))
            return
        }
        // SMS sharing sends no URL, only text, optional image data and the recipients. The result
        // goes to the page through the bound callback.
        ShareHelper.shareToSMS(act, ShareHelper.ShareData(input.text, null, input.imageData),
            input.recipients, getCallbackFunction(input.callbackReference))
    }

    @JavascriptInterface
    fun shareToMisc(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("shareToMisc : json = $jsonObj")

        val input = ShareToMiscInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }

        // As with SMS sharing, a detached fragment answers `UNKNOWN_ERROR`. Here the reference
        // comes from the parsed input.
        val act = host.activity
        if (act == null) {
            passCallbackToHost(UNKNOWN_ERROR, input.callbackReference)
            return
        }
        // Unlike SMS sharing, the URL is included, and the Helix tracker is passed so the share
        // helper can record analytics.
        val data = ShareHelper.ShareData(input.text, input.url, input.imageData)
        ShareHelper.shareToMisc(act, data,
            getCallbackFunction(input.callbackReference), analyticsManager.helix)
    }

    @JavascriptInterface
    fun launchVideoPlayer(jsonObj: String?) {
        // Alias kept as a separate bridge name; it behaves exactly like `initMediaPlayer`.
        initMediaPlayer(jsonObj)
    }

    @JavascriptInterface
    fun initMediaPlayer(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("initMediaPlayer : json = $jsonObj")
        // No answer is sent from this method on success. The reference is stored on the launch
        // event so the player side can reply when ready.
        val input = InitMediaPlayerInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }

        // The nested control flags map by position to close, fullscreen toggle, play toggle and
        // mute toggle. Changing the order of either side would mismatch them.
        val shownControls = ShownVideoControlStatus(input.controls.showCloseButton,
            input.controls.showFullscreenToggle, input.controls.showPlayToggle, input.controls.showMuteToggle)

        val e: DuoVideoLaunchEvent = DuoVideoLaunchEventBuilder()
            .setId(input.id)
            .setAnimate(input.animated)
            .setAutostart(input.autostart)
            .setBlurOnPause(input.blurOnPause)
            .setShownControls(shownControls)
            .setAllowFullscreen(input.fullscreenOnRotate)
            .setShowFullscreenButton(input.showFullscreenControl)
            .setAllowPlayInBackground(input.playWhenAppIsInBackground)
            .setForceLive(input.forceLive)
            .setBackgroundDescription(input.backgroundDescription)
            .setBackgroundTitle(input.backgroundTitle)
            .setBackgroundImageData(input.backgroundImageData)
            .setHidden(input.hidden)
            .setMuted(input.muted).build()
        e.callbackRef = input.callbackReference

        EventBus.getDefault().post(e)
    }

    @JavascriptInterface
    fun switchMediaPlayerToFullscreen(jsonObj: String?) {
        // Not gated by `isInBackground`, and success is answered as soon as the event is posted,
        // whether or not a player exists.
        EventBus.getDefault().post(TypedDuoVideoEvent(TypedDuoVideoEvent.Type.FULLSCREEN))
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun switchMediaPlayerToInline(jsonObj: String?) {
        // Same as fullscreen switching but with the `INLINE` type.
        EventBus.getDefault().post(TypedDuoVideoEvent(TypedDuoVideoEvent.Type.INLINE))
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun muteMediaPlayer() {
        // No-argument overloads such as this one take no JSON and therefore can never answer a
        // callback.
        EventBus.getDefault().post(TypedDuoVideoEvent(TypedDuoVideoEvent.Type.MUTE))
    }

    @JavascriptInterface
    fun switchMediaPlayerToInline() {
        // Overload of the one-argument `switchMediaPlayerToInline`. It posts the same `INLINE`
        // event without answering, and its name appears twice in `getAvailableMethods`.
        EventBus.getDefault().post(TypedDuoVideoEvent(TypedDuoVideoEvent.Type.INLINE))
    }

    @JavascriptInterface
    fun unmuteMediaPlayer() {
        // Posts `UNMUTE` with no callback and no background check.
        EventBus.getDefault().post(TypedDuoVideoEvent(TypedDuoVideoEvent.Type.UNMUTE))
    }

    @JavascriptInterface
    fun hideVideoPlayer(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("hideVideoPlayer : json = $jsonObj")
        // `animated` defaults to true when absent. This posts `CLOSE`, while `hideMediaPlayer`
        // posts the separate `HIDE` type.
        val animated = JSONHelper(jsonObj).getBooleanByKey("animated", true)
        EventBus.getDefault().post(AnimatableTypedDuoVideoEvent(TypedDuoVideoEvent.Type.CLOSE, animated))
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun loadMedia(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("loadMedia : json = $jsonObj")
        // Not gated by `isInBackground`. Invalid input answers `INVALID_INPUT_ERROR`; otherwise
        // the load event is posted and empty success sent at once.
        val input = LoadMediaInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        EventBus.getDefault().post(LoadDuoVideoEvent(
            input.id, input.autostart, input.backgroundTitle,
            input.backgroundDescription, input.backgroundImageData))
        emptySuccessCallbackToRef(input.callbackReference)
    }

    @JavascriptInterface
    fun destroyMediaPlayer(jsonObj: String?) {
        // Posts `DESTROY` and answers success immediately, without waiting for the player.
        EventBus.getDefault().post(TypedDuoVideoEvent(TypedDuoVideoEvent.Type.DESTROY))
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun stopMedia(jsonObj: String?) {
        // Posts `STOP` and answers success immediately.
        EventBus.getDefault().post(TypedDuoVideoEvent(TypedDuoVideoEvent.Type.STOP))
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun hideMediaPlayer(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("hideMediaPlayer : json = $jsonObj")
        // Parsed through `HideMediaPlayerInput`, unlike `hideVideoPlayer`, so an invalid body gets
        // `INVALID_INPUT_ERROR` instead of falling back to animated.
        val input = HideMediaPlayerInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        EventBus.getDefault().post(AnimatableTypedDuoVideoEvent(TypedDuoVideoEvent.Type.HIDE, input.animated))
        emptySuccessCallbackToRef(input.callbackReference)
    }

    @JavascriptInterface
    fun showMediaPlayer(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("showMediaPlayer : json = $jsonObj")
        // Counterpart of `hideMediaPlayer`, posting `SHOW` with the parsed `animated` flag.
        val input = ShowMediaPlayerInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        EventBus.getDefault().post(AnimatableTypedDuoVideoEvent(TypedDuoVideoEvent.Type.SHOW, input.animated))
        emptySuccessCallbackToRef(input.callbackReference)
    }

    @JavascriptInterface
    fun getMediaPlayerState(jsonObj: String) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("getVideoState : json = $jsonObj")

        // The getters below all hand the reference to the player through `callbackRef`, and the
        // player answers. They differ only by event type: `GET_STATE` here, `GET_PLAYER_STATE` in
        // `getVideoState`.
        val e = TypedDuoVideoEvent(TypedDuoVideoEvent.Type.GET_STATE)
        e.callbackRef = JSONHelper(jsonObj).getStringByKey(DUO_COM_CALLBACK_REFERENCE)
        EventBus.getDefault().post(e)
    }

    @JavascriptInterface
    fun playVideo(jsonObj: String?) {
        // Alias for `playMedia`.
        playMedia(jsonObj)
    }

    @JavascriptInterface
    fun playMedia(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("playMedia : json = $jsonObj")
        // Success is answered right after posting `PLAY`, not after playback starts.
        EventBus.getDefault().post(TypedDuoVideoEvent(TypedDuoVideoEvent.Type.PLAY))
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun pauseVideo(jsonObj: String?) {
        // Alias for `pauseMedia`.
        pauseMedia(jsonObj)
    }

    @JavascriptInterface
    fun pauseMedia(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("pauseMedia : json = $jsonObj")
        EventBus.getDefault().post(TypedDuoVideoEvent(TypedDuoVideoEvent.Type.PAUSE))
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun getVideoTimestamp(jsonObj: String) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("getVideoTimeStamp : json = $jsonObj")

        // The player answers the timestamp query through the stored reference. No reply is sent if
        // the reference key is absent.
        val e = TypedDuoVideoEvent(TypedDuoVideoEvent.Type.GET_TIMESTAMP)
        e.callbackRef = JSONHelper(jsonObj).getStringByKey(DUO_COM_CALLBACK_REFERENCE)
        EventBus.getDefault().post(e)
    }

    @JavascriptInterface
    fun getVideoState(jsonObj: String) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("getVideoState : json = $jsonObj")

        // Uses `GET_PLAYER_STATE`, which is a different type from the `GET_STATE` used by
        // `getMediaPlayerState`.
        val e = TypedDuoVideoEvent(TypedDuoVideoEvent.Type.GET_PLAYER_STATE)
        e.callbackRef = JSONHelper(jsonObj).getStringByKey(DUO_COM_CALLBACK_REFERENCE)
        EventBus.getDefault().post(e)
    }

    @JavascriptInterface
    fun getVideoDuration(jsonObj: String) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("getVideoDuration : json = $jsonObj")

        // The player answers the duration query through the stored reference.
        val e = TypedDuoVideoEvent(TypedDuoVideoEvent.Type.GET_DURATION)
        e.callbackRef = JSONHelper(jsonObj).getStringByKey(DUO_COM_CALLBACK_REFERENCE)
        EventBus.getDefault().post(e)
    }

    @JavascriptInterface
    fun seekToPositionInVideo(jsonObj: String?) {
        // Alias for `seekToPositionInMedia`.
        seekToPositionInMedia(jsonObj)
    }

    @JavascriptInterface
    fun seekToPositionInMedia(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("seekToPositionInMedia : json = $jsonObj")

        val input = SeekToPositionInMediaInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        // The timestamp is forwarded as parsed by `SeekToPositionInMediaInput`. Success is sent
        // before the player seeks.
        EventBus.getDefault().post(SeektoVideoEvent(input.timestamp))
        emptySuccessCallbackToRef(input.callbackReference)
    }

    @JavascriptInterface
    fun playSound(jsonObj: String) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("playSound : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        // The `id` may be null and is passed to `SoundManager` unchecked. No callback is sent.
        val soundId = json.getStringByKey("id")
        SoundManager.getInstance().playSound(soundId)
    }

    @JavascriptInterface
    fun listSounds(jsonObj: String) {
        Timber.tag(LOG_TAG).d("listSounds : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        // The sound list from `SoundManager` is passed as the response string as is. It is not
        // wrapped with `dataWith` and not gated by `isInBackground`.
        passCallbackToHost(SoundManager.getInstance().listSounds(), json.getStringByKey(DUO_COM_CALLBACK_REFERENCE))
    }

    @JavascriptInterface
    fun isAppInstalled(jsonObj: String) {
        Timber.tag(LOG_TAG).d("isAppInstalled : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        // The package name to look up is read from the key `android`.
        val packageName = json.getStringByKey("android")
        val dcr = json.getStringByKey(DUO_COM_CALLBACK_REFERENCE)
        val installed = SysHelper.isAppInstalledOnDevice(app, packageName)
        Timber.tag(LOG_TAG).d("isAppInstalled = $installed")
        // If building the answer throws `JSONException`, it is swallowed and the page gets no
        // reply.
        try {
            val callback = JSONObject()
            callback.put("isAppInstalled", installed)
            passCallbackToHost(callback.toString(), dcr)
        } catch (e: JSONException) {
        }
    }

    @JavascriptInterface
    fun switchToApp(jsonObj: String) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("switchToApp : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        // scheme + host
        val appUrl = json.getStringByKey("android")
        // package name
        val packageName = json.getStringByKey("packageName")

        // The two values come from different keys: `android` holds the URL and `packageName` the
        // package. Both are forwarded even when null.
        SysHelper.openAppWithUrl(app, appUrl, packageName)
    }

    @JavascriptInterface
    fun openAppInStore(jsonObj: String) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("openStoreForApp : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        // Is package name
        val packageName = json.getStringByKey("android")
        // No callback is sent for store navigation.
        SysHelper.openPlayStoreForPackage(app, packageName)
    }

    @JavascriptInterface
    fun trackViewEvent(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("trackViewEvent : json = $jsonObj")

        val input = ViewEventInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }

        // Defaults: view type `SubApp`, no event values, and the episode last set through
        // `setEpisode` when the input has none.
        val type = input.viewType ?: "SubApp"
        val values = input.eventValues ?: emptyMap()
        val episode = input.episode ?: analyticsManager.legacyEpisode
        val viewEvent = HelixAnalytics.ViewEvent(input.viewId, type, episode,
            eventValues = values.parseEventValues())

        analyticsManager.helix.track(viewEvent)
        // Each tracked event also leaves a Sentry breadcrumb, so crash reports show the user's
        // recent steps.
        SentryHelper.registerBreadcrumb("view event [${input.viewId}] with type [${type}]", "view")

        emptySuccessCallbackToRef(input.callbackReference)
    }

    @JavascriptInterface
    fun trackClickEvent(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("trackClickEvent : json = $jsonObj")

        val input = ClickEventInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }

        val values = input.eventValues ?: emptyMap()
        // Same episode fallback as view events. An explicit episode in the input wins over the one
        // stored by `setEpisode`.
        val episode = input.episode ?: analyticsManager.legacyEpisode
        val clickEvent = HelixAnalytics.ClickEvent(input.name, episode,
            eventValues = values.parseEventValues())

        analyticsManager.helix.track(clickEvent)
        SentryHelper.registerBreadcrumb("click event [${input.name}] with content id [${episode}]", "click")

        emptySuccessCallbackToRef(input.callbackReference)
    }

    @JavascriptInterface
    fun trackCustomEvent(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("trackCustomEvent : json = $jsonObj")

        val input = CustomEventInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }

        val values = input.eventValues ?: emptyMap()
        val episode = input.episode ?: analyticsManager.legacyEpisode
        // Custom events carry both a type and a name, plus the same episode fallback.
        val customEvent = HelixAnalytics.CustomEvent(input.type, input.name, episode,
            eventValues = values.parseEventValues())

        analyticsManager.helix.track(customEvent)
        SentryHelper.registerBreadcrumb("custom event [${input.name}] with type [${input.type}] and with content id [${episode}]", "custom")

        emptySuccessCallbackToRef(input.callbackReference)
    }

    @JavascriptInterface
    fun trackNonInteractiveEvent(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("trackNonInteractiveEvent : json = $jsonObj")

        val input = NonInteractiveEventInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }

        val values = input.eventValues ?: emptyMap()
        // Non-interactive events carry no episode at all, only name and values.
        val nonInteractiveEvent = HelixAnalytics.NonInteractiveEvent(input.name, values.parseEventValues())

        analyticsManager.helix.track(nonInteractiveEvent)
        SentryHelper.registerBreadcrumb("non-interactive event [${input.name}]", "non-interactive")

        emptySuccessCallbackToRef(input.callbackReference)
    }

    @JavascriptInterface
    fun setEpisode(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("setEpisode : json = $jsonObj")

        val input = SetEpisodeInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }

        // Blank or whitespace-only episodes become null. Example: `"  "` clears the stored legacy
        // episode, so later events fall back to null unless they pass their own.
        var episode = input.episode
        if (episode.isNullOrBlank()) {
            episode = null
        }

        analyticsManager.setLegacyEpisodeId(episode)

        SentryHelper.registerBreadcrumb("set episode [$episode]", "analytics")

        emptySuccessCallbackToRef(input.callbackReference)
    }

    @JavascriptInterface
    fun showToast(msg: String?) {
        // Takes a plain message, not JSON, and shows it for `LENGTH_LONG`. A null message is
        // passed to `Toast` as is.
        Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
    }

    @JavascriptInterface
    fun login(jsonObj: String) {
        // Set before login starts so the host ignores the user change the login will cause. It is
        // cleared in the result listener only when the app is in the foreground.
        host.setIgnoreNextUserChange(true)
        Timber.tag(LOG_TAG).d("login : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        // Get the callback reference
        val callback_ref = json.getStringByKey(DUO_COM_CALLBACK_REFERENCE)
        // Get the authMethods from the SubApp json
        val authMethods = DuoAuthHelper.createSVTAuthMethodsFromSubAppRequirements(jsonObj)
        // Get the requirement options from the SubApp json
        val authOptionsJSONArray = json.getJSONArrayByKey("options")
        // Methods come from the whole JSON, options only from its `options` array.
        val authOptions = DuoAuthHelper.createSVTAuthOptionsFromSubAppRequirements(
            authOptionsJSONArray)

        // Define the SVTAuth result listener
        val resultListener = SVTAuth.LoginResultListener { svtUser, guardianApprovalState, isAdequite ->
            // Create response and pass it back to SubApp
            val response = DuoAuthHelper.createSubAppJsonFromAuthLoginResponse(svtUser, guardianApprovalState, isAdequite)

            Timber.tag(LOG_TAG).d("login : onAuthEnded response = $response")

            // While backgrounded the page gets no answer and the ignore flag stays set.
            if (!isInBackground) {
                passCallbackToHost(response, callback_ref)
                host.setIgnoreNextUserChange(false)
            }

            // Achievements are checked even when the answer was skipped for being in the
            // background.
            achievementUnlocksOnUserRequests(svtUser)
        }

        SVTAuth.getInstance().login(authMethods, authOptions, resultListener)
    }

    @JavascriptInterface
    fun logout(jsonObj: String) {
        Timber.tag(LOG_TAG).d("logout : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        val duoComCallbackReference = json.getStringByKey(DUO_COM_CALLBACK_REFERENCE)
        // The flag is raised before logout so the host does not treat the resulting user change as
        // external.
        host.setIgnoreNextUserChange(true)

        SVTAuth.getInstance().logout(object : SVTAuth.LogoutResultListener {
            override fun success() {
                passCallbackToHost(EMPTY_DATA_RESPONSE, duoComCallbackReference)
            }

            override fun failure(error: SVTAuthError) {
                // Failure answers an error tagged `LOGOUT_FAILED` with the auth error's text.
                passCallbackToHost(errorOf("LOGOUT_FAILED", error.toString()), duoComCallbackReference)
            }
        })
    }

    @JavascriptInterface
    fun getUser(jsonObj: String) {
        host.setIgnoreNextUserChange(true)
        Timber.tag(LOG_TAG).d("getUser : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        // Get the requirement options from the SubApp json
        val authOptionsJSONArray = json.getJSONArrayByKey("options")
        // Only the `options` array matters here. There are no auth methods because `getUser` does
        // not start a login.
        val authOptions = DuoAuthHelper.createSVTAuthOptionsFromSubAppRequirements(authOptionsJSONArray)

        val callback_ref = json.getStringByKey(DUO_COM_CALLBACK_REFERENCE)

        SVTAuth.getInstance().getUser(authOptions, object : SVTAuth.AuthUserResult {
            override fun onSuccess(user: SVTUser?, guardianApprovalState: GuardianApprovalState, meetsRequirements: Boolean) {
                handleResult(user, guardianApprovalState, meetsRequirements)
            }

            override fun onFailure(svtAuthError: SVTAuthError) {
                // Terms too old: tell the user that the app needs to be restarted
                if (svtAuthError == SVTAuthError.TOO_OLD_TERMS_VERSION && host.isAdded) {
                    val act = host.activity as DuoMainActivity
                    act.showDialogToInformAboutRestart()
                    return
                }
                // Any other failure is answered like an anonymous user: null user, default
                // guardian state, requirements not met.
                handleResult(null, GuardianApprovalState(), false)
            }

            private fun handleResult(user: SVTUser?, guardianApprovalState: GuardianApprovalState, meetsRequirements: Boolean) {
                val response = DuoAuthHelper.createSubAppJsonFromAuthLoginResponse(user, guardianApprovalState, meetsRequirements)

                Timber.tag(LOG_TAG).d("getUser : response = $response")

                // As in `login`, the answer and the clearing of the ignore flag happen only in the
                // foreground.
                if (!isInBackground) {
                    passCallbackToHost(response, callback_ref)
                    host.setIgnoreNextUserChange(false)
                }
            }
        })
    }

    @JavascriptInterface
    fun getAmigoDemographics(jsonObj: String) {
        Timber.tag(LOG_TAG).d("getUser : json = $jsonObj")

        // A body Gson cannot parse is only logged. No reference can be read, so the page gets no
        // answer.
        val input = try {
            Gson().fromJson(jsonObj, DemographicsInput::class.java)
        } catch (e: JsonSyntaxException) {
            Timber.tag(LOG_TAG).e("Failed to parse DemographicsInput")
            return
        }

        val amigoService = AmigoService.getInstance(app.applicationContext)
        val demographicsCallback = object : AmigoService.OnDemographicsResponse {
            override fun onSuccess(demographics: Demographics?) {
                val response = DemographicsResponse(demographics)
                val responseJson = Gson().toJson(response)
                // Success is delivered only in the foreground, while errors below are sent
                // regardless.
                if (!isInBackground) {
                    passCallbackToHost(responseJson, input.duoComCallbackReference)
                }
            }

            override fun onError(error: SVTAuthError) {
                Timber.tag(LOG_TAG).e("Failed to get demographics, error: ${error.name}")
                passCallbackToHost(UNKNOWN_ERROR, input.duoComCallbackReference)
            }
        }

        amigoService.getDemographics(input.url, demographicsCallback)
    }

    private fun achievementUnlocksOnUserRequests(user: SVTUser?) {
        // Anonymous results, including failed `getUser` calls, unlock nothing.
        if (user == null) return

        // Users authenticated!
        DuoApp.achievementService.unlockDuoAchievement(DuoAchievement.VÄLKOMMEN_TILL_DUO)

        // If identity is verified
        val emailAccount = user.getAccountForKey("email")
        // The verified-identity achievement needs an `email` account marked verified. Any other
        // account type or an unverified email does not count.
        if (emailAccount != null && emailAccount.verified) {
            DuoApp.achievementService.unlockDuoAchievement(DuoAchievement.IDENTITET_BEKRÄFTAT)
        }
    }

    @JavascriptInterface
    fun addGoogle(jsonObj: String) {
        // Flag raised for the linking change; `getUnoCallback` clears it when the result arrives.
        host.setIgnoreNextUserChange(true)
        Timber.tag(LOG_TAG).d("removeGoogle : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        val callback_ref = json.getStringByKey(DUO_COM_CALLBACK_REFERENCE)

        // The result is forwarded to the page unchanged through `UnoVoidResultListener`.
        SVTAuth.getInstance().addGoogle(getUnoCallback(callback_ref))
    }

    @JavascriptInterface
    fun removeGoogle(jsonObj: String) {
        host.setIgnoreNextUserChange(true)
        Timber.tag(LOG_TAG).d("removeGoogle : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        val callback_ref = json.getStringByKey(DUO_COM_CALLBACK_REFERENCE)

        // Same flow as `addGoogle`, for unlinking.
        SVTAuth.getInstance().removeGoogle(getUnoCallback(callback_ref))
    }

    /**
     * Forwards the result string as is and then clears the ignore flag. Unlike `login`, it does
     * this even while backgrounded.
     */
    private fun getUnoCallback(duoComCallbackReference: String): UnoVoidResultListener {
        return UnoVoidResultListener(object : IDuoComBridge.CallbackReference {
            override fun call(data: String) {
                passCallbackToHost(data, duoComCallbackReference)
                host.setIgnoreNextUserChange(false)
            }
        })
    }

    /**
     * Single exit for all answers. A null response or null reference drops the answer silently, so
     * every caller may pass possibly-null values.
     */
    protected fun passCallbackToHost(response: String?, refString: String?) {
        if (response != null && refString != null)
            host.passCallbackToSubApp(refString, response)
    }

    // Miscellaneous helper callbacks
    @JavascriptInterface
    fun unlockAchievement(jsonObj: String?) {
        // The whole JSON is passed to the achievement service, which picks out what it needs.
        jsonObj ?: return

        // Null if invalid inparameters
        val callback = getCallbackReference(jsonObj) ?: return

        // Any exception from the unlock is answered as `INVALID_OPTIONS_ERROR`.
        try {
            DuoApp.achievementService.unlockAchievement(jsonObj)
            callback.call(EMPTY_DATA_RESPONSE)
        } catch (e: Exception) {
            callback.call(INVALID_OPTIONS_ERROR)
        }
    }

    // Helper methods to pass events from web to native
    @JavascriptInterface
    fun onUnhandledEvent(requestCode: Int) {
        // The page reports a request code it did not handle. It reaches the listener with `handled
        // = false`.
        eventListener?.onEvent(requestCode, false)
    }

    @JavascriptInterface
    fun onHandledEvent(requestCode: Int) {
        // The page reports a request code it handled, forwarded with `handled = true`.
        eventListener?.onEvent(requestCode, true)
    }

    @JavascriptInterface
    fun presentNotification(jsonObj: String?) {
        // `JSONHelper` is built before the reference check. Without a reference the method stops
        // and no notification is shown.
        val request = JSONHelper(jsonObj)

        // Null if invalid inparameters
        val callback = getCallbackReference(jsonObj) ?: return

        val message = request.getStringByKey("message")

        // `message` is the only required field; `title` may be null.
        if (message == null) {
            callback.call(INVALID_OPTIONS_ERROR)
            return
        }

        val title = request.getStringByKey("title")

        val imageUrl = request.getStringByKey("imageUrl")

        // When `imageUrl` is set, the bitmap is fetched before the notification info is built. No
        // answer is sent after the event is posted.
        val notification = if (imageUrl != null) {
            NotificationInfo.createNotificationInfo(title, message, DownloadHelper.getBitmapFromURL(imageUrl))
        } else {
            NotificationInfo.createNotificationInfo(title, message, null)
        }

        EventBus.getDefault().post(NotificationEvent(notification))
    }

    @JavascriptInterface
    fun enablePersonalPushNotifications(jsonObj: String?) {
        // Always answers `result` 0. Permission is enabled even if the JSON has no reference to
        // answer.
        PersonalPushHelpers.service.allowPushNotifications()

        val responseString = dataWith(JSONHelper().putKeyInt("result", 0).rootJsonObject)

        getCallbackReference(jsonObj)?.call(responseString)
    }

    @JavascriptInterface
    fun getStatusForPersonalPushNotifications(jsonObj: String?) {
        // Answers `enabled` as a boolean from the personal push service.
        val responseString = dataWith(
            JSONHelper().putKeyBoolean(
                "enabled",
                PersonalPushHelpers.service.isPushAllowed()
            ).rootJsonObject
        )

        getCallbackReference(jsonObj)?.call(responseString)
    }

    @JavascriptInterface
    fun enableDevicePushNotifications(jsonObj: String?) {
        // A reference is required before the system prompt is shown, so the result always has
        // somewhere to go.
        val callback = getCallbackReference(jsonObj) ?: return

        host.requestPushNotificationPermission { isGranted ->
            val result = if (isGranted) 0 else -1

            // Result 0 means granted and -1 means denied, the same 0/-1 convention as the channel
            // status below.
            val responseString = dataWith(JSONHelper().putKeyInt("result", result).rootJsonObject)

            callback.call(responseString)
        }
    }

    @JavascriptInterface
    fun getStatusForDevicePushNotificationChannel(jsonObj: String?) {
        // Starts as 0. Below API 26 there are no notification channels, so the answer is always 0.
        var enabled = 0
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val mNotificationManager =
                app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            val mChannel = mNotificationManager!!.getNotificationChannel("DEFAULT_NOTIFICATION_CHANNEL")
            // Only a channel blocked with `IMPORTANCE_NONE` gives -1; any other importance stays
            // 0.
            if (mChannel.importance == NotificationManager.IMPORTANCE_NONE) {
                enabled = -1
            }
        }

        val responseString = dataWith(JSONHelper().putKeyInt("enabled", enabled).rootJsonObject)

        getCallbackReference(jsonObj)?.call(responseString)
    }

    @JavascriptInterface
    fun getStatusForDevicePushNotifications(jsonObj: String?) {
        // The host's permission state is answered as the integer it returns.
        val responseString = dataWith(JSONHelper().putKeyInt("enabled", host.getPushNotificationPermissionState()).rootJsonObject)

        getCallbackReference(jsonObj)?.call(responseString)
    }

    private fun getCallbackReference(jsonObj: String?): IDuoComBridge.CallbackReference? {
        // Returns null only when the JSON has no callback reference. Callers use that null to stop
        // early.
        val reference = CallbackReferenceInput.fromJSONAsString(jsonObj) ?: return null
        return getCallbackFunction(reference)
    }

    @JavascriptInterface
    fun authenticatedUrlRequest(jsonObj: String) {
        Timber.tag(LOG_TAG).d("authenticatedUrlRequest : json = $jsonObj")

        val json = JSONHelper(jsonObj)
        // The reference is checked first because every result of the request is only useful as an
        // answer.
        val callbackRef = json.getStringByKey(DUO_COM_CALLBACK_REFERENCE)

        if (isEmptyOrNull(callbackRef)) {
            return
        }

        // URL, method, body and headers are forwarded as the raw strings read from the JSON, each
        // possibly null.
        SVTAuth.getInstance().authenticatedUrlRequest(
            json.getStringByKey("url"),
            json.getStringByKey("method"),
            json.getStringByKey("data"),
            json.getStringByKey("headers"),
            object : AuthenticatedUrlRequestService.AuthenticatedRequestResponse {
                override fun success(successData: String?, statusCode: Int) {
                    Timber.tag(LOG_TAG).d("SUCCEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE")
                    // The body is forwarded raw and the status code is dropped. A null body sends
                    // nothing.
                    passCallbackToHost(successData, callbackRef)
                }

                override fun failure(errorData: String?) {
                    Timber.tag(LOG_TAG)
                        .d("FAIL FAIL FAIL FAIL FAIL FAIL FAIL FAIL FAIL FAIL FAIL FAIL FAIL FAIL FAIL FAIL")
                    // The error body is forwarded raw, so the page sees the server's reply as is.
                    passCallbackToHost(errorData, callbackRef)
                }

                override fun internalError(error: SVTAuthError) {
                    // Internal errors are turned into a page-readable response by `DuoAuthHelper`
                    // before being answered.
                    passCallbackToHost(DuoAuthHelper.parseSVTAuthAuthenticatedUrlRequestError(error), callbackRef)
                    Timber.tag(LOG_TAG)
                        .d("INTERNAL ERROR : error.name = " + error.name + " : error = " + error)
                }
            })
    }

    @JavascriptInterface
    fun getStatusForTopic(jsonObj: String?) {
        // The topic id is read before the reference check. A missing reference ends the call
        // before the topic is validated.
        val topicId = JSONHelper(jsonObj).getStringByKey("topicId")

        // Null if invalid inparameters
        val callback = getCallbackReference(jsonObj) ?: return

        // A missing or empty `topicId` answers `INVALID_OPTIONS_ERROR`.
        if (isEmptyOrNull(topicId)) {
            callback.call(INVALID_OPTIONS_ERROR)
            return
        }

        service.getTopic(topicId, object : TopicCallback {
            override fun failedToGetTopicStatus() {
                callback.call(GET_STATUS_FAILED)
            }

            override fun withTopicStatus(topic: Topic, status: SubscriptionStatus) {
                // The answer uses `shouldAppearSubscribed()`, not the raw status value.
                val responseString = dataWith(
                    JSONHelper().putKeyBoolean(
                        "status",
                        status.shouldAppearSubscribed()
                    ).rootJsonObject
                )
                callback.call(responseString)
            }
        })
    }

    @JavascriptInterface
    fun subscribeToTopic(jsonObj: String?) {
        val topicId = JSONHelper(jsonObj).getStringByKey("topicId")

        // Null if invalid inparameters
        val callback = getCallbackReference(jsonObj) ?: return

        if (isEmptyOrNull(topicId)) {
            callback.call(INVALID_OPTIONS_ERROR)
            return
        }

        try {
            // The page's callback goes straight to the push service, which answers it. Only
            // exceptions thrown here are turned into `SUBSCRIBE_FAILED`.
            service.subscribeToTopic(topicId, callback)
        } catch (e: Exception) {
            callback.call(SUBSCRIBE_FAILED)
        }
    }

    @JavascriptInterface
    fun getCameraPermissionState(jsonObj: String?) {
        // The permission state is put under `state` as the host returns it.
        val responseString = dataWith(
            JSONHelper().putKey(
                "state",
                host.getCameraPermissionState()
            ).rootJsonObject
        )

        getCallbackReference(jsonObj)?.call(responseString)
    }

    @JavascriptInterface
    fun requestCameraPermission(jsonObj: String?) {
        val callback = getCallbackReference(jsonObj) ?: return

        // Granted answers empty success; denied answers `CAMERA_PERMISSION_DENIED`.
        host.requestCameraPermission { isAllowed ->
            val responseString = if (isAllowed) EMPTY_DATA_RESPONSE else CAMERA_PERMISSION_DENIED

            callback.call(responseString)
        }
    }

    @JavascriptInterface
    fun storeLocallyGeneratedAvatar(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("storeLocallyGeneratedAvatar :: $jsonObj")

        // The encoded image string is cached unchanged. Success follows the store call.
        val input = StoreLocallyGeneratedAvatarInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        val encodedImage = input.image
        AvatarCacheService.storeAvatarInCache(encodedImage)
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun getLocallyGeneratedAvatar(jsonObj: String?) {
        // The cached image is read first. A missing reference still yields a callback object, and
        // its answer is then dropped in `passCallbackToHost`.
        val image = AvatarCacheService.getAvatarFromCache()

        // Null if invalid inparameters
        val callback = getCallbackFunction(CallbackReferenceInput.fromJSONAsString(jsonObj)) ?: return

        val responseString = dataWith(JSONHelper().putKey("image", image).rootJsonObject)
        callback.call(responseString)
    }

    @JavascriptInterface
    fun getItem(jsonObj: String?) {
        val key = JSONHelper(jsonObj).getStringByKey("key")
        // The key may be null when absent and is passed to `SharedUserPrefs` as is.
        val value = SharedUserPrefs.getInstance().getString(key)

        val responseString = dataWith(JSONHelper().putKey("value", value).rootJsonObject)

        getCallbackReference(jsonObj)?.call(responseString)
    }

    @JavascriptInterface
    fun setItem(jsonObj: String?) {
        val json = JSONHelper(jsonObj)
        val key = json.getStringByKey("key")
        val value = json.getStringByKey("value")
        // Stores the value and echoes it back under `value`.
        SharedUserPrefs.getInstance().putString(key, value)

        val responseString = dataWith(JSONHelper().putKey("value", value).rootJsonObject)
        getCallbackReference(jsonObj)?.call(responseString)
    }

    @JavascriptInterface
    fun removeItem(jsonObj: String?) {
        val key = JSONHelper(jsonObj).getStringByKey("key")
        // Answers `value` as an empty string, not the removed value.
        SharedUserPrefs.getInstance().removeString(key)

        val responseString = dataWith(JSONHelper().putKey("value", "").rootJsonObject)

        getCallbackReference(jsonObj)?.call(responseString)
    }

    /**
     * Wraps a reference into a callable object that can be passed to events and services. Each
     * `call` forwards to `passCallbackToHost`, so a null reference makes every call a no-op.
     */
    private fun getCallbackFunction(callbackReference: String?): IDuoComBridge.CallbackReference {
        return object : IDuoComBridge.CallbackReference {
            override fun call(data: String) {
                passCallbackToHost(data, callbackReference)
            }
        }
    }

    /**
     * Reads the reference from the raw JSON and answers `EMPTY_DATA_RESPONSE` if one exists.
     */
    protected fun emptySuccessCallback(jsonObj: String?) {
        emptySuccessCallbackToRef(CallbackReferenceInput.fromJSONAsString(jsonObj))
    }

    /**
     * Answers empty success when a reference exists; otherwise does nothing.
     */
    protected fun emptySuccessCallbackToRef(callbackReference: String?) {
        if(callbackReference != null)
            passCallbackToHost(EMPTY_DATA_RESPONSE, callbackReference)
    }

    /**
     * Reads the reference from raw JSON that may have failed typed parsing, so a malformed body
     * can still get `INVALID_INPUT_ERROR`.
     */
    protected fun inputErrorCallback(jsonObj: String?) {
        inputErrorCallbackToRef(CallbackReferenceInput.fromJSONAsString(jsonObj))
    }

    /**
     * Answers `INVALID_INPUT_ERROR` when a reference exists; otherwise does nothing.
     */
    protected fun inputErrorCallbackToRef(callbackReference: String?) {
        if(callbackReference != null)
            passCallbackToHost(INVALID_INPUT_ERROR, callbackReference)
    }

    private fun goToSettings() {
        // Opens the system details screen for this package, where notification permission can be
        // changed.
        val myAppSettings = Intent(ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName))
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
        // The intent is launched through the fragment, and the new-task flag is set on it.
        myAppSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        host.startActivity(myAppSettings)
    }

    override fun enteringBackground() {
        // From here gated methods stop acting. Listeners already waiting, such as auth results,
        // check this flag again when they fire.
        isInBackground = true
    }

    override fun enteringForeground() {
        // Lets gated methods run again. Answers skipped while in the background are not replayed.
        isInBackground = false
    }

    final override fun getAvailableMethods(): List<String> {
        // Get the list of annotated methods
        return this.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.map {
            it.name
        }.also {
            Timber.tag(LOG_TAG).d("availableMethods = $it")
        }
    }

    override fun setEventHandlerListener(listener: IDuoComBridge.EventListener) {
        // Replaces any earlier listener; only one receives handled/unhandled events.
        this.eventListener = listener
    }

    override fun destroy() {
        //NOOP
    }

    companion object {
        private val LOG_TAG = BasicDuoComBridge::class.java.simpleName
        /**
         * Milliseconds compared with `System.currentTimeMillis()`. A launch within 700 ms of the
         * previous stamp is dropped.
         */
        private const val SUB_APP_CLICK_LOCK_PAD = 700L
        /**
         * The same 700 ms window, but kept separately for `navigateToUrl`, so navigation and
         * launches do not throttle each other.
         */
        private const val NAV_URL_CLICK_LOCK_PAD = 700L
        /**
         * The JSON key holding the page's callback reference. It is public so code outside this
         * class can read the same key.
         */
        const val DUO_COM_CALLBACK_REFERENCE = "duoComCallbackReference"
    }

}
