/*
 * Prepares a sub-app for audio sync through a shared identification controller, then forwards each
 * batch of matches to that sub-app as JSON. prepareAppForSync resets earlier state with
 * clearRunway, registers the license once per instance, adds either the CDS or the in-app product,
 * and then loads fingerprints. Success is posted to the stored completion handler on the main
 * thread once, after the license state, product, fingerprints and sub-app are all in place. A
 * setup generation counter, and an identity check on the fingerprint service, drop callbacks that
 * belong to an earlier setup. Identification results are ignored unless startIdentification has
 * succeeded. Each match becomes an entry with id, confidence, timestamp, delay and optional data,
 * sent as an "audiosync:raw" event.
 */
package se.norsazo.duo.audiosync.mufin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mufin.audioid.framework.AudioidException;
import com.mufin.audioid.framework.IdentificationController;
import com.mufin.audioid.framework.IdentificationManager;
import com.mufin.audioid.framework.ProductType;
import com.mufin.audioid.framework.SearchResult;
import com.mufin.audioid.framework.listener.IdentificationListener;
import com.mufin.audioid.framework.listener.LicenseListener;

import io.sentry.SentryLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.R;
import se.norsazo.duo.audiosync.AudioSyncManager;
import se.norsazo.duo.helpers.ISubApp;
import se.norsazo.duo.helpers.SentryHelper;
import se.norsazo.duo.helpers.StringHelper;
import se.norsazo.duo.helpers.SysHelper;
import se.norsazo.duo.http.download.FileInfo;

import timber.log.Timber;

/**
 * This service takes care of the Mufin audio sync routines.
 * It keeps track of Mufin licensing as well as local fingerprints downloads.
 */

@Deprecated
public class MufinService {
    // @formatter:off
    private static final String LOG_TAG = "MufinService";

    /**
     * Receives the outcome of prepareAppForSync: success is posted to the main thread, while
     * failure is called directly on whichever thread reported the error and may be called more
     * than once per setup.
     */
    @Deprecated
    public interface MufinSetupResult
    {
        void success();

        void failure(AudioSyncManager.ServiceError code);
    }

// @formatter:on

    // Class variables
    private IdentificationController mController;
    /**
     * Taken from DuoApp in the constructor and used for the online check before a fingerprint
     * refresh.
     */
    private Context                  mContext;

    /**
     * Set only by licenseStateChanged, never by registerLicense itself; it is one of the readiness
     * conditions.
     */
    private boolean mLicencseIsRegistered;
    private boolean mProductAdded;
    private boolean mAudioSyncIsRunning;
    /**
     * Makes the registration call happen at most once per instance across setups; a throwing call
     * leaves it false, so the next prepareAppForSync tries again.
     */
    private boolean mLicencseRegisterInitialized;

    /**
     * Replaced in loadAndAddFingerprints and destroyed and nulled in clearRunway; download
     * callbacks compare against it to tell whether they are still current.
     */
    private FingerprintService mFingerprintService;

    private ISubApp mCurrentSubApp;
    private boolean mFingerprintsLoaded;
    /**
     * Stops success from being posted twice, for example when licenseStateChanged fires again
     * after fingerprints are already loaded.
     */
    private boolean mReadyInformed;
    /**
     * Incremented on each prepareAppForSync; product callbacks capture the value and return early
     * if it has moved on.
     */
    private int     mSetupGeneration;
    private MufinSetupResult   mSetupCompletionHandler;
    /**
     * Holds the wall-clock start time in milliseconds of the current identification, not a
     * duration; identifiedResult subtracts it from the current time.
     */
    private Long               syncDuration;
    /**
     * Reset to false on each start and set to true after the first slow-sync warning, so at most
     * one warning is logged per start.
     */
    private Boolean            stopSyncLoggin;

    public MufinService()
    {
        Timber.tag(LOG_TAG).d("MufinService : CONSTRUCTOR");
        mContext = DuoApp.getContext();
        mController = IdentificationManager.sharedController();

        // Initialize variables
        mLicencseIsRegistered = false;
        mProductAdded = false;
        mAudioSyncIsRunning = false;
        mFingerprintsLoaded = false;
        mLicencseRegisterInitialized = false;

        // Setup listeners
        mController.setIdentificationListener(new IdentificationEventHandler());
        mController.setLicenseListener(new LicenseEventHandler());
    }

    // MARK: *** PUBLIC FUNCTIONS ***

    @Deprecated
    public void startIdentification(final AudioSyncManager.IdentificationResult completionHandler)
    {
        // Start time for the 20-second no-match check in identifiedResult.
        syncDuration = System.currentTimeMillis();
        stopSyncLoggin=false;
        try
        {
            Timber.tag(LOG_TAG).d("MufinService : startIdentification");
            mController.startIdentification();
            // Set only after the controller start returns without throwing, so results are
            // forwarded only after a successful start.
            mAudioSyncIsRunning = true;
            // Called synchronously on the caller's thread.
            completionHandler.success();
        }
        catch (AudioidException audioExc)
        {
            completionHandler.failure(AudioSyncManager.ServiceError.FAILED_TO_START_SYNC);
            // Zero is passed because no fingerprint applies to a start failure.
            reportError("start", audioExc, 0);
            Timber.tag(LOG_TAG).e("Mufin : [ERROR] : startIdentification");
            Timber.tag(LOG_TAG).d("Mufin : [ERROR] : startIdentification");
        }
        catch (Exception e)
        {
            // another exception not thrown by AudioidException
            reportError("start", e, 0);
            completionHandler.failure(AudioSyncManager.ServiceError.FAILED_TO_START_SYNC);
        }
    }

    @Deprecated
    public void stopIdentification()
    {
        if (mController != null)
        {
            Timber.tag(LOG_TAG).d("MufinService : stopIdentification");
            mController.stopIdentification();
            // Clearing the flag makes identifiedResult ignore any results delivered after this
            // point.
            mAudioSyncIsRunning = false;
        }
    }

    private boolean isOnUIThread()
    {
        // myLooper is null on threads without a looper, so such threads report false.
        if (Looper.getMainLooper().equals(Looper.myLooper()))
        {
            return true;
        }
        return false;
    }

    /*
     * This is a central function where the service prepares the AudioSync to be used by registering
     * the license, adding the Mufin product and loading the fingerprints.
     */

    @Deprecated
    public void prepareAppForSync(ISubApp currentSubApp, final String appId, final String fingerprintUrl, final MufinSetupResult completionHandler)
    {
        Timber.tag(LOG_TAG).d("MufinService: prepareAppForSync");
        // Clears the previous completion handler and fingerprint service before the new ones are
        // stored; late callbacks from an earlier setup are dropped by the setup generation check.
        clearRunway(false);             // Start by destroying possible fingerprints and disable synkning
        mSetupCompletionHandler = completionHandler;
        mCurrentSubApp = currentSubApp; // Store reference to current SubApp.
        mReadyInformed = false;         // Maitain information if already informed or not
        // Example: the first call sets 1; a second call before the product callback sets 2, so
        // callbacks holding 1 return without effect.
        final int setupGeneration = ++mSetupGeneration;

        // A registration exception is reported to the new handler right away, but setup still goes
        // on to add the product; readiness still waits for licenseStateChanged.
        registerLicense();

        MufinAddProductService mufinAddProductService = new MufinAddProductService();
        MufinAddProductService.MufinSetupResult addProductResult = new MufinAddProductService.MufinSetupResult() {
            @Override
            public void success() {
                if (setupGeneration != mSetupGeneration) { return; }
                mProductAdded = true;
                loadAndAddFingerprints(appId, fingerprintUrl);
            }

            @Override
            public void failure() {
                if (setupGeneration != mSetupGeneration) { return; }
                reportFailureToCompletionHandler(AudioSyncManager.ServiceError.FAILED_TO_ADD_MUFIN_PRODUCT);
            }
        };
        // Only the exact string "CDS" selects the CDS product; any other value, including null or
        // empty, selects the in-app product.
        if (shouldUseCDS(fingerprintUrl)) {
            mufinAddProductService.addCdsProduct(addProductResult);
        } else {
            mufinAddProductService.addAudioIdInAppProduct(addProductResult);
        }
    }

    @Deprecated
    public void clearRunway(boolean stopIfRunning)
    {
        Timber.tag(LOG_TAG).d("Mufin: clearRunway");
        // Only the flag is cleared here; the controller keeps recording unless stopIfRunning is
        // true.
        mAudioSyncIsRunning = false;
        mSetupCompletionHandler = null;
        mFingerprintsLoaded = false;

        // If we have a new set of Fingerprints to use we need to delete the old ones.
        if (mFingerprintService != null)
        {
            mFingerprintService.destroy();
            mFingerprintService = null;
        }

        // Because the sub-app is cleared, shouldInformReadyForStart stays false and results are
        // not forwarded until a new sub-app is stored.
        if(mCurrentSubApp != null) {
            mCurrentSubApp = null;
        }

        // Checks the controller's recording state rather than mAudioSyncIsRunning, which was just
        // cleared above.
        if (stopIfRunning && getAudioSyncIsRunning())
        {
            stopIdentification();
        }
    }

    private void registerLicense()
    {
        if(mLicencseRegisterInitialized) {
            return;
        }
        try
        {
            // The registration code comes from string resources; the registered flag is not set
            // here, only by the license listener.
            mController.registerLicense(DuoApp.getContext().getString(R.string.mufin_license_regcode), DuoApp.getContext());
            mLicencseRegisterInitialized = true;
        }
        catch (AudioidException audioIdEx)
        {
            Timber.tag(LOG_TAG).d("Mufin registerLicense exception");
            Timber.tag(LOG_TAG).d(audioIdEx);
            reportError("license", audioIdEx, 0);
            reportFailureToCompletionHandler(AudioSyncManager.ServiceError.FAILED_TO_REGISTER_LICENSE);
        }
    }

    private String getIdForMufinId(int fingerprintID)
    {
        // Null for CDS setups or after clearRunway; identifiedResult then puts a null id, which
        // org.json treats as removing the key.
        if(mFingerprintService!=null) {
            return mFingerprintService.getIdForMufinId(fingerprintID);
        }
        return null;
    }

    private JSONObject getDataForMufinId(int fingerprintID)
    {
        if(mFingerprintService!=null) {
            return mFingerprintService.getDataForMufinId(fingerprintID);
        }
        return null;
    }

    public void refreshFingerprints()
    {
        // Returns silently when offline, without the error log written below.
        if (!SysHelper.isOnline(mContext)) { return; }

        if (mFingerprintService != null && mCurrentSubApp != null)
        {
            Timber.tag(LOG_TAG).d("Mufin : refreshFingerprints : refresh triggered");
            if(mFingerprintService!=null) {
                // Both callbacks are empty, so the refresh outcome affects neither readiness nor
                // the setup handler.
                mFingerprintService.refreshFingerprints(new FingerprintService.FingerprintResult() {
                    @Override
                    public void success() {

                    }

                    @Override
                    public void failure(FingerprintService.FingerPrintError code) {

                    }
                });
            }
        }
        else
        {
            Timber.tag(LOG_TAG).d("Mufin:[ERROR] : refreshFingerprints : can't run before prepareAppForSync");
        }
    }

    // MARK: *** INTERNAL EVENT FUNCTIONS ***

    private void loadAndAddFingerprints(String appId, String fingerprintUrl)
    {
        // A non-empty URL other than "CDS" starts a download; a null, empty or "CDS" URL counts as
        // loaded at once.
        if (!StringHelper.isEmptyOrNull(fingerprintUrl) && !shouldUseCDS(fingerprintUrl)) {
            // Begin preload of SubApp fingerprints
            final FingerprintService fingerprintService = new FingerprintService(appId, fingerprintUrl);
            // Stored before the download starts so that both callbacks can check they still belong
            // to the current setup; clearRunway nulls it, which silences them.
            mFingerprintService = fingerprintService;
            mFingerprintService.downloadFingerPrints(new FingerprintService.FingerprintResult()
            {
                @Override
                public void success()
                {
                    if (mFingerprintService != fingerprintService) { return; }
                    Timber.tag(LOG_TAG).d("FINGERPRINTS PASSED DOWNLOAD");
                    mFingerprintsLoaded = true;
                    informIfReady();
                }

                @Override
                public void failure(FingerprintService.FingerPrintError code)
                {
                    if (mFingerprintService != fingerprintService) { return; }
                    // The handler is told before the event is logged; after clearRunway the
                    // handler is null, so only the log remains.
                    reportFailureToCompletionHandler(AudioSyncManager.ServiceError.FAILED_TO_DOWNLOAD_FINGERPRINTS);
                    SentryHelper.logEvent("Failed to download fingerprints. Erro: " + code.toString(), null, SentryLevel.ERROR);
                }
            });
        } else {
            // No local fingerprints are needed here, so readiness is checked at once.
            mFingerprintsLoaded = true;
            informIfReady();
        }
    }

    private boolean shouldUseCDS(String fingerprintUrl) {
        return "CDS".equals(fingerprintUrl);
    }

    private void informIfReady()
   {
       boolean shouldInformReadyForStart = shouldInformReadyForStart();
       Timber.tag(LOG_TAG).d("MufinService : shouldInformReadyForStart = "+shouldInformReadyForStart);
      if (shouldInformReadyForStart)
      {
         // Set before posting, so a second call in the meantime cannot post a second success.
         mReadyInformed = true;
         Handler handler = new Handler(Looper.getMainLooper());
         // The handler is read when the posted task runs, so if clearRunway has nulled it by then,
         // nothing is called.
         handler.post(() -> {
             Timber.tag(LOG_TAG).d ( "informIfReady :: mSetupCompletionHandler = "+mSetupCompletionHandler );
             if (mSetupCompletionHandler != null) {
                 Timber.tag(LOG_TAG).d("informIfReady :: Should inform");
                 mSetupCompletionHandler.success ();
             }
         });
      }
   }

    private void reportFailureToCompletionHandler(AudioSyncManager.ServiceError code)
    {
        Timber.tag(LOG_TAG).d("MufinService Reporting failure " + code);
       // Null after clearRunway, so failures reported after a reset are only logged.
       if (mSetupCompletionHandler != null)
       {
          mSetupCompletionHandler.failure(code);
       }
    }

    private boolean shouldInformReadyForStart()
    {
        // Example: with the sub-app set, the product added and fingerprints loaded, this stays
        // false until the license listener reports true, then turns false again once
        // mReadyInformed is set.
        return mCurrentSubApp != null && mLicencseIsRegistered &&
                mProductAdded && mFingerprintsLoaded && ! mReadyInformed;
    }

    // MARK: *** EVENTHANDLERS ***

    private class IdentificationEventHandler implements IdentificationListener
    {
        @Override
        public void identifiedResult(ProductType solutionType, ArrayList<SearchResult> identifyResults, long searchDuration)
        {
            // Also drops results delivered after stopIdentification or clearRunway.
            if (!mAudioSyncIsRunning) { return; } // Exit if Audio Sync isn't running

            Timber.tag(LOG_TAG).d("MufinService: identifiedResult : INSIDE 1");

            JSONArray nicelyParsedJSDataArray = null;

            if (!identifyResults.isEmpty())
            {
                Timber.tag(LOG_TAG).d("MufinService: identifiedResult : INSIDE 2");
                try
                {
                    // Get the time that takes to build up the query and retrieve a result.
                    int queryDelay = mController.getQueryDelay();
                    nicelyParsedJSDataArray = new JSONArray();

                    for (SearchResult identifyResult : identifyResults)
                    {
                        // Example: start 1000 and stop 1250 give 250; with a query delay of 300,
                        // delay is 550, in the controller's own units.
                        int queryTime = (int) (identifyResult.getQueryStop() - identifyResult.getQueryStart());

                        // Add query time and delay to get compensated value.
                        int delay = queryTime + queryDelay;
                        String id;

                        JSONObject tempObj = new JSONObject();

                        int mufinResultId = identifyResult.getResultId();

                        // CDS result ids are sent as they are; other product types map the numeric
                        // id through the fingerprint service.
                        if (solutionType == ProductType.AUDIOID_CDS) {
                            id = Integer.toString(mufinResultId);
                            tempObj.put("id", id);
                        } else {
                            id = getIdForMufinId(mufinResultId);
                            tempObj.put("id", id);
                        }

                        tempObj.put("confidence", identifyResult.getConfidence());
                        tempObj.put("timestamp", identifyResult.getRefStart());
                        tempObj.put("delay", delay);

                        // Looked up for every product type; the data key is left out when nothing
                        // is found.
                        JSONObject mufinDataObj = getDataForMufinId(mufinResultId);
                        if (mufinDataObj != null)
                        {
                            tempObj.put("data", mufinDataObj);
                        }

                        nicelyParsedJSDataArray.put(tempObj);
                    }
                }
                catch (JSONException e)
                {
                    Timber.tag(LOG_TAG).d("Mufin : [ERROR] : identifiedResult : JSONException");
                    SentryHelper.logEvent("Mufin : [ERROR] : identifiedResult : JSONException", e, SentryLevel.ERROR);
                }
            } else {
                Timber.tag(LOG_TAG).d("Mufin : NO AudioSynkMatch Found");
                nicelyParsedJSDataArray = new JSONArray();
                // Example: with no match at all, the first empty result more than 20000 ms after
                // start logs once, and later empty results skip because the flag is set.
                if(((System.currentTimeMillis()-syncDuration)>20000)&&(stopSyncLoggin == false)){
                    Timber.tag(LOG_TAG).d("App was unable to sync in less than 20 seconds");
                    logSyncFailure();
                    stopSyncLoggin = true;
                }
            }

            // Pass result to active SubApp
            if (nicelyParsedJSDataArray.length() != 0 && mCurrentSubApp != null)
            {
                String returnRawString = nicelyParsedJSDataArray.toString();
                Timber.tag(LOG_TAG).d("MufinService : nicelyParsedJSDataArray = "+returnRawString);
                mCurrentSubApp.onAppEvent("audiosync:raw", returnRawString);
            }
        }

        /**
         * The warning context pairs the ids listed in the fingerprint JSON with the ids mapped
         * back from those added to the local store.
         */
        public void logSyncFailure()
        {
            /*
                logs the amount of fingerprints that the Sync has searched through for syncing and the amount of fingerprints
                downloaded to the phone.
             */
            FingerprintService fingerprintService = mFingerprintService;
            // Nothing is logged for CDS setups or after a reset, since no fingerprint service
            // exists then.
            if (fingerprintService == null) {
                return;
            }
            FingerprintJsonParser parser = fingerprintService.getFingerprintJsonParser();
            List<FileInfo> fingerprintInfoList = parser.getFingerprintsFromJson();
            ArrayList<String> fingerprintList = new ArrayList<>();
            for(FileInfo fileInfo : fingerprintInfoList){
                fingerprintList.add(fileInfo.getId());
            }

            List<Integer> addedFingerprints = fingerprintService.getFingerprintsAddedToDB();
            ArrayList<String> downloadedFingerprints = new ArrayList<>();
            for(Integer mufinID : addedFingerprints){
                // Numeric ids are mapped back through the same parser that lists the fingerprints,
                // so both lists use the same id form.
                downloadedFingerprints.add(parser.getIdForMufinId(mufinID));
            }
            Map<String, Object> context = new HashMap<>();
            context.put("Fingerprints",fingerprintList);
            context.put("Downloaded Fingerprints",downloadedFingerprints);
            SentryHelper.logEvent("App was unable to sync in less than 20 seconds",null, SentryLevel.WARNING,context);
        }

        /**
         * Closed results are deliberately ignored; only identifiedResult forwards matches.
         */
        @Override
        public void closedResult(ProductType solutionType, SearchResult result) { /* Do nothing */ }

        @Override
        public void identificationDidFail(ProductType solutionType, String errorMessage, Integer errorCode)
        {
            // Only logged: the setup handler is not told and the running flag is unchanged.
            Timber.tag(LOG_TAG).d("Mufin ***[ ERROR ]*** identificationDidFail " +
                    "solutionType = " + solutionType + " : errorCode = " +
                    errorCode + ": errorMessage = " + errorMessage);
        }
    }

    private class LicenseEventHandler implements LicenseListener
    {
        @Override
        public void licenseStateChanged(ProductType solutionType, boolean licensed)
        {
            Timber.tag(LOG_TAG).d("MufinService licenseStateChanged" +
                    " solutionType = " + solutionType + " : isValid = " + licensed);
            // A false value also clears readiness for later checks, although success already
            // posted is not withdrawn.
            mLicencseIsRegistered = licensed;
            informIfReady();
        }
    }

    private void reportError(String causeType, Exception exception, int fingerprintID)
    {
        // Every caller shown passes 0 as the fingerprint id.
        SentryHelper
                .logEvent("Muffin error in " + causeType + " with fingerprintID " + fingerprintID,
                        exception);
    }

    // MARK: *** GETTER FUNCTIONS ***

    @Deprecated
    public boolean getAudioSyncIsRunning()
    {
        // Reflects the controller's recording state, which can differ from mAudioSyncIsRunning
        // after clearRunway without stopping.
        return mController.isRecording();
    }

}
