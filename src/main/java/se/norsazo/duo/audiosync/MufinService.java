/*
 * Drives one sound-recognition session through the shared audioid IdentificationController.
 * prepareAppForSync resets the session, registers the license once, adds a product and then
 * downloads fingerprints. Those steps finish in separate asynchronous callbacks, and each sets a
 * flag; the caller's setup handler gets success only when shouldInformReadyForStart finds all the
 * flags set. A generation counter and a check on which fingerprint service is current make
 * callbacks from an earlier setup return without effect. After startIdentification, matches from
 * the listener are turned into a JSON array and passed to the current sub-app as an
 * "audiosync:raw" event.
 */
package se.norsazo.duo.audiosync;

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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.R;
import se.norsazo.duo.helpers.ISubApp;
import se.norsazo.duo.helpers.SentryHelper;
import se.norsazo.duo.helpers.StringHelper;
import se.norsazo.duo.helpers.SysHelper;

import timber.log.Timber;

public class MufinService {
    /**
     * Failure kinds passed to the setup and identification handlers. toString returns the readable
     * text, so string concatenation in the logs shows that text rather than the constant name.
     */
    public enum MufinError {
        FAILED_TO_ADD_MUFIN_PRODUCT("Failed to add Mufin product"),
        FAILED_TO_REGISTER_LICENSE("Failed to register Mufin license"),
        FAILED_TO_DOWNLOAD_FINGERPRINTS("Failed to download and add fingerprints"),
        FAILED_TO_START_SYNC("Start sound sync failure"),
        UNKNOWN("Unknown error");

        private final String name;

        MufinError(String s) {
            name = s;
        }

        public String toString() {
            return this.name;
        }
    }

    private static final String LOG_TAG = "MufinService";

    /**
     * Callback for prepareAppForSync. success is posted to the main thread; failure is called
     * directly, on whatever thread the failing step reported from.
     */
    interface MufinSetupResult {
        void success();
        void failure(MufinError reescription);
    }

    /**
     * Callback for startIdentification, invoked before startIdentification returns.
     */
    interface IdentificationResult {
        void success();
        void failure(MufinError reescription);
    }

    private Context mContext;
    private FingerprintService mFingerprintService;
    private IdentificationController mController;
    private MufinSetupResult mSetupCompletionHandler;
    /**
     * Set only by LicenseEventHandler, so it follows the validity the controller reports, not
     * whether registerLicense was called.
     */
    private boolean mLicencseIsRegistered;
    /**
     * Neither this flag nor mLicencseIsRegistered is reset by clearRunway, so once set they carry
     * over into later setups.
     */
    private boolean mProductAdded;
    private boolean mAudioSyncIsRunning;
    private boolean mFingerprintsLoaded;
    private ISubApp mCurrentSubApp;
    /**
     * Keeps success to at most one post per setup; prepareAppForSync resets it.
     */
    private boolean mReadyInformed;
    /**
     * Incremented by each prepareAppForSync. The product-add callbacks compare their captured
     * value with it and drop results from a superseded setup.
     */
    private int mSetupGeneration;
    /**
     * Once true, later setups skip registration. It stays false after an exception, so the next
     * setup tries again.
     */
    private boolean mLicencseRegisterInitialized;

    public MufinService() {
        Timber.tag(LOG_TAG).d("MufinService : CONSTRUCTOR");
        mContext = DuoApp.getContext();
        mController = IdentificationManager.sharedController();
        mLicencseIsRegistered = false;
        mProductAdded = false;
        mAudioSyncIsRunning = false;
        mFingerprintsLoaded = false;
        mLicencseRegisterInitialized = false;
        // Both listeners write into this object's flags, so results and license changes arriving
        // at any time update the current session.
        mController.setIdentificationListener(new IdentificationEventHandler());
        mController.setLicenseListener(new LicenseEventHandler());
    }

    public void startIdentification(final IdentificationResult completionHandler) {
        try {
            Timber.tag(LOG_TAG).d("MufinService : startIdentification");
            mController.startIdentification();
            // Set only after the controller call returns, so identifiedResult drops any results
            // that arrive before then.
            mAudioSyncIsRunning = true;
            completionHandler.success();
        } catch (AudioidException aE) {
            completionHandler.failure(MufinError.FAILED_TO_START_SYNC);
            reportError("start", aE, 0);
            Timber.tag(LOG_TAG).e("Mufin : [ERROR] : startIdentification");
            Timber.tag(LOG_TAG).d( "Mufin : [ERROR] : startIdentification");
        }
        catch (Exception aE) {
            // Non-audioid exceptions take the same failure path as the catch above.
            reportError("start", aE, 0);
            completionHandler.failure(MufinError.FAILED_TO_START_SYNC);
        }
    }

    public void stopIdentification() {
        if (mController != null) {
            Timber.tag(LOG_TAG).d("MufinService : stopIdentification");
            mController.stopIdentification();
            // Clearing the flag makes identifiedResult discard results that arrive after the stop.
            mAudioSyncIsRunning = false;
        }
    }

    private boolean isOnUIThread() {
        // myLooper is null on a thread without a looper, so the result there is false.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            return true;
        } else return false;
    }


    public void prepareAppForSync(final ISubApp subApp, final String appId, final String fingerprintURI, final MufinSetupResult setupCompletionHandler) {
        Timber.tag(LOG_TAG).d("MufinService: prepareAppForSync");
        // Drops the previous handler, sub-app and fingerprint service without stopping a running
        // identification. Callbacks from the old fingerprint service then fail their identity
        // check.
        clearRunway(false);
        mSetupCompletionHandler = setupCompletionHandler;
        mCurrentSubApp = subApp;
        mReadyInformed = false;
        // Captured by the product callbacks below; a later call increments the counter and makes
        // them ignore their result.
        final int setupGeneration = ++mSetupGeneration;
        // Can report failure synchronously, which is why the handler is stored before this call.
        registerLicense();
        MufinAddProductService addProductService = new MufinAddProductService();
        MufinAddProductService.MufinSetupResult addFingerPrintProductCompletionHandler = new MufinAddProductService.MufinSetupResult() {
            @Override
            public void success() {
                if (setupGeneration != mSetupGeneration) return;
                mProductAdded = true;
                loadAndAddFingerprints(appId, fingerprintURI);
            }
            @Override
            public void failure() {
                if (setupGeneration != mSetupGeneration) return;
                reportFailureToCompletionHandler(MufinError.FAILED_TO_ADD_MUFIN_PRODUCT);
            }
        };
        // Only the exact value "CDS" selects the CDS product; null and every other value add the
        // in-app product.
        if (shouldUseCDS(fingerprintURI)) {
            addProductService.addCdsProduct(addFingerPrintProductCompletionHandler);
        } else {
            addProductService.addAudioIdInAppProduct(addFingerPrintProductCompletionHandler);
        }
    }

    public void clearRunway(boolean stopSync) {
        Timber.tag(LOG_TAG).d("Mufin: clearRunway");
        mAudioSyncIsRunning = false;
        mSetupCompletionHandler = null;
        mFingerprintsLoaded = false;

        if (mFingerprintService != null) {
            mFingerprintService.destroy();
            mFingerprintService = null;
        }

        if (mCurrentSubApp != null) {
            mCurrentSubApp = null;
        }

        // Stops only when the controller reports recording, because getAudioSyncIsRunning reads
        // isRecording rather than mAudioSyncIsRunning.
        if (stopSync && getAudioSyncIsRunning()) {
            stopIdentification();
        }
    }


    private void registerLicense() {
        if (mLicencseRegisterInitialized) return;
        try {
            // Returning here only means the request was made. mLicencseIsRegistered is set later,
            // when the license listener reports the state.
            mController.registerLicense(DuoApp.getContext().getString(R.string.mufin_license_regcode), DuoApp.getContext());
            mLicencseRegisterInitialized = true;
        } catch (AudioidException e) {
            Timber.tag(LOG_TAG).d("Mufin registerLicense exception");
            Timber.tag(LOG_TAG).d(e);
            reportError("license", e, 0);
            reportFailureToCompletionHandler(MufinError.FAILED_TO_REGISTER_LICENSE);
        }
    }

    private String getIdForMufinId(final int aMufinId) {
        // Maps a numeric result id to the app's id through the fingerprint service. It returns
        // null when no service exists, as in CDS mode or after clearRunway.
        if (mFingerprintService != null) {
            return mFingerprintService.getIdForMufinId(aMufinId);
        } else {
            return null;
        }
    }

    private JSONObject getDataForMufinId(final int aMufinId) {
        if (mFingerprintService != null) {
            return mFingerprintService.getDataForMufinId(aMufinId);
        } else {
            return null;
        }
    }

    public void refreshFingerprints() {
        // Returns silently when offline. Otherwise it needs an earlier non-CDS prepareAppForSync,
        // since only that creates a fingerprint service.
        if (!SysHelper.isOnline(mContext)) {
            return;
        }
        if (mFingerprintService == null || mCurrentSubApp == null) {
            Timber.tag(LOG_TAG).d( "Mufin:[ERROR] : refreshFingerprints : can't run before prepareAppForSync");
        } else {
            Timber.tag(LOG_TAG).d("Mufin : refreshFingerprints : refresh triggered");

            if (mFingerprintService != null) {
                // The callbacks are empty, so the outcome of the refresh does not change any state
                // here.
                mFingerprintService.refreshFingerprints(new FingerprintService.FingerprintResult() {

                    @Override
                    public void success() {
                    }

                    @Override
                    public void failure(FingerprintService.FingerPrintError reason) {

                    }
                });
            }
        }
    }



    private void loadAndAddFingerprints(final String appId, final String fingerprintURI) {
        // An empty or null URI, or the CDS marker, needs no download, so the fingerprint step
        // counts as done at once.
        if (StringHelper.isEmptyOrNull(fingerprintURI) || shouldUseCDS(fingerprintURI)) {
            mFingerprintsLoaded = true; // Nothing to add
            informIfReady();
        } else {
            // Callbacks capture this local reference. If clearRunway or a later setup replaces
            // mFingerprintService, they return without effect.
            final FingerprintService fingerprintService = new FingerprintService(appId, fingerprintURI);
            mFingerprintService = fingerprintService;
            mFingerprintService.downloadFingerPrints(new FingerprintService.FingerprintResult() {
                @Override
                public void success() {
                    if (mFingerprintService != fingerprintService) return;
                    Timber.tag(LOG_TAG).d("FINGERPRINTS PASSED DOWNLOAD");
                    mFingerprintsLoaded = true;
                    informIfReady();
                }

                @Override
                public void failure(FingerprintService.FingerPrintError reason) {
                    if (mFingerprintService != fingerprintService) return;
                    reportFailureToCompletionHandler(MufinError.FAILED_TO_DOWNLOAD_FINGERPRINTS);
                }
            });
        }
    }

    private boolean shouldUseCDS(final String fingerprintURI) {
        // A null URI is not the CDS marker. loadAndAddFingerprints checks for null first, but
        // prepareAppForSync calls this directly.
        return "CDS".equals(fingerprintURI);
    }

    private void informIfReady() {
        // Called from the license, product and fingerprint paths, so whichever of them finishes
        // last triggers the post.
        boolean shouldInform = shouldInformReadyForStart();
        Timber.tag(LOG_TAG).d("MufinService : shouldInformReadyForStart = " + shouldInform);
        if (shouldInform) {
            // Set before posting, so another caller reaching this point before the post runs does
            // not post a second time.
            mReadyInformed = true;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(()-> {
                // The handler is read when the task runs, so a clearRunway in between suppresses
                // success.
                Timber.tag(LOG_TAG).d("informIfReady :: mSetupCompletionHandler = " + mSetupCompletionHandler);
                if (mSetupCompletionHandler != null ) {
                    Timber.tag(LOG_TAG).d("informIfReady :: Should inform");

                    mSetupCompletionHandler.success();
                }
            });
        }
    }

    private void reportFailureToCompletionHandler(MufinError reason) {
        Timber.tag(LOG_TAG).d("MufinService Reporting failure " + reason);
        // Does nothing after clearRunway, since the handler is then null.
        if (mSetupCompletionHandler != null) {
            mSetupCompletionHandler.failure(reason);
        }
    }

    private boolean shouldInformReadyForStart() {
        // Example: sub-app set, license valid, product added, fingerprints loaded and not yet
        // informed gives true. After the post, mReadyInformed turns it false.
        return mCurrentSubApp != null && mLicencseIsRegistered && mProductAdded && mFingerprintsLoaded && !mReadyInformed;
    }


    private class LicenseEventHandler implements LicenseListener {
        @Override
        public void licenseStateChanged(ProductType solutionType, boolean isValid) {
            Timber.tag(LOG_TAG).d( "MufinService licenseStateChanged solutionType = " + solutionType + " : isValid = " + isValid);
            // An invalid state clears the flag but reports no failure to the setup handler.
            mLicencseIsRegistered = isValid;
            informIfReady();
        }
    }

    private class IdentificationEventHandler implements IdentificationListener {

        @Override
        public void identifiedResult(ProductType solutionType, ArrayList<SearchResult> resultList, long cacheTime) {
            // Results are used only between a successful startIdentification and the next
            // stopIdentification or clearRunway.
            if (!mAudioSyncIsRunning) return;

            Timber.tag(LOG_TAG).d("MufinService: identifiedResult : INSIDE 1");
            JSONArray nicelyParsedJSDataArray = null;
            if (!resultList.isEmpty()) {
                Timber.tag(LOG_TAG).d("MufinService: identifiedResult : INSIDE 2");
                try {
                    int queryDelay = mController.getQueryDelay();

                    nicelyParsedJSDataArray = new JSONArray();
                    for (SearchResult result : resultList) {
                        // Delay is the query duration plus the controller's query delay; for
                        // example, start 1000, stop 1250 and query delay 500 give 750.
                        int resultQueryDuration = (int) (result.getQueryStop() - result.getQueryStart());
                        int totalDelay = resultQueryDuration + queryDelay;
                        JSONObject obj = new JSONObject();
                        int mufinId = result.getResultId();

                        // CDS results use the numeric id as text. In-app ids are mapped through
                        // the fingerprint service, and org.json's put with a null value leaves the
                        // "id" key out.
                        if (solutionType == ProductType.AUDIOID_CDS) {
                            obj.put("id", Integer.toString(mufinId));
                        } else {
                            obj.put("id", getIdForMufinId(mufinId));
                        }
                        obj.put("confidence", result.getConfidence());
                        obj.put("timestamp", result.getRefStart());
                        obj.put("delay", totalDelay);
                        JSONObject additionalData = getDataForMufinId(mufinId);
                        if (additionalData != null) {
                            obj.put("data", additionalData);
                        }
                        nicelyParsedJSDataArray.put(obj);
                    }

                } catch (JSONException jsonE) {

                    Timber.tag(LOG_TAG).d( "Mufin : [ERROR] : identifiedResult : JSONException");
                }
            } else {
                Timber.tag(LOG_TAG).d("Mufin : NO AudioSynkMatch Found");
                nicelyParsedJSDataArray = new JSONArray();
            }

            // Empty arrays, including the one built when resultList is empty, are not forwarded,
            // and nothing is sent without a current sub-app.
            if (nicelyParsedJSDataArray.length() != 0 &&  mCurrentSubApp != null) {

                String dataString = nicelyParsedJSDataArray.toString();
                Timber.tag(LOG_TAG).d("MufinService : nicelyParsedJSDataArray = " + dataString);
                mCurrentSubApp.onAppEvent("audiosync:raw", dataString);
            }
        }

        @Override
        public void identificationDidFail(ProductType solutionType, String errMsg, Integer code) {
            Timber.tag(LOG_TAG).d( "Mufin ***[ ERROR ]*** identificationDidFail solutionType = "
                    + solutionType + " : errorCode = " + code + ": errorMessage = "+ errMsg );
        }

        @Override
        public void closedResult(ProductType productType, SearchResult searchResult) {

        }
    }

    private void reportError(final String type, final Exception e, final int mufinID) {
        // Sends the step name, id and exception through SentryHelper.
        SentryHelper.logEvent("Muffin error in " + type + " with fingerprintID " + mufinID, e);
    }

    public boolean getAudioSyncIsRunning() {
        // Reads the controller's recording state, which can differ from mAudioSyncIsRunning.
        return mController.isRecording();
    }

}
