/*
 * Runs one audio-sync session per process, handing recognition to either a ShazamService or a
 * MufinService chosen once from a feature toggle. Flags for active, paused, resuming and
 * stopped-in-background form a small state machine. The start, resume, pause, stop and resync
 * calls check these flags before driving the backend, and the backend callbacks update them. Each
 * change in the session is sent to the current sub-app as an "audiosync:*" event. App background
 * and foreground callbacks stop and restart recognition, and a main-Looper timer retries a failed
 * restart every 3000 ms. Events reach a sub-app only after setupAppForSync has succeeded for it.
 */
package se.norsazo.duo.audiosync

import android.app.Application
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import io.sentry.SentryLevel

import se.norsazo.duo.DuoApp
import se.norsazo.duo.audiosync.mufin.MufinService
import se.norsazo.duo.audiosync.shazam.ShazamService
import se.norsazo.duo.helpers.BackgroundForegroundListener
import se.norsazo.duo.helpers.BackgroundForegroundObserver
import se.norsazo.duo.helpers.ISubApp
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.helpers.overlay.OverlayManager

import timber.log.Timber

/**
 * Singleton built only through getInstance. From construction on it listens for app background and
 * foreground changes.
 */
class AudioSyncManager private constructor(app: Application) : BackgroundForegroundListener {
    /**
     * Used only to run the Shazam initialization off the caller's thread. The Mufin path runs on
     * the caller's thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * Read once at construction, so a later change to the toggle does not switch the backend of
     * this instance. Every backend call below branches on this value.
     */
    private val useShazam = DuoApp.featureToggles.useShazamKit

    /**
     * Delay in milliseconds before a failed restart after returning from background is tried
     * again.
     */
    private val ERROR_TIMEOUT = 3000

    /**
     * Only the field matching useShazam is ever assigned. Touching the other lateinit field would
     * throw UninitializedPropertyAccessException, so each access is guarded by useShazam.
     */
    private lateinit var mShazamService: ShazamService
    private lateinit var mMufinService: MufinService

    /**
     * True only when onBackground stopped a listening backend. onForeground restarts the backend
     * only if this is set, and it stays set until a restart succeeds or a pause, stop, cancel or
     * reset clears it.
     */
    private var mIsStoppedWhileInBackground: Boolean = false
    /**
     * Created lazily on the first retry and never cleared. invalidateTimer clears only the
     * runnable.
     */
    private var mStartListeningRetryHandler: Handler? = null
    private var mStartListeningRetryRunnable: Runnable? = null
    /**
     * A paused session keeps mIsSessionActive true while the backend is stopped.
     */
    internal var mIsPaused: Boolean = false
    /**
     * Chooses which cancel handler the overlay's positive button calls in showIsSyncing.
     */
    private var mIsResuming: Boolean = false
    /**
     * Set only when a start reports success. Cleared by stop, by a cancel after start and by
     * reset.
     */
    internal var mIsSessionActive: Boolean = false
    /**
     * Assigned only when setup succeeds and cleared by reset. While it is null,
     * passMessageToSubapp drops every event.
     */
    internal var mCurrentSubApp: ISubApp? = null

    /**
     * Errors handed to AudiosyncResult callers. toString returns the message, so string templates
     * show the readable text.
     */
    enum class AudiosyncError(val message: String) {
        UNKNOWN("An unknown error occurred"),
        ALREADY_RUNNING("The intended action can't be performed when sound sync is running"),
        NOT_PAUSED("Audio sync can't be resumed from a nonpaused state"),
        IS_PAUSED("Audio sync can't resync from a paused state. Run audio sync start before attempting resync"),
        NOT_RUNNING("The intended action requires an active sound sync session"),
        ALREADY_PAUSED("Not possible to pause audio sync when its already in a paused state"),
        AUDIOSYNC_START_FAILED_FOR_UNKNOWN_REASON("Audio sync (Mufin) failed to start, unknown reason"),
        AUDIOSYNC_START_FAILED_FOR_UNKNOWN_REASON_SHAZAM("Audio sync (Shazam) failed to start, unknown reason"),
        AUDIOSYNC_START_FAILED_DUE_TO_MUFIN_EXCEPTION("Audio sync (Mufin) failed to start, AudioidException"),
        AUDIOSYNC_START_FAILED_DUE_TO_SHAZAM_EXCEPTION("Audio sync (Shazam) failed to start, AudioidException"),
        FAILED_TO_START_SYNC("Start sound sync failure");

        override fun toString(): String {
            return message
        }
    }

    enum class AudiosyncSetupError(val message: String) {
        UNKNOWN("An unknown error occurred"),
        FAILED_TO_START_SYNC("Start sound sync failure");

        override fun toString(): String {
            return message
        }
    }

    /**
     * Errors reported by the backends. They go unchanged to setup callers, and the convert
     * functions map them for identification calls.
     */
    enum class ServiceError(private val message: String) {
        FAILED_TO_ADD_MUFIN_PRODUCT("Failed to add Mufin product"),
        FAILED_TO_REGISTER_LICENSE("Failed to register Mufin license"),
        FAILED_TO_DOWNLOAD_FINGERPRINTS("Failed to download and add fingerprints"),
        FAILED_TO_START_SYNC("Start sound sync failure"),
        FAILED_TO_LOAD_FINGERPRINTS("Failed to load fingerprints"),
        UNKNOWN("Unknown error");

        override fun toString(): String {
            return message
        }
    }

    init {
        Timber.tag(LOG_TAG).d("$LOG_TAG : PRIVATE CONSTRUCTOR")

        // Builds exactly one backend, matching the useShazam guard used everywhere else.
        if (useShazam) mShazamService = ShazamService(app) else mMufinService = MufinService()

        mIsStoppedWhileInBackground = false
        mIsPaused = false
        mIsResuming = false
        // Registered here, so background and foreground callbacks can arrive before any session
        // exists. Both handlers do nothing while no session has been interrupted.
        BackgroundForegroundObserver.getInstance().addListener(this)
    }

    /**
     * On Shazam the completion handler runs from the IO coroutine and may fire off the main
     * thread; on Mufin the call goes straight from the caller's thread. A failure leaves the
     * previous sub-app in place.
     */
    fun setupAppForSync(currentSubApp: ISubApp?, appId: String?, fingerprintUrl: String?, completionHandler: AudiosyncSetupResult) {
        Timber.tag(LOG_TAG).d("$LOG_TAG : setupAppForSync")
        if (useShazam) {
            coroutineScope.launch {
                mShazamService.initialize(currentSubApp, fingerprintUrl, object : ShazamService.ShazamServiceResult {
                    override fun success() {
                        mCurrentSubApp = currentSubApp
                        completionHandler.success()
                    }

                    override fun failure(error: ServiceError) {
                        completionHandler.failure(error)
                    }
                })
            }

        } else {
            mMufinService.prepareAppForSync(currentSubApp, appId, fingerprintUrl, object : MufinService.MufinSetupResult {
                override fun success() {
                    mCurrentSubApp = currentSubApp
                    completionHandler.success()
                }

                override fun failure(error: ServiceError) {
                    completionHandler.failure(error)
                }
            })
        }
    }

    /**
     * Stops recognition only if a session is actively listening; see
     * stopListeningWhenEnteringBackground.
     */
    override fun onBackground() {
        Timber.tag(LOG_TAG).d("= = = = B A C K G R O U N D = = = = ")
        stopListeningWhenEnteringBackground()
    }

    /**
     * Restarts recognition only if the background callback stopped it.
     */
    override fun onForeground() {
        Timber.tag(LOG_TAG).d("= = = = F O R E G R O U N D = = = = ")
        startListeningAfterReturningFromBackground()
    }

    /**
     * Asks the backend directly rather than using the flags, so it reads false while paused or
     * after a silent stop.
     */
    private fun getAudioSyncIsRunning(): Boolean {
        return if (useShazam) mShazamService.isListening else mMufinService.getAudioSyncIsRunning()
    }

    private fun isListening(): Boolean {
        return getAudioSyncIsRunning()
    }

    /**
     * The overlay under key "audiosyncListening" ignores a system CANCEL. Only a POSITIVE response
     * stops or pauses the session.
     */
    fun showIsSyncing() {
        OverlayManager.getInstance().show("audiosyncListening") { type, requestId ->
            if (type == OverlayManager.ResponseType.CANCEL) {
                /* Do nothing */
                Timber.tag(LOG_TAG).d("= = = = CANCEL EVENT : triggered by system Do nothing = = = = ")
            } else if (type == OverlayManager.ResponseType.POSITIVE) {
                Timber.tag(LOG_TAG).d("= = = = POSITIVE event, triggered by user stop sync = = = =  mIsSessionActive = $mIsSessionActive" + " mIsPuased = $mIsPaused")

                // mIsResuming tells whether the overlay belongs to a resumed sync or a newly started one.
                if (mIsResuming) nativeCancelListeningButtonAfterAudioSyncResume()
                else nativeCancelListeningButtonAfterAudioSyncStart()
            }
        }
    }

    fun hideIsSyncing() {
        OverlayManager.getInstance().dismiss("audiosyncListening")
    }

    /**
     * The checks run in order. For example, a paused session with a null activity fails with
     * FAILED_TO_START_SYNC instead of resuming, because the null check comes before the mIsPaused
     * branch. A paused session whose backend is still listening skips the first branch, since it
     * also requires !mIsPaused.
     */
    fun startListening(callingActivity: AppCompatActivity?, completionHandler: AudiosyncResult? = null) {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: startListening : mIsPaused = $mIsPaused")

        when {
            (isListening() || mIsSessionActive) && !mIsPaused -> {
                Timber.tag(LOG_TAG).d("$LOG_TAG :: startListening : mIsSessionActive || isListening() : RETURN")
                completionHandler?.failure(AudiosyncError.ALREADY_RUNNING)
            }
            callingActivity == null -> {
                Timber.tag(LOG_TAG).d("$LOG_TAG :: startListening : callingActivity is null")
                completionHandler?.failure(AudiosyncError.FAILED_TO_START_SYNC)
            }
            mIsPaused -> resumeListening(completionHandler)
            else -> {
                // The backend starts only inside the callback given to the permission helper.
                PermissionHelper.askMicrophonePermission(callingActivity, {
                    if (useShazam) {
                        mShazamService.start(object : IdentificationResult {
                            override fun success() {
                                Timber.tag(LOG_TAG).d("mShazamService.startIdentification :: SUCCESS")
                                // Session flags change only on backend success. A failed start
                                // leaves the session inactive and is also logged to Sentry.
                                mIsSessionActive = true
                                mIsPaused = false
                                passMessageToSubapp("audiosync:start", "{}")
                                completionHandler?.success()
                            }

                            override fun failure(error: ServiceError) {
                                // For example, FAILED_TO_START_SYNC becomes
                                // AUDIOSYNC_START_FAILED_DUE_TO_SHAZAM_EXCEPTION.
                                val err = convertShazamError(error)
                                completionHandler?.failure(err)
                                SentryHelper.logEvent("Failed to start listening. Error: $error", null, SentryLevel.ERROR)
                            }
                        })
                    } else {
                        mMufinService.startIdentification(object : IdentificationResult {
                            override fun success() {
                                Timber.tag(LOG_TAG).d("mMufinService.startIdentification :: SUCCESS")
                                mIsSessionActive = true
                                mIsPaused = false
                                passMessageToSubapp("audiosync:start", "{}")
                                completionHandler?.success()
                            }

                            override fun failure(error: ServiceError) {
                                val err = convertMufinError(error)
                                completionHandler?.failure(err)
                                SentryHelper.logEvent("Failed to start listening. Error: $error", null, SentryLevel.ERROR)
                            }
                        })
                    }
                })
            }
        }
    }

    /**
     * Resumes only an active, paused session whose backend is not listening, checked in that
     * order. An inactive session reports NOT_RUNNING even if it is also not paused.
     */
    fun resumeListening(completionHandler: AudiosyncResult?) {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: resumeListening")

        when {
            !mIsSessionActive -> completionHandler?.failure(AudiosyncError.NOT_RUNNING)
            isListening() -> completionHandler?.failure(AudiosyncError.ALREADY_RUNNING)
            !mIsPaused -> completionHandler?.failure(AudiosyncError.NOT_PAUSED)
            else -> {
                // Set before the backend starts and never cleared on success. A later overlay
                // cancel therefore pauses the session instead of ending it, until a stop, reset
                // or a cancel clears it.
                mIsResuming = true
                if (useShazam) {
                    mShazamService.start(object : IdentificationResult {
                        override fun success() {
                            // mIsSessionActive is already true here, so only the paused flag
                            // changes.
                            mIsPaused = false
                            passMessageToSubapp("audiosync:resume", "{}")
                            completionHandler?.success()
                        }

                        override fun failure(error: ServiceError) {
                            val err = convertShazamError(error)
                            completionHandler?.failure(err)
                        }
                    })
                } else {
                    mMufinService.startIdentification(object : IdentificationResult {
                        override fun success() {
                            mIsPaused = false
                            passMessageToSubapp("audiosync:resume", "{}")
                            completionHandler?.success()
                        }

                        override fun failure(error: ServiceError) {
                            val err = convertMufinError(error)
                            completionHandler?.failure(err)
                        }
                    })
                }
            }
        }
    }

    /**
     * Keeps the session active but stops the backend. It tells the sub-app "audiosync:pause" and
     * reports success at once, without waiting on the backend.
     */
    fun pauseListening(completionHandler: AudiosyncResult) {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: pauseListening")

        when {
            !mIsSessionActive -> completionHandler.failure(AudiosyncError.NOT_RUNNING)
            mIsPaused -> completionHandler.failure(AudiosyncError.ALREADY_PAUSED)
            else -> {
                // Cancels a pending background-restart retry first, so the retry cannot restart
                // recognition after the pause.
                invalidateTimer()

                if (useShazam) mShazamService.stop()
                else mMufinService.stopIdentification()

                mIsPaused = true
                // Cleared so a later foreground callback does not restart a paused session.
                mIsStoppedWhileInBackground = false

                passMessageToSubapp("audiosync:pause", "{}")

                completionHandler.success()
            }
        }
    }

    /**
     * Ends the session and clears every session flag. The sub-app and the backend setup stay in
     * place for a later startListening.
     */
    fun stopListening(completionHandler: AudiosyncResult) {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: stopListening")

        when {
            !mIsSessionActive -> completionHandler.failure(AudiosyncError.NOT_RUNNING)
            else -> {
                invalidateTimer()

                if (useShazam) mShazamService.stop()
                else mMufinService.stopIdentification()

                mIsStoppedWhileInBackground = false
                mIsSessionActive = false
                mIsPaused = false
                mIsResuming = false

                passMessageToSubapp("audiosync:stop", "{}")

                completionHandler.success()
            }
        }
    }

    /**
     * Stops the backend and any retry but leaves mIsSessionActive and mIsPaused unchanged, and
     * sends no event. Afterwards isListening is false while the session is still active and
     * unpaused. triggerResync can then restart it, while startListening reports ALREADY_RUNNING.
     */
    fun silentStopListening(completionHandler: AudiosyncResult) {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: silentStopListening")

        when {
            !mIsSessionActive -> completionHandler.failure(AudiosyncError.NOT_RUNNING)
            else -> {
                invalidateTimer()

                if (useShazam) mShazamService.stop()
                else mMufinService.stopIdentification()

                mIsStoppedWhileInBackground = false
                completionHandler.success()
            }
        }
    }

    /**
     * Restarts recognition in an active, unpaused session whose backend has stopped, such as after
     * silentStopListening. It changes no flags and sends "audiosync:resync" only on success.
     */
    fun triggerResync(completionHandler: AudiosyncResult) {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: triggerResync")

        when {
            !mIsSessionActive -> completionHandler.failure(AudiosyncError.NOT_RUNNING)
            isListening() -> completionHandler.failure(AudiosyncError.ALREADY_RUNNING)
            mIsPaused -> completionHandler.failure(AudiosyncError.IS_PAUSED)
            else -> {
                if (useShazam) {
                    mShazamService.start(object : IdentificationResult {
                        override fun success() {
                            passMessageToSubapp("audiosync:resync", "{}")
                            completionHandler.success()
                        }

                        override fun failure(error: ServiceError) {
                            val err = convertShazamError(error)
                            completionHandler.failure(err)
                        }
                    })
                } else {
                    mMufinService.startIdentification(object : IdentificationResult {
                        override fun success() {
                            passMessageToSubapp("audiosync:resync", "{}")
                            completionHandler.success()
                        }

                        override fun failure(error: ServiceError) {
                            val err = convertMufinError(error)
                            completionHandler.failure(err)
                        }
                    })
                }
            }
        }
    }

    /**
     * A paused session has its backend stopped already, so isListening is false and the flag stays
     * unset. Returning to the foreground therefore does not resume a paused session.
     */
    private fun stopListeningWhenEnteringBackground() {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: stopListeningWhenEnteringBackground")

        if (mIsSessionActive && isListening()) {
            Timber.tag(LOG_TAG).d("$LOG_TAG :: stopListeningWhenEnteringBackground : INSIDE")

            if (useShazam) mShazamService.stop()
            else mMufinService.stopIdentification()

            mIsStoppedWhileInBackground = true
        }
    }

    /**
     * Shared by onForeground and the retry runnable. On failure it schedules a retry that calls
     * back here, which repeats every 3000 ms while the flag stays set.
     */
    private fun startListeningAfterReturningFromBackground() {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: startListeningAfterReturningFromBackground")

        if (!mIsStoppedWhileInBackground) return

        Timber.tag(LOG_TAG).d("$LOG_TAG :: startListeningAfterReturningFromBackground : INSIDE")

        if (useShazam) {
            mShazamService.start(object : IdentificationResult {
                override fun success() {
                    mIsStoppedWhileInBackground = false
                }

                override fun failure(error: ServiceError) {
                    startRetryTimer()
                }
            })
        } else {
            mMufinService.startIdentification(object : IdentificationResult {
                override fun success() {
                    mIsStoppedWhileInBackground = false
                }

                override fun failure(error: ServiceError) {
                    startRetryTimer()
                }
            })
        }
    }

    /**
     * Ends the session after the overlay's stop button on a fresh start. Unlike stopListening it
     * leaves mIsPaused and mIsResuming unchanged, but it still sends "audiosync:stop".
     */
    fun nativeCancelListeningButtonAfterAudioSyncStart() {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: nativeCancelListeningButtonAfterAudioSyncStart")

        if (!mIsSessionActive) return

        invalidateTimer()

        if (useShazam) mShazamService.stop()
        else mMufinService.stopIdentification()

        mIsStoppedWhileInBackground = false
        mIsSessionActive = false

        passMessageToSubapp("audiosync:stop", "{}")
    }

    /**
     * Turns the overlay's stop button on a resumed sync into a pause. The session stays active, so
     * startListening can resume it later.
     */
    fun nativeCancelListeningButtonAfterAudioSyncResume() {
        Timber.tag(LOG_TAG).d("$LOG_TAG :: nativeCancelListeningButtonAfterAudioSyncResume")

        if (!mIsSessionActive) return

        invalidateTimer()

        // Cleared so the next overlay cancel, after a fresh start, ends the session instead of
        // pausing it.
        mIsResuming = false
        mIsPaused = true
        mIsStoppedWhileInBackground = false

        if (useShazam) mShazamService.stop()
        else mMufinService.stopIdentification()

        passMessageToSubapp("audiosync:pause", "{}")
    }

    /**
     * The handler runs on the main Looper, as backend failures may arrive on threads without one.
     * The runnable is created once and
     * reused, so repeated failures each post the same runnable again after 3000 ms.
     */
    fun startRetryTimer() {
        if (mStartListeningRetryHandler == null) {
            mStartListeningRetryHandler = Handler(Looper.getMainLooper())
        }

        if (mStartListeningRetryRunnable == null) {
            mStartListeningRetryRunnable = Runnable {
                Timber.tag(LOG_TAG).d("======================== AUDIO RETRY TIMER =====================")
                if (mStartListeningRetryHandler != null) {
                    // Removes any other pending posts of this same runnable, so several queued
                    // failures lead to a single restart attempt.
                    mStartListeningRetryHandler!!.removeCallbacks(mStartListeningRetryRunnable!!)
                }
                startListeningAfterReturningFromBackground()
            }
        }
        if (mStartListeningRetryHandler != null) {
            mStartListeningRetryHandler!!.postDelayed(mStartListeningRetryRunnable!!, ERROR_TIMEOUT.toLong())
        }
    }

    /**
     * Drops the runnable so the next startRetryTimer builds a new one; the handler is kept and
     * reused.
     */
    fun invalidateTimer() {
        if (mStartListeningRetryRunnable != null && mStartListeningRetryHandler != null) {
            mStartListeningRetryHandler!!.removeCallbacks(mStartListeningRetryRunnable!!)
        }
        mStartListeningRetryRunnable = null
    }

    /**
     * Does nothing when no sub-app has been set through setupAppForSync or after reset.
     */
    internal fun passMessageToSubapp(eventName: String, sJSDataObj: String) {
        mCurrentSubApp?.onAppEvent(eventName, sJSDataObj)
    }

    /**
     * Only UNKNOWN and FAILED_TO_START_SYNC get Mufin-specific errors. The setup and fingerprint
     * errors all become the generic UNKNOWN.
     */
    internal fun convertMufinError(error: ServiceError): AudiosyncError {
        return when (error) {
            ServiceError.UNKNOWN -> AudiosyncError.AUDIOSYNC_START_FAILED_FOR_UNKNOWN_REASON
            ServiceError.FAILED_TO_START_SYNC -> AudiosyncError.AUDIOSYNC_START_FAILED_DUE_TO_MUFIN_EXCEPTION
            else -> AudiosyncError.UNKNOWN
        }
    }

    internal fun convertShazamError(error: ServiceError): AudiosyncError {
        return when (error) {
            ServiceError.UNKNOWN -> AudiosyncError.AUDIOSYNC_START_FAILED_FOR_UNKNOWN_REASON_SHAZAM
            ServiceError.FAILED_TO_START_SYNC -> AudiosyncError.AUDIOSYNC_START_FAILED_DUE_TO_SHAZAM_EXCEPTION
            else -> AudiosyncError.UNKNOWN
        }
    }

    /**
     * Tears down the backend, clears every flag and the sub-app, and cancels retries without
     * sending any event. Events reach a sub-app again only after a new setupAppForSync succeeds.
     */
    fun reset() {
        if (useShazam) mShazamService.destroy()
        else mMufinService.clearRunway(true)

        mIsStoppedWhileInBackground = false
        mIsSessionActive = false
        mIsPaused = false
        mCurrentSubApp = null
        mIsResuming = false
        invalidateTimer()
    }

    /**
     * Does nothing when the Shazam backend is in use.
     */
    fun refreshFingerprints() {
        if (!useShazam) mMufinService.refreshFingerprints()
    }

    /**
     * Setup callback. Failures arrive as raw ServiceError values, not mapped ones.
     */
    interface AudiosyncSetupResult {
        fun success()

        fun failure(error: ServiceError)
    }

    /**
     * Callback for session commands. Backend failures arrive here already mapped by the convert
     * functions.
     */
    interface AudiosyncResult {
        fun success()

        fun failure(error: AudiosyncError)
    }

    /**
     * Callback the backends use to report the outcome of a start.
     */
    interface IdentificationResult {
        fun success()

        fun failure(error: ServiceError)
    }

    companion object {
        const val LOG_TAG = "AudioSyncManager"

        @Volatile
        private var instance: AudioSyncManager? = null

        /**
         * Double-checked locking with the volatile instance means only one manager is built. The
         * app argument is used only on the first call and ignored afterwards.
         */
        fun getInstance(app: Application): AudioSyncManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = AudioSyncManager(app)
                    }
                }
            }

            return instance!!
        }
    }
}
