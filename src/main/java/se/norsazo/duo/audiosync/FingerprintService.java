/*
 * Keeps a per-id cache folder of fingerprint files in step with a remote JSON list and registers
 * those files with the shared identification controller. A run starts from downloadFingerPrints or
 * refreshFingerprints and fetches the JSON asynchronously. It then builds a FingerprintJsonParser
 * and deletes local .mfp files that are no longer listed. Next it downloads the listed files that
 * are missing through BatchDownloadManager. Finally addContent unregisters the ids from the
 * previous run and adds every listed file under its 1-based position id.
 * mFingerPrintDownloadRunning rejects overlapping runs and is cleared by sendFailure and
 * sendSuccess. The parser left by the last parsed response answers getIdForMufinId and
 * getDataForMufinId.
 */
package se.norsazo.duo.audiosync;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mufin.audioid.framework.AudioidException;
import com.mufin.audioid.framework.IdentificationController;
import com.mufin.audioid.framework.IdentificationManager;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.helpers.SentryHelper;
import se.norsazo.duo.helpers.SysHelper;
import se.norsazo.duo.helpers.file.FileHelper;
import se.norsazo.duo.http.MufinFingerPrintNetClient;
import se.norsazo.duo.http.download.BatchDownloadManager;
import se.norsazo.duo.http.download.FileInfo;
import se.norsazo.duo.http.download.IDownloadListener;

import timber.log.Timber;

public class FingerprintService {
    private static final String LOG_TAG = FingerprintService.class.getSimpleName();
    public static final String FINGERPRINT_FILE_EXTENSION = ".mfp";

    /**
     * Replaced by refreshFingerprints and destroyed by destroy, which drops any downloads it still
     * has queued.
     */
    private BatchDownloadManager mDLM;
    /**
     * The folder cacheDir/fingerprints/<id>, which holds one <fingerprint id>.mfp file per
     * downloaded entry.
     */
    private File mAppFolder;
    private File mGlobalSaveLocation;
    private String mCurFingerPrintUrl;
    /**
     * Ids registered by the last addContent, kept so that removeContent can unregister exactly
     * those ids before the next registration.
     */
    private ArrayList<Integer> mFingerprintsAddedToDB;
    /**
     * Null until the first JSON response parses, and replaced on each run that parses one.
     */
    private FingerprintJsonParser fingerprintJsonParser;
    /**
     * Set when a JSON fetch begins and cleared only through sendFailure or sendSuccess.
     */
    private boolean mFingerPrintDownloadRunning;


    /**
     * Error kinds passed to FingerprintResult.failure, where toString gives the readable message.
     * FP_UNKNOWN is also used when the device is offline or the response body is null.
     */
    enum FingerPrintError {
        FP_UNKNOWN("An unknown error occurred while attempting to load fingerprints"), // 0
        FP_JSON_PARSE_ERROR("An error occurred while attempting to parse fingerprint JSON"),
        FP_JSON_LOAD_ERROR("Error loading the fingerprint JSON"),
        FP_FILES_LOAD_ERROR("Error loading one or more fingerprint files"),
        FP_NO_JSON_URL_DEFINED("No fingerprint JSON url defined"),
        FP_DOWNLOAD_ALREADY_RUNNING("Download already running, try again later"),
        FP_ADD_FILES_TO_MUFIN_ERROR("Error adding FP files to Mufin"),
        FP_ADD_FILES_TO_MUFIN_NO_FILES_ERROR("No FP files to add to Mufin");

        private final String name;

        FingerPrintError(String s) {
            name = s;
        }

        public String toString() {
            return name;
        }

    }

    /**
     * Receives the outcome of a run. sendSuccess and sendFailure skip the handler when it is null.
     */
    interface FingerprintResult {
        void success();

        void failure(FingerPrintError error);
    }

    /**
     * Builds cacheDir/fingerprints and then a subfolder named by id through FileHelper.mkDir. The
     * url may be null, in which case a later downloadFingerPrints reports FP_NO_JSON_URL_DEFINED.
     */
    public FingerprintService(String id, String url) {
        File parentSaveLocation = new File(DuoApp.getContext().getCacheDir().getAbsolutePath() + File.separator + "fingerprints");
        if (!parentSaveLocation.exists()) {
            parentSaveLocation.mkdir();
        }
        mGlobalSaveLocation = parentSaveLocation;
        FileHelper fileHelper = new FileHelper(DuoApp.getContext());
        if(!mGlobalSaveLocation.exists()) {
            mGlobalSaveLocation.mkdir();
        }
        mAppFolder = fileHelper.mkDir(mGlobalSaveLocation, id);
        mCurFingerPrintUrl = url;
        mFingerprintsAddedToDB = new ArrayList<>();
        mFingerPrintDownloadRunning = false;
        mDLM = new BatchDownloadManager();
    }

    /**
     * Keeps the current download manager, unlike refreshFingerprints.
     */
    public void downloadFingerPrints(FingerprintResult completionHandler) {
        if (mFingerPrintDownloadRunning) {
            sendFailure(completionHandler, FingerPrintError.FP_DOWNLOAD_ALREADY_RUNNING);
            return;
        }
        if (mCurFingerPrintUrl == null) {
            sendFailure(completionHandler, FingerPrintError.FP_NO_JSON_URL_DEFINED);
            return;
        }
        downloadFingerPrintsJson(completionHandler);
    }

    /**
     * Drops any queued file downloads by replacing the download manager and cancels a pending JSON
     * request before fetching again. The null-url check happens inside downloadFingerPrintsJson.
     */
    public void refreshFingerprints(FingerprintResult completionHandler) {
        if(mFingerPrintDownloadRunning) {
            sendFailure(completionHandler,FingerPrintError.FP_DOWNLOAD_ALREADY_RUNNING);
            return;
        }
        if (mDLM != null) {
            mDLM.destroy();
            mDLM = null;
        }
        mDLM = new BatchDownloadManager();
        MufinFingerPrintNetClient.cancel();
        downloadFingerPrintsJson(completionHandler);
    }

    private void downloadFingerPrintsJson(final FingerprintResult completionHandler) {
        // The flag is set before the online and url checks so that their failure paths, which go
        // through sendFailure, clear it again.
        mFingerPrintDownloadRunning = true;
        if (!SysHelper.isOnline(DuoApp.getContext())) {
            sendFailure(completionHandler, FingerPrintError.FP_UNKNOWN);
            return;
        }
        if (mCurFingerPrintUrl == null) {
            sendFailure(completionHandler, FingerPrintError.FP_NO_JSON_URL_DEFINED);
            return;
        }
        // The request is asynchronous, so the rest of the run continues in these callbacks.
        MufinFingerPrintNetClient.get(DuoApp.getContext(), mCurFingerPrintUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Timber.tag(LOG_TAG).d("FINGERPRINTS Success response");
                if (responseBody == null) {
                    sendFailure(completionHandler, FingerPrintError.FP_UNKNOWN);
                    return;
                }
                // Decodes the body with the platform default charset.
                String str = new String(responseBody);
                Timber.tag(LOG_TAG).d("RESPONSE s = " + str);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    // The parser is replaced first so that the deletion of stale files and the
                    // missing-file check both use the new list. Stale files are deleted before the
                    // download step.
                    fingerprintJsonParser = new FingerprintJsonParser(jsonObject);
                    removeUnusedLocalFingerprints();
                    downloadFingerprintFiles(completionHandler);
                } catch (JSONException e) {
                    Timber.tag(LOG_TAG).d("**** JSONException *****");
                    sendFailure(completionHandler, FingerPrintError.FP_JSON_PARSE_ERROR);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Timber.tag(LOG_TAG).d("fingerprint.json Fail : " + error.toString());
                sendFailure(completionHandler, FingerPrintError.FP_JSON_LOAD_ERROR);
            }
        });
    }

    /**
     * Only files absent from mAppFolder are fetched. When none are missing, the run goes straight
     * to registration.
     */
    private void downloadFingerprintFiles(final FingerprintResult completionHandler) {
        ArrayList<FileInfo> pendingDownloads = getFilesToDownload();
        if (pendingDownloads.size() > 0) {
            Timber.tag(LOG_TAG).d("New fingerprints available : initializing download");
            if (mDLM !=null) {
                Timber.tag(LOG_TAG).d("Mufin : **** beginDownload *****");
                mDLM.startDownload(DuoApp.getContext(), pendingDownloads, new IDownloadListener() {

                    @Override
                    public void onFileComplete(File file, String id) {
                        FileHelper fileHelper = new FileHelper(DuoApp.getContext());
                        // Each finished file is copied into mAppFolder as <id>.mfp and the
                        // temporary file is deleted, so getFilesToDownload will see it as present
                        // on the next run.
                        fileHelper.copyFileToDir(file, getLocalFilename(id), mAppFolder);
                        fileHelper.destroy();
                        file.delete();
                        Timber.tag(LOG_TAG).d("Mufin : DLM onFileComplete : id = " + id);
                    }

                    @Override
                    public void onFileError(String id, String error) {
                        Timber.tag(LOG_TAG).d("Mufin : DLM onFileError : id = " + id);
                    }

                    @Override
                    public void onBatchComplete(int totalDownloadedFiles) {
                        Timber.tag(LOG_TAG).d("*******************************************************");
                        Timber.tag(LOG_TAG).d("*********** MUFIN ON BATCH COMPLETE ****************");
                        Timber.tag(LOG_TAG).d("DLM onBatchComplete : totalDownloadedFiles = " + totalDownloadedFiles);
                        addContent(completionHandler);
                    }

                    @Override
                    public void onBatchCompletedWithErrors(int errorRatio) {
                        Timber.tag(LOG_TAG).d("Mufin : DLM onBatchCompletedWithErrors : errorRatio = " + errorRatio);
                        // addContent is skipped here, so the fingerprints registered by the
                        // previous run stay in the controller.
                        sendFailure(completionHandler, FingerPrintError.FP_FILES_LOAD_ERROR);
                    }
                });
            }
        } else {
            addContent(completionHandler);
        }
    }

    /**
     * Checks each listed id against <mAppFolder>/<id>.mfp, so id "abc" looks for abc.mfp. A file
     * already on disk is not downloaded again, even if its url in the JSON changed.
     */
    private ArrayList<FileInfo> getFilesToDownload() {
        List<FileInfo> fingerprintFiles = fingerprintJsonParser.getFingerprintsFromJson();
        FileHelper fileHelper = new FileHelper(DuoApp.getContext());
        ArrayList<FileInfo> missingFiles = new ArrayList<FileInfo>();
        for (FileInfo fileInfo : fingerprintFiles) {
            if (!fileHelper.checkIfFileExists(getAbsoluteFilePath(fileInfo.getId()))) {
                missingFiles.add(fileInfo);
            }
        }
        fileHelper.destroy();
        return missingFiles;
    }

    private String getAbsoluteFilePath(String filename) {
        return mAppFolder.getAbsolutePath() + File.separator + getLocalFilename(filename);
    }

    private String getLocalFilename(String filename) {
        return filename + FINGERPRINT_FILE_EXTENSION;
    }

    /**
     * Deletes only the .mfp files whose name matches no listed id and leaves files with other
     * extensions alone. listFiles returns null when the folder is missing or unreadable, and then
     * nothing is deleted.
     */
    private void removeUnusedLocalFingerprints() {
        List<FileInfo> downloadedFingerprints = fingerprintJsonParser.getFingerprintsFromJson();
        File[] fingerPrintsOnDisk = mAppFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(FINGERPRINT_FILE_EXTENSION);
            }
        });
        if (fingerPrintsOnDisk == null) {
            return;
        }
        for (File file : fingerPrintsOnDisk) {
            boolean remove = true;
            String filename = file.getName();
            for (FileInfo fp : downloadedFingerprints) {
                String localName = getLocalFilename(fp.getId());
                if (filename.equals(localName)) {
                    remove = false;
                    break;
                }
            }
            if (remove) {
                file.delete();
            }
        }
    }

    /**
     * Starts a fresh list of added ids, so only ids registered in this run are known to
     * removeContent. Any ids from an earlier run are removed from the DB first.
     */
    private void addContent(FingerprintResult completionHandler) {
        removeContent();
        boolean success = true;
        Timber.tag(LOG_TAG).d(" ");
        Timber.tag(LOG_TAG).d(" ");
        Timber.tag(LOG_TAG).d(" ======================= addContent ============================= ");
        IdentificationController refController = IdentificationManager.sharedController();

        Timber.tag(LOG_TAG).d("Mufin : ADD : length = " + refController.getRefDbCount());

        // mufinId is the entry's position in the JSON array, which getMufinIdForFingerprint finds
        // by scanning the array again.
        List<FileInfo> fingerprints = fingerprintJsonParser.getFingerprintsFromJson();
        for (FileInfo fingerprint : fingerprints) {
            Integer mufinId = fingerprintJsonParser.getMufinIdForFingerprint(fingerprint);
            if (mufinId != null) {
                try {
                    refController.addFingerprintToRefDb(getAbsoluteFilePath(fingerprint.getId()), mufinId);
                    // Only ids whose add call returned are recorded, so removeContent never tries
                    // to remove an id that failed to register.
                    mFingerprintsAddedToDB.add(mufinId);
                    Timber.tag(LOG_TAG).d("Mufin : adding " + getLocalFilename(fingerprint.getId()) + " to FP DB");
                } catch (AudioidException e) {
                    success = false;
                    Timber.tag(LOG_TAG).d("*********** ERROR --> FPService : addContent : AudioidException ****************");
                    Timber.tag(LOG_TAG).d("*********** ERROR --> AudioidException = " + e.getMessage() + " ****************");
                    Timber.tag(LOG_TAG).d("*********** ERROR --> AudioidException = " + e.getCause() + " ****************");
                }
            } else {
                // A fingerprint whose id is not found in the array fails the run, but the loop
                // still registers the rest.
                success = false;
                Timber.tag(LOG_TAG).d("*********** ERROR --> FPService : addContent -> Failed to get id for fingerprint file" + getLocalFilename(fingerprint.getId()));
            }
        }

        // One failed add fails the whole run, although the ids that were added stay registered
        // until the next removeContent. An empty list gives FP_ADD_FILES_TO_MUFIN_NO_FILES_ERROR,
        // so success needs a non-empty list with every entry added.
        if (!success) {
            Timber.tag(LOG_TAG).d("*********** ERROR --> EXCEPTION --> BUG --> FPService : addContent ****************");
            sendFailure(completionHandler, FingerPrintError.FP_ADD_FILES_TO_MUFIN_ERROR);
        } else if (fingerprints.isEmpty()) {
            Timber.tag(LOG_TAG).d("*********** ERROR --> EXCEPTION --> BUG --> FPService : noContentToAdd ****************");
            sendFailure(completionHandler, FingerPrintError.FP_ADD_FILES_TO_MUFIN_NO_FILES_ERROR);
        } else {
            sendSuccess(completionHandler);
        }
    }

    /**
     * A failed removal is reported and logged without stopping the loop. The list is then cleared
     * in every case, so an id that could not be removed is forgotten.
     */
    private void removeContent() {
        if (mFingerprintsAddedToDB != null) {
            if (mFingerprintsAddedToDB.size() > 0) {
                int itemToRemove;
                IdentificationController refController = IdentificationManager.sharedController();
                for (int i = 0; i < mFingerprintsAddedToDB.size(); i++) {
                    itemToRemove = mFingerprintsAddedToDB.get(i);
                    if (refController != null) {
                        try {
                            refController.removeFingerprintFromRefDb(itemToRemove);
                        } catch (AudioidException e) {
                            reportError("unload", e, itemToRemove);
                            Timber.tag(LOG_TAG).d("Mufin:[ERROR] : clearRunway : could't remove fpr with id : " + itemToRemove);
                        }
                    }
                }
            }
            mFingerprintsAddedToDB.clear();
        }
    }

    /**
     * Needs a run to have parsed JSON first, because before that fingerprintJsonParser is null.
     */
    public JSONObject getDataForMufinId(int muficID) {
        return fingerprintJsonParser.getDataForMufinId(muficID);
    }

    public String getIdForMufinId(int muficID) {
        return fingerprintJsonParser.getIdForMufinId(muficID);
    }

    /**
     * The running flag is cleared before the callback, so the handler may start a new run from
     * inside it.
     */
    private void sendFailure(FingerprintResult completionHandler, FingerPrintError error) {
        mFingerPrintDownloadRunning = false;
        if (completionHandler != null) {
            completionHandler.failure(error);
        }
    }

    private void sendSuccess(FingerprintResult completionHandler) {
        mFingerPrintDownloadRunning = false;
        if (completionHandler != null) {
            completionHandler.success();
        }
    }

    /**
     * Sends a message naming the function and id, together with the exception, to
     * SentryHelper.logEvent.
     */
    public static void reportError(String function, Exception e, int fingerprintID) {
        String s = "Muffin error in " + function + " with fingerprintID " + fingerprintID;
        SentryHelper.logEvent(s, e);
    }

    /**
     * Stops pending downloads and the JSON request and unregisters every id this service added to
     * the controller.
     */
    public void destroy() {
        mFingerPrintDownloadRunning = false;
        mAppFolder = null;
        mGlobalSaveLocation = null;
        if (mDLM != null) {
            mDLM.destroy();
            mDLM = null;
        }
        removeContent();
        MufinFingerPrintNetClient.cancel();
    }

}
