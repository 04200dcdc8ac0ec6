/*
 * Keeps a local folder of fingerprint files in step with a remote JSON list and registers those
 * files with the shared identification controller. A run goes through downloadFingerPrintsJson,
 * then removeUnusedLocalFingerprints and downloadFingerprintFiles, then addContent. It reports its
 * outcome through sendFailure or sendSuccess on the caller's FingerprintResult.
 * mFingerPrintDownloadRunning refuses a second run while one is in flight, and only those two
 * senders and destroy clear it. fingerprintJsonParser stays null until a JSON response parses, so
 * the id and data lookups need a finished load first.
 */
package se.norsazo.duo.audiosync.mufin;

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
     * Shared parent folder in the app cache directory. mAppFolder below it holds this instance's
     * files, each named <id>.mfp.
     */
    private File mGlobalSaveLocation;
    private File mAppFolder;
    private BatchDownloadManager mDLM;
    /**
     * True from the start of a JSON download until a result is sent; both public entry points
     * check it.
     */
    private boolean mFingerPrintDownloadRunning;
    private String mCurFingerPrintUrl;
    /**
     * Replaced on every successful JSON parse; null before the first one.
     */
    private FingerprintJsonParser fingerprintJsonParser;
    /**
     * Controller ids currently registered by this service, which removeContent uses to unregister
     * them. Each run clears this list and then replaces it with a new object, so a reference taken
     * from getFingerprintsAddedToDB ends up empty after the next registration.
     */
    private ArrayList<Integer> mFingerprintsAddedToDB;

    public FingerprintService(String sFingerprintSaveFolderName, String sJSONUrl) {
        // Resolves to a folder named fingerprints in the app cache directory, created if it does
        // not exist yet.
        String path = DuoApp.getContext().getCacheDir().getAbsolutePath() + File.separator
                + "fingerprints";
        File tmpFile = new File(path);
        if(!tmpFile.exists()){
            tmpFile.mkdir();
        }
        mGlobalSaveLocation = tmpFile;

        FileHelper fileHelper = new FileHelper(DuoApp.getContext());

        // Make sure the global save location in the cache folder exists
        if (!mGlobalSaveLocation.exists()) {
            mGlobalSaveLocation.mkdir();
        }

        // Folder in global save location to store fingerprint files
        mAppFolder = fileHelper.mkDir(mGlobalSaveLocation, sFingerprintSaveFolderName);

        // A null URL is accepted here and turns into FP_NO_JSON_URL_DEFINED when a download is
        // requested.
        mCurFingerPrintUrl = sJSONUrl;
        mFingerprintsAddedToDB = new ArrayList<>();
        mFingerPrintDownloadRunning = false;

        mDLM = new BatchDownloadManager();
    }

    public FingerprintJsonParser getFingerprintJsonParser() {
        return fingerprintJsonParser;
    }

    public ArrayList<Integer> getFingerprintsAddedToDB() {
        return mFingerprintsAddedToDB;
    }

    // Fingerprint Listener interface
    interface FingerprintResult {
        void failure(FingerPrintError fingerPrintError);
        void success();
    }

    // ----------------------------------------------------------------------------------------------
    // Public functions
    // ----------------------------------------------------------------------------------------------

    public void downloadFingerPrints(final FingerprintResult completionHandler) {
        // Check if we're already running
        if (mFingerPrintDownloadRunning) {
            // Only this caller is told it was refused; the run already in flight keeps reporting
            // to its own handler.
            sendFailure(completionHandler, FingerPrintError.FP_DOWNLOAD_ALREADY_RUNNING);
            return;
        }

        // Check if we have a json url
        if (mCurFingerPrintUrl == null) {
            sendFailure(completionHandler, FingerPrintError.FP_NO_JSON_URL_DEFINED);
            return;
        }

        downloadFingerPrintsJson(completionHandler);
    }

    // Like downloadFingerPrints but recreates the download manager and cancels pending requests first
    public void refreshFingerprints(final FingerprintResult completionHandler) {
        // Check if we're already running
        if (mFingerPrintDownloadRunning) {
            sendFailure(completionHandler, FingerPrintError.FP_DOWNLOAD_ALREADY_RUNNING);
            return;
        }

        // Unlike downloadFingerPrints, this method makes no URL check itself.
        // downloadFingerPrintsJson makes it after setting the running flag.
        if (mDLM != null) {
            mDLM.destroy();
            mDLM = null;
        }

        mDLM = new BatchDownloadManager();
        MufinFingerPrintNetClient.cancel();
        downloadFingerPrintsJson(completionHandler);
    }

    // ----------------------------------------------------------------------------------------------
    // Download fingerprint json file
    // ----------------------------------------------------------------------------------------------

    private void downloadFingerPrintsJson(final FingerprintResult completionHandler) {
        // The flag is set before the online and URL checks so that their sendFailure calls have a
        // flag to clear. An offline device reports FP_UNKNOWN rather than a network-specific
        // error.
        mFingerPrintDownloadRunning = true;
        if (!SysHelper.isOnline(DuoApp.getContext())) {
            sendFailure(completionHandler, FingerPrintError.FP_UNKNOWN);
            return;
        }

        if (mCurFingerPrintUrl == null) {
            sendFailure(completionHandler, FingerPrintError.FP_NO_JSON_URL_DEFINED);
            return;
        }

        // The handler runs asynchronously. The flag stays set until one of its paths reaches
        // sendFailure or, through addContent, sendSuccess.
        MufinFingerPrintNetClient.get(DuoApp.getContext(), mCurFingerPrintUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Timber.tag(LOG_TAG).d("FINGERPRINTS Success response");
                if (responseBody == null) {
                    sendFailure(completionHandler, FingerPrintError.FP_UNKNOWN);
                    return;
                }

                // The body is decoded with the platform default charset.
                String s = new String(responseBody);
                Timber.tag(LOG_TAG).d("RESPONSE s = " + s);

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(s);
                    // The parser is swapped in before cleanup and downloads so that both work on
                    // the new list. If parsing throws, the previous parser stays in place.
                    fingerprintJsonParser = new FingerprintJsonParser(jsonObject);

                    // Stale files are deleted first, so an id dropped from the list is gone from
                    // disk before any download or registration happens.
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

    // ----------------------------------------------------------------------------------------------
    // Download fingerprint files
    // ----------------------------------------------------------------------------------------------

    private void downloadFingerprintFiles(final FingerprintResult completionHandler) {
        // Only entries with no local <id>.mfp file are fetched, so a file already on disk is
        // reused even if its url changed. For example, a list of a and b with a.mfp present
        // downloads only b.
        ArrayList<FileInfo> filesToDownload = getFilesToDownload();
        if (filesToDownload.size() > 0) {
            Timber.tag(LOG_TAG).d("New fingerprints available : initializing download");
            if (mDLM != null) {
                Timber.tag(LOG_TAG).d("Mufin : **** beginDownload *****");
                mDLM.startDownload(DuoApp.getContext(), filesToDownload, new IDownloadListener() {
                    @Override
                    public void onFileComplete(File f, String id) {
                        FileHelper fileHelper = new FileHelper(DuoApp.getContext());
                        // The temporary download is copied into mAppFolder as <id>.mfp, the same
                        // path addContent later passes to the controller, and is then deleted.
                        fileHelper.copyFileToDir(f, getLocalFilename(id), mAppFolder);
                        fileHelper.destroy();
                        f.delete();
                        Timber.tag(LOG_TAG).d("Mufin : DLM onFileComplete : id = " + id);
                    }

                    @Override
                    public void onFileError(String id, String errorMsg) {
                        // Per-file errors are only logged; the batch callbacks decide between
                        // addContent and failure.
                        Timber.tag(LOG_TAG).d("Mufin : DLM onFileError : id = " + id);
                    }

                    @Override
                    public void onBatchComplete(int downloadedFiles) {
                        Timber.tag(LOG_TAG).d("*******************************************************");
                        Timber.tag(LOG_TAG).d("*********** MUFIN ON BATCH COMPLETE ****************");
                        Timber.tag(LOG_TAG).d("DLM onBatchComplete : totalDownloadedFiles = " + downloadedFiles);
                        addContent(completionHandler);
                    }

                    @Override
                    public void onBatchCompletedWithErrors(int errorRatio) {
                        Timber.tag(LOG_TAG).d("Mufin : DLM onBatchCompletedWithErrors : errorRatio = " + errorRatio);
                        // Any batch error ends the run before addContent, so ids registered by an
                        // earlier run stay registered.
                        sendFailure(completionHandler, FingerPrintError.FP_FILES_LOAD_ERROR);
                    }
                });

            }
        } else {
            // With nothing new to fetch, the run still goes through addContent, which re-registers
            // every listed file.
            addContent(completionHandler);
        }
    }

    private ArrayList<FileInfo> getFilesToDownload() {
        // The list is re-parsed from the JSON on each call; the parser keeps no cached result.
        List<FileInfo> fingerPrintsJsonList = fingerprintJsonParser.getFingerprintsFromJson();

        FileHelper fileHelper = new FileHelper(DuoApp.getContext());

        ArrayList<FileInfo> filesToDownload = new ArrayList<>();
        for (FileInfo fingerPrint : fingerPrintsJsonList) {
            String localFilePath = getAbsoluteFilePath(fingerPrint.getId());
            if (!fileHelper.checkIfFileExists(localFilePath)) {
                filesToDownload.add(fingerPrint);
            }
        }

        fileHelper.destroy();

        return filesToDownload;
    }

    private String getAbsoluteFilePath(String fingerPrintId) {
        // For example, id abc becomes <mAppFolder>/abc.mfp.
        return mAppFolder.getAbsolutePath() + File.separator + getLocalFilename(fingerPrintId);
    }

    private String getLocalFilename(String fingerPrintId) {
        return fingerPrintId + FINGERPRINT_FILE_EXTENSION;
    }

    private void removeUnusedLocalFingerprints() {
        // Keeps only .mfp files whose name equals <id>.mfp for a listed id; files with other
        // extensions are left alone. For example, a disk holding a.mfp and b.mfp with a list of b
        // and c deletes only a.mfp. An empty list, as when fingerprints.v1 is missing, deletes
        // every .mfp file.
        List<FileInfo> fingerPrintsJsonList = fingerprintJsonParser.getFingerprintsFromJson();

        File[] fingerPrintsOnDisk = mAppFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(FINGERPRINT_FILE_EXTENSION);
            }
        });
        // listFiles returns null when the folder is not a readable directory, and nothing is
        // deleted then.
        if (fingerPrintsOnDisk == null) {
            return;
        }
        for (File f : fingerPrintsOnDisk) {
            boolean delete = true;
            String filename = f.getName();
            for (FileInfo fingerPoint: fingerPrintsJsonList) {
                if (filename.equals(getLocalFilename(fingerPoint.getId()))) {
                    delete = false;
                    break;
                }
            }

            if (delete) {
                // No longer listed in the fingerprint json, remove the local file
                f.delete();
            }

        }
    }

    // ----------------------------------------------------------------------------------------------
    // Add fingerprints files
    // ----------------------------------------------------------------------------------------------

    private void addContent(final FingerprintResult completionHandler) {
        // Ids from an earlier run are removed from the controller before the list is replaced.
        removeContent();
        // A new list object, so getFingerprintsAddedToDB references taken before this point no
        // longer follow later additions.
        mFingerprintsAddedToDB = new ArrayList<>();
        boolean error = false;

        Timber.tag(LOG_TAG).d(" ");
        Timber.tag(LOG_TAG).d(" ");
        Timber.tag(LOG_TAG).d(" ======================= addContent ============================= ");

        IdentificationController identificationController = IdentificationManager.sharedController();
        Timber.tag(LOG_TAG).d("Mufin : ADD : length = " + identificationController.getRefDbCount());

        List<FileInfo> fingerPrintsList = fingerprintJsonParser.getFingerprintsFromJson();
        for (FileInfo fingerprint : fingerPrintsList) {
            // The id is the entry's 1-based position in the JSON array, so the controller id of a
            // file changes whenever the JSON entries are reordered.
            Integer mufinId = fingerprintJsonParser.getMufinIdForFingerprint(fingerprint);
            if (mufinId != null) {
                try {
                    // Add every fingerprint file to the identification controller
                    identificationController.addFingerprintToRefDb(
                        getAbsoluteFilePath(fingerprint.getId()), mufinId
                    );
                    // Only ids the controller accepted are recorded, so removeContent later
                    // unregisters just those.
                    mFingerprintsAddedToDB.add(mufinId);
                    Timber.tag(LOG_TAG).d("Mufin : adding " + getLocalFilename(fingerprint.getId()) + " to FP DB");
                } catch (AudioidException e) {
                    // One failure marks the run failed, but the loop goes on, so the remaining
                    // files are still registered and recorded.
                    error = true;
                    Timber.tag(LOG_TAG).d("*********** ERROR --> FPService : addContent : AudioidException ****************");
                    Timber.tag(LOG_TAG).d("*********** ERROR --> AudioidException = " + e.getMessage() + " ****************");
                    Timber.tag(LOG_TAG).d("*********** ERROR --> AudioidException = " + e.getCause() + " ****************");
                }
            } else {
                error = true;
                Timber.tag(LOG_TAG).d("*********** ERROR --> FPService : addContent -> Failed to get id for fingerprint file" + getLocalFilename(fingerprint.getId()));
            }
        }

        // An error takes priority over an empty list; success needs at least one listed entry and
        // no failures.
        if (error) {
            Timber.tag(LOG_TAG).d("*********** ERROR --> EXCEPTION --> BUG --> FPService : addContent ****************");
            sendFailure(completionHandler, FingerPrintError.FP_ADD_FILES_TO_MUFIN_ERROR);
        } else if (fingerPrintsList.isEmpty()) {
            Timber.tag(LOG_TAG).d("*********** ERROR --> EXCEPTION --> BUG --> FPService : noContentToAdd ****************");
            sendFailure(completionHandler, FingerPrintError.FP_ADD_FILES_TO_MUFIN_NO_FILES_ERROR);
        } else {
            sendSuccess(completionHandler);
        }
    }

    private void removeContent() {
        if (mFingerprintsAddedToDB != null) {
            if (mFingerprintsAddedToDB.size() > 0) {
                IdentificationController identificationController = IdentificationManager.sharedController();
                // A failed removal is reported and skipped, and the id still leaves the list
                // through the clear below.
                for (int fingerPrintId : mFingerprintsAddedToDB) {
                    if (identificationController != null) {
                        try {
                            identificationController.removeFingerprintFromRefDb(fingerPrintId);
                        } catch (AudioidException e) {
                            reportError("unload", e, fingerPrintId);
                            Timber.tag(LOG_TAG).d("Mufin:[ERROR] : clearRunway : could't remove fpr with id : " + fingerPrintId);
                        }
                    }
                }
            }
            mFingerprintsAddedToDB.clear();
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Support functions
    // ----------------------------------------------------------------------------------------------

    public JSONObject getDataForMufinId(int mufinId) {
        // Needs a finished JSON load, because fingerprintJsonParser is null before one.
        return fingerprintJsonParser.getDataForMufinId(mufinId);
    }

    public String getIdForMufinId(int mufinId) {
        return fingerprintJsonParser.getIdForMufinId(mufinId);
    }

    // ----------------------------------------------------------------------------------------------
    // Private functions
    // ----------------------------------------------------------------------------------------------

    private void sendFailure(FingerprintResult completionHandler, FingerPrintError state) {
        // The flag is cleared before the callback runs, so the handler may start another run from
        // inside it.
        mFingerPrintDownloadRunning = false;
        if (completionHandler != null) {
            completionHandler.failure(state);
        }
    }

    private void sendSuccess(FingerprintResult completionHandler) {
        mFingerPrintDownloadRunning = false;
        if (completionHandler != null) {
            completionHandler.success();
        }
    }

    public static void reportError(String type, Exception e, int fingerprintID) {
        // The message names the operation type and the fingerprint id alongside the exception.
        SentryHelper.logEvent("Muffin error in " + type + " with fingerprintID " + fingerprintID, e);
    }

    // ----------------------------------------------------------------------------------------------
    // Destroy service
    // ----------------------------------------------------------------------------------------------

    public void destroy() {
        // Order of teardown: the download manager is destroyed, registered ids are removed from
        // the controller, and then outstanding JSON requests are cancelled. The folder fields are
        // nulled, which leaves this instance without a save location.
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

    // ----------------------------------------------------------------------------------------------
    // Enums
    // ----------------------------------------------------------------------------------------------

    enum FingerPrintError {
        FP_UNKNOWN ("An unknown error occurred while attempting to load fingerprints"),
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

        /**
         * Returns the human-readable message rather than the constant name.
         */
        public String toString() {
            return this.name;
        }
    }
}
