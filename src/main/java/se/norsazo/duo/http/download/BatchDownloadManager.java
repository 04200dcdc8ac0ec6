/*
 * Runs each batch as one task on a single background thread, downloading files in list order and
 * posting results to the main thread. A generation counter ties each task and each posted callback
 * to the startDownload call that made it, so an older batch stops and its results are dropped once
 * a newer one starts. The cancelled flag stops both the loop and callbacks still pending.
 * cancelDownload can be followed by a new start; destroy cannot.
 */
package se.norsazo.duo.http.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a batch of files over HTTP, one after the other on a background thread, each into a
 * temporary file in the app's cache; the listener hears of each file and of the batch on the main
 * thread. A cancelled batch reports nothing more.
 */
public class BatchDownloadManager {
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * A single thread means a new batch waits until the previous task returns, which happens at
     * its next generation check.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled;
    private volatile int mGeneration;
    private Future<?> mBatch;

    public void startDownload(Context context, ArrayList<FileInfo> files, IDownloadListener listener) {
        mCancelled = false;
        // Incrementing first makes this batch the newest, so the previous task stops before its
        // next file and its pending callbacks are skipped.
        int generation = ++mGeneration;
        File cacheDir = context.getCacheDir();
        // The list is copied so that later changes by the caller do not affect the running batch
        // or its size.
        ArrayList<FileInfo> batch = new ArrayList<>(files);
        mBatch = mExecutor.submit(() -> {
            int failed = 0;
            for (FileInfo file : batch) {
                // Checked before every file, so a cancel or a newer batch takes effect between
                // files.
                if (mCancelled || generation != mGeneration) {
                    return;
                }
                try {
                    File temp = download(file.url, cacheDir);
                    post(generation, () -> listener.onFileComplete(temp, file.id));
                } catch (IOException | IllegalArgumentException e) {
                    failed++;
                    // String.valueOf turns a null message into "null", so the listener never
                    // receives a null error.
                    String error = String.valueOf(e.getMessage());
                    post(generation, () -> listener.onFileError(file.id, error));
                }
            }
            // An empty list has no failures and reports onBatchComplete(0), so the division below
            // never sees zero.
            if (failed == 0) {
                post(generation, () -> listener.onBatchComplete(batch.size()));
            } else {
                // Integer percentage rounded down, so 1 failure in 3 files gives 33.
                int errorRatio = failed * 100 / batch.size();
                post(generation, () -> listener.onBatchCompletedWithErrors(errorRatio));
            }
        });
    }

    public void cancelDownload() {
        mCancelled = true;
        if (mBatch != null) {
            // cancel(true) also interrupts the worker thread if the task is already running.
            mBatch.cancel(true);
        }
    }

    public void destroy() {
        cancelDownload();
        // shutdownNow stops the executor for good, so startDownload cannot be used on this
        // instance afterwards.
        mExecutor.shutdownNow();
    }

    private static File download(String url, File dir) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = sClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                // A non-2xx response becomes an IOException, so it counts as a failed file.
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // createTempFile picks a unique name in the cache directory, so files of one batch
            // never overwrite each other.
            File temp = File.createTempFile("download", ".tmp", dir);
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return temp;
        }
    }

    private void post(int generation, Runnable callback) {
        post(() -> {
            // Compared again on the main thread when the callback runs, because a newer batch may
            // have started after it was posted.
            if (generation == mGeneration) {
                callback.run();
            }
        });
    }

    private void post(Runnable callback) {
        mMainHandler.post(() -> {
            if (!mCancelled) {
                callback.run();
            }
        });
    }
}
