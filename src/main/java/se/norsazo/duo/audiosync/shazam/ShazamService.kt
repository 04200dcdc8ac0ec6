package se.norsazo.duo.audiosync.shazam

import android.app.Application

import com.shazam.shazamkit.AudioSampleRateInHz
import com.shazam.shazamkit.CustomCatalog
import com.shazam.shazamkit.MatchResult
import com.shazam.shazamkit.MatchedMediaItem
import com.shazam.shazamkit.ShazamKit
import com.shazam.shazamkit.ShazamKitResult
import com.shazam.shazamkit.StreamingSession

import io.sentry.SentryLevel

import java.io.FileNotFoundException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import se.norsazo.duo.audiosync.AudioRecording
import se.norsazo.duo.audiosync.AudioSyncManager
import se.norsazo.duo.db.Database
import se.norsazo.duo.helpers.ISubApp
import se.norsazo.duo.helpers.SentryHelper
import se.norsazo.duo.http.client.ShazamClient
import se.norsazo.duo.model.Source
import se.norsazo.duo.repository.ShazamRepository
import se.norsazo.duo.repository.networkboundresource.Status

import timber.log.Timber

/**
 * Passed to ShazamKit.createStreamingSession together with the 44100 Hz sample rate; it is the
 * buffer size the streaming session is created with.
 */
private const val BUFFER_SIZE = 3840

class ShazamService(private val app: Application) {

    /**
     * Callback for initialize and setupShazam. success is always posted on the Main dispatcher,
     * while failure is called from whichever coroutine hit the error, often the IO collector.
     */
    interface ShazamServiceResult {
        fun success()
        fun failure(error: AudioSyncManager.ServiceError)
    }

    /**
     * Created by createSession when start runs, fed audio buffers by the recorder callback, and
     * set back to null by destroy.
     */
    internal var session: StreamingSession? = null
    /**
     * A new empty catalog is made on each initialize call, and setupShazam adds the downloaded
     * fingerprint file into it. createSession does nothing while this is null.
     */
    private var catalog: CustomCatalog? = null
    /**
     * The catalog collector, the result collectors and the start coroutine all run as children of
     * this one Job. destroy cancels the children but keeps the Job, so the scope can still be used
     * afterwards.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + Job())
    private val shazamClient = ShazamClient.instance
    private val fingerprintDao = Database.getInstance(app).fingerprintDao()
    private val repository = ShazamRepository(shazamClient, fingerprintDao)
    /**
     * Built on first use, so a service that is never started or stopped opens no recorder.
     */
    private val recorder: AudioRecording by lazy { AudioRecording(app) }
    private var currentSubApp: ISubApp? = null
    var isListening = false

    /**
     * Despite its name, this holds the wall-clock time in ms when recording began; onMatch
     * subtracts it to get the time spent without a match.
     */
    private var syncDuration: Long = 0
    /**
     * Once set, further no-match results no longer send the sync failure warning.
     */
    private var stopSyncLogging = false

    /**
     * Used only as extra data in Sentry events.
     */
    private var currentFingerprintUrl = ""
    private var currentCatalogName = ""

    suspend fun initialize(
        currentSubApp: ISubApp?,
        fingerprintUrl: String?,
        completionHandler: ShazamServiceResult
    ) {
        catalog = ShazamKit.createCustomCatalog()

        // With a null URL nothing is collected and the handler is never called; currentSubApp is
        // also left unchanged.
        fingerprintUrl?.let {
            this.currentSubApp = currentSubApp
            currentFingerprintUrl = it
            repository.getCatalog(it).onEach { result ->

                when (result.status) {
                    Status.SUCCESS -> {
                        try {
                            // first throws NoSuchElementException when no source has this
                            // parentUrl, which the catch below turns into a load failure. Null
                            // data yields a null catalog, which setupShazam logs and reports as a
                            // failure.
                            val relevantCatalog = result.data?.first { source ->
                                source.parentUrl == it
                            }
                            setupShazam(relevantCatalog,completionHandler)
                        } catch (error: Exception) {
                            completionHandler.failure(AudioSyncManager.ServiceError.FAILED_TO_LOAD_FINGERPRINTS)
                        }
                    }
                    Status.ERROR -> {
                        SentryHelper.logEvent(
                            message = "ShazamService failed to get catalog.",
                            level = SentryLevel.ERROR,
                            extra = mapOf(
                                "fingerprintUrl" to it
                            )
                        )
                        completionHandler.failure(AudioSyncManager.ServiceError.FAILED_TO_DOWNLOAD_FINGERPRINTS)
                    }
                    // Loading emissions are ignored; the handler waits for a later SUCCESS or
                    // ERROR.
                    Status.LOADING -> {
                    }
                }
            }.flowOn(Dispatchers.IO).launchIn(coroutineScope)
        }

    }

    //TODO: Investigate how to handle errors when setting up session
    private suspend fun createSession() {
        catalog?.let {
            // The unchecked cast throws ClassCastException if session creation does not return
            // Success; start reports that as a failure to start.
            session = (ShazamKit.createStreamingSession(it, AudioSampleRateInHz.SAMPLE_RATE_44100, BUFFER_SIZE)
                    as ShazamKitResult.Success<StreamingSession>).data
        }
    }

    /**
     * Each call launches a new collector, so every start adds a collector for the session that was
     * current at that moment.
     */
    private fun listenToResults() {
        session?.recognitionResults()?.onEach { matchResult ->
            onMatch(matchResult)
        }?.flowOn(Dispatchers.Default)?.launchIn(coroutineScope)
    }

    @Throws(FileNotFoundException::class)
    suspend fun setupShazam(
        catalog: Source?,
        completionHandler: ShazamServiceResult
    ) {
        catalog?.let {
            // use closes the loaded file after it is added. A null file gives a null result, which
            // fails the Success check below.
            val added = repository.loadFile(app.applicationContext, it)?.use {
                currentCatalogName = catalog.id
                this.catalog?.addFromCatalog(it)
            }
            // A missing file or a catalog that can't be read is a failure, and success is not
            // reported after it.
            if (added !is ShazamKitResult.Success) {
                completionHandler.failure(AudioSyncManager.ServiceError.FAILED_TO_LOAD_FINGERPRINTS)
                return
            }
        } ?: run {
            SentryHelper.logEvent("ShazamService tried to setup Shazam without a catalog.",
                level = SentryLevel.ERROR, extra = mapOf(
                    "fingerprintUrl" to currentFingerprintUrl
                ))
            completionHandler.failure(AudioSyncManager.ServiceError.FAILED_TO_LOAD_FINGERPRINTS)
            return
        }
        // success is switched to Main, unlike failure.
        withContext(Dispatchers.Main){
            completionHandler.success()
        }
    }

    /**
     * Order matters: the session must exist before listenToResults subscribes to it and before the
     * recorder starts pushing buffers into matchStream.
     */
    fun start(completionHandler: AudioSyncManager.IdentificationResult) {
        coroutineScope.launch(Dispatchers.Default) {
            try {
                createSession()
                listenToResults()
                syncDuration = System.currentTimeMillis()
                // The first lambda runs for each recorded buffer. The second reports success every
                // time the recorder reports its state and copies that state into isListening.
                recorder.startRecording(
                    { buffer ->
                        session?.matchStream(buffer, buffer.size, 0)
                    },
                    { listening ->
                        completionHandler.success()
                        isListening = listening
                    }
                )

            } catch (e: Exception) {
                // Also catches the ClassCastException thrown when session creation fails.
                completionHandler.failure(AudioSyncManager.ServiceError.FAILED_TO_START_SYNC)
            }
        }
    }


    /**
     * Only the recording stops; the session and its result collectors stay alive until destroy.
     */
    fun stop() {
        recorder.stopRecording()
        isListening = false
    }

    private fun onMatch(matchResult: MatchResult) {
        val nicelyParsedJSDataArray = if (matchResult is MatchResult.Match) {
            try {
                matchResult.toJSONArray()
            } catch (e: JSONException) {
                logJsonConversionError(e)
                null
            }
        } else {
            // Example: recording starts at t=0 and a no-match arrives at 21000 ms. Since 21000 >
            // 20000 and the flag is unset, one warning is logged.
            if ((System.currentTimeMillis() - syncDuration) > 20000L && !stopSyncLogging) {
                Timber.d("App was unable to sync in less than 20 seconds")
                logSyncFailure()
                stopSyncLogging = true
            }
            null
        }

        // Don't send empty data arrays to the JS layer.
        if ((nicelyParsedJSDataArray?.length() ?: 0) == 0) {
            return
        }

        currentSubApp?.let {
          // The JSON array is sent as a string with the "audiosync:raw" event, and only when a
          // sub-app was set by initialize.
          nicelyParsedJSDataArray.toString().also { sync ->
              Timber.d("ShazamService : nicelyParsedJSDataArray = $sync")
              it.onAppEvent("audiosync:raw", sync)
          }
        }
    }

    @Throws(exceptionClasses = [JSONException::class])
    private fun MatchResult.Match.toJSONArray() = JSONArray().apply {
        matchedMediaItems.forEach { mediaItem ->
            put(mediaItem.toJSONObject())
        }
    }

    @Throws(
        exceptionClasses = [
            JSONException::class
        ]
    )
    /**
     * The title is used as the id. Confidence and delay are fixed at 100 and 0.
     */
    private fun MatchedMediaItem.toJSONObject(): JSONObject {
        return JSONObject().apply {
            put(
                "id",
                title
            )
            put(
                "confidence",
                100
            )
            // The constant is added to the match offset, so an offset of 1000 ms gives 4075. A
            // null offset puts null, and org.json then leaves the timestamp key out.
            put(
                "timestamp",
                matchOffsetInMs?.plus(3075f)
            )
            put(
                "delay",
                0
            )
            // Putting null removes the key, so "data" never appears in the output object.
            put(
                "data",
                null
            )
        }
    }

    private fun logJsonConversionError(e: JSONException) {
        Timber.e("ShazamService : [ERROR] : identifiedResult : JSONException")
        SentryHelper.logEvent(
            message = "ShazamService : [ERROR] : identifiedResult : JSONException",
            exc = e,
            level = SentryLevel.ERROR
        )
    }

    private fun logSyncFailure() {
        // These two values tell which fingerprint source and catalog file were loaded when sync
        // did not succeed.
        val sentryData = HashMap<String, String>()
        sentryData["Fingerprint Url"] = currentFingerprintUrl
        sentryData["Catalog file name"] = currentCatalogName

        SentryHelper.logEvent(
            message = "App was unable to sync in less than 20 seconds",
            exc = null,
            level = SentryLevel.WARNING,
            extra = sentryData
        )
    }

    /**
     * After this call, start needs a new initialize, because the catalog is null and createSession
     * would not create a session.
     */
    fun destroy() {
        Timber.d("ShazamService: destroy")
        isListening = false
        session = null
        catalog = null

        currentSubApp?.let {
            currentSubApp = null
        }
        recorder.stopRecording()
        // Only the children are cancelled, so the scope can still launch new work in later
        // initialize or start calls.
        coroutineScope?.coroutineContext?.cancelChildren()
    }

}
