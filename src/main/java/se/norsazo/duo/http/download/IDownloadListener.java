/*
 * Per-file success receives the file and its id, per-file failure the id and an error message; the
 * batch ends with either the file count or a failure percentage.
 */
package se.norsazo.duo.http.download;

import java.io.File;

/**
 * Hears how a batch download goes, on the main thread: once per file, then once for the batch.
 */
public interface IDownloadListener {
    /** The file is a temporary copy; the listener moves or deletes it. */
    void onFileComplete(File file, String id);

    void onFileError(String id, String error);

    void onBatchComplete(int totalDownloadedFiles);

    /** errorRatio: the percentage of the batch's files that failed. */
    void onBatchCompletedWithErrors(int errorRatio);
}
