/*
 * Each @JavascriptInterface method takes the page's JSON string, logs it, and either answers right
 * away or posts its work to the main looper. Answers go back through the page's callback
 * reference: an empty success, an input error when parsing fails, or an error built from an audio
 * sync failure. Commands that show something or start capture, payment or sharing return silently
 * while isInBackground is set. The winding-down commands (stop, pause, silent stop, hide, refresh)
 * run regardless.
 */
package se.norsazo.duo.web.duocom

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import androidx.appcompat.app.AppCompatActivity

import se.norsazo.duo.analytics.SVTAnalyticsManager
import se.norsazo.duo.audiosync.AudioSyncManager
import se.norsazo.duo.helpers.FacebookHelper
import se.norsazo.duo.helpers.JSONHelper
import se.norsazo.duo.helpers.ShareHelper
import se.norsazo.duo.helpers.overlay.OverlayManager
import se.norsazo.duo.helpers.swish.SwishTransactionManager
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.UNKNOWN_ERROR
import se.norsazo.duo.web.duocom.DuoComCallbackResponse.errorOf
import se.norsazo.duo.web.duocom.input.CallbackReferenceInput
import se.norsazo.duo.web.duocom.input.InitiateSwishPaymentInput
import se.norsazo.duo.web.duocom.input.share.ShareImageToFacebookInput
import se.norsazo.duo.web.duocom.input.share.ShareURLToFacebookInput
import se.norsazo.duo.web.fragments.SubAppWebViewFragment
import se.norsazo.duo.web.interfaces.IDuoComBridge

import timber.log.Timber

/**
 * The bridge of a sub-app's page: the commands of the home and profile pages plus those only a
 * sub-app reaches: audio sync, Swish payments, sharing to Facebook, and the messages and events
 * the sub-app sends its own page.
 */
class SubAppDuoComBridge(
    private val activity: AppCompatActivity,
    private val subAppHost: SubAppWebViewFragment,
    analyticsManager: SVTAnalyticsManager
) : NonOverlayDuoComBridge(activity.application, subAppHost, analyticsManager) {

    init {
        // Swish is opened from, and reports back to, the activity that hosts the sub-app.
        SwishTransactionManager.getInstance().initialize(activity)
    }

    /**
     * A getter, so getInstance runs on each use, with the inherited app.
     */
    private val audioSync: AudioSyncManager
        get() = AudioSyncManager.getInstance(app)

    @JavascriptInterface
    fun startAudioSync(jsonObj: String?) {
        // Returns with no callback at all, so the page gets no answer to this command.
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("startAudioSync : json = $jsonObj")
        // The result object, and the callback reference parsed from the JSON, are built on the
        // main thread inside the post.
        onMainThread { audioSync.startListening(activity, audioSyncResult(jsonObj)) }
    }

    @JavascriptInterface
    fun stopAudioSync(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("stopAudioSync : json = $jsonObj")
        onMainThread { audioSync.stopListening(audioSyncResult(jsonObj)) }
    }

    @JavascriptInterface
    fun pauseAudioSync(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("pauseAudioSync : json = $jsonObj")
        onMainThread { audioSync.pauseListening(audioSyncResult(jsonObj)) }
    }

    @JavascriptInterface
    fun resumeAudioSync(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("resumeAudioSync : json = $jsonObj")
        onMainThread { audioSync.resumeListening(audioSyncResult(jsonObj)) }
    }

    @JavascriptInterface
    fun resyncAudioSync(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("resyncAudioSync : json = $jsonObj")
        onMainThread { audioSync.triggerResync(audioSyncResult(jsonObj)) }
    }

    /** Stops capture without ending the session or telling the page, so a resync can follow. */
    @JavascriptInterface
    fun silentStopAudioSync(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("silentStopAudioSync : json = $jsonObj")
        onMainThread { audioSync.silentStopListening(audioSyncResult(jsonObj)) }
    }

    /** The listening overlay, whose stop button ends (or, after a resume, pauses) the session. */
    @JavascriptInterface
    fun showAudioSyncListening(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("showAudioSyncListening : json = $jsonObj")
        // Success is sent only after the overlay is shown, and both happen on the main thread.
        onMainThread {
            audioSync.showIsSyncing()
            emptySuccessCallback(jsonObj)
        }
    }

    @JavascriptInterface
    fun hideAudioSyncListening(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("hideAudioSyncListening : json = $jsonObj")
        onMainThread {
            audioSync.hideIsSyncing()
            emptySuccessCallback(jsonObj)
        }
    }

    @JavascriptInterface
    fun refreshAudioSyncFingerprints(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("refreshAudioSyncFingerprints : json = $jsonObj")
        onMainThread {
            audioSync.refreshFingerprints()
            emptySuccessCallback(jsonObj)
        }
    }

    @JavascriptInterface
    fun showAudioSyncHelp(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("showAudioSyncHelp : json = $jsonObj")
        onMainThread {
            // Both listener arguments are ignored. The page hears success only when the overlay
            // invokes this listener, not when the show is requested.
            OverlayManager.getInstance().show("audiosyncHelp", { _, _ -> emptySuccessCallback(jsonObj) })
        }
    }

    /**
     * The sync state the page shows ("new-timestamp", "new-episode"), animated in the sub-app's
     * audio sync bar.
     */
    @JavascriptInterface
    fun setAudioSyncStatus(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("setAudioSyncStatus : json = $jsonObj")
        // Runs on the calling thread rather than being posted, and answers success whatever the
        // status value was.
        subAppHost.setAudioSyncStatus(JSONHelper(jsonObj).getStringByKey("status"))
        emptySuccessCallback(jsonObj)
    }

    private fun audioSyncResult(jsonObj: String?): AudioSyncManager.AudiosyncResult {
        // Parsed once per command; a null reference is passed on as it is to every answer.
        val callbackReference = CallbackReferenceInput.fromJSONAsString(jsonObj)
        return object : AudioSyncManager.AudiosyncResult {
            override fun success() {
                emptySuccessCallbackToRef(callbackReference)
            }

            override fun failure(error: AudioSyncManager.AudiosyncError) {
                // The error's name and message form the page's error payload.
                passCallbackToHost(errorOf(error.name, error.message), callbackReference)
            }
        }
    }

    /**
     * Starts a Swish payment; the result (or the user's abort) reaches the page through the
     * callback reference.
     */
    @JavascriptInterface
    fun initiateSwishPayment(jsonObj: String?) {
        // Unlike abortSwishPayment, starting a payment is refused while the app is in the
        // background.
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("initiateSwishPayment : json = $jsonObj")
        // Input that cannot be parsed answers an input error, and no payment starts.
        val input = InitiateSwishPaymentInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        // The amount reaches the host as its toString text.
        onMainThread { subAppHost.initiateSwishPayment(input.message, input.amount.toString(), input.callbackReference) }
    }

    /** Asks the user whether to abort the running Swish payment. */
    @JavascriptInterface
    fun abortSwishPayment(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("abortSwishPayment : json = $jsonObj")
        onMainThread { subAppHost.abortCurrentSwishTransaction() }
        // Sent at once, before the posted abort runs, so success means only that the request was
        // queued, not that the user aborted.
        emptySuccessCallback(jsonObj)
    }

    @JavascriptInterface
    fun getFacebookAccessToken(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("getFacebookAccessToken : json = $jsonObj")
        // Without a callback reference there is nowhere to send the token, so the command is
        // ignored.
        val callbackReference = CallbackReferenceInput.fromJSONAsString(jsonObj) ?: return
        // The token or the error reaches the page through callbackTo.
        FacebookHelper.getAccessToken(callbackTo(callbackReference))
    }

    @JavascriptInterface
    fun shareImageToFacebook(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("shareImageToFacebook")
        val input = ShareImageToFacebookInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        // Only the image is set here; the URL share passes a title and a url and no image.
        share(ShareHelper.ShareData(null, null, input.imageData), input.callbackReference)
    }

    @JavascriptInterface
    fun shareURLToFacebook(jsonObj: String?) {
        if (isInBackground) {
            return
        }
        Timber.tag(LOG_TAG).d("shareURLToFacebook : json = $jsonObj")
        val input = ShareURLToFacebookInput.fromJSON(jsonObj) ?: run {
            inputErrorCallback(jsonObj)
            return
        }
        share(ShareHelper.ShareData(input.title, input.url, null), input.callbackReference)
    }

    private fun share(data: ShareHelper.ShareData, callbackReference: String?) {
        val act = subAppHost.activity
        // Without an activity (the fragment is not attached), the page gets UNKNOWN_ERROR and
        // nothing is shared.
        if (act == null) {
            passCallbackToHost(UNKNOWN_ERROR, callbackReference)
            return
        }
        ShareHelper.shareToMisc(act, data, callbackTo(callbackReference))
    }

    /** A message of the sub-app's own protocol ({state, id}). */
    @JavascriptInterface
    fun processDuoComMessage(jsonObj: String?) {
        val json = JSONHelper(jsonObj)
        val state = json.getStringByKey("state")
        val id = json.getStringByKey("id")
        // Both state and id are required; if either is missing, the page gets an input error and
        // nothing reaches the host.
        if (state == null || id == null) {
            inputErrorCallback(jsonObj)
            return
        }
        subAppHost.processDuoComMessage(state, id)
        emptySuccessCallback(jsonObj)
    }

    /** Sends the listed events ({"events":[{name, data}]}) back to the page as custom events. */
    @JavascriptInterface
    fun sendEvents(jsonObj: String?) {
        Timber.tag(LOG_TAG).d("sendEvents : json = $jsonObj")
        // A null JSON returns without forwarding anything or answering.
        jsonObj ?: return
        subAppHost.sendEvents(jsonObj)
        emptySuccessCallback(jsonObj)
    }

    private fun callbackTo(callbackReference: String?) = object : IDuoComBridge.CallbackReference {
        override fun call(data: String) {
            // The data is forwarded as it is, to the callback reference captured when this object
            // was created.
            passCallbackToHost(data, callbackReference)
        }
    }

    private fun onMainThread(action: () -> Unit) {
        // Every post goes to the main looper's queue, so the commands run there in the order the
        // page sent them.
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        private val LOG_TAG = SubAppDuoComBridge::class.java.simpleName
    }
}
