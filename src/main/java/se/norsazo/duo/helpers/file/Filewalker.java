/*
 * Recursively logs the tree under a root directory through Timber, printing each directory path
 * and each file path with its size in whole kilobytes, and leaving out the log line for entries
 * whose absolute path contains a given substring.
 */
package se.norsazo.duo.helpers.file;

import java.io.File;

import timber.log.Timber;

public class Filewalker {

    private static final String LOG_TAG = Filewalker.class.getSimpleName() ;
    private static final String LOG_TAG_AUDIO_SYNC = Filewalker.class.getSimpleName() + " | AUDIO SYNC";

    public void walk(File root, String ignoreFilesContaining) {
        boolean printFileName;
        // A null listing, for an unreadable or missing directory, is skipped.
        File[] list = root.listFiles();
        if (list == null)
            return;
        for (File f : list) {
            if (ignoreFilesContaining != null) {
                if ((f.getAbsolutePath()).contains(ignoreFilesContaining))
                    {
                        printFileName = false; // exclude
                    }
                else
                    {
                        printFileName = true; // don't exclude
                    }
            }
            else {
                printFileName = true; // don't exclude
            }

            if (f.isDirectory()) {
                if (printFileName)
                     Timber.tag(LOG_TAG_AUDIO_SYNC).d("Directory: %s", f.getAbsoluteFile());
                // Excluded directories are still descended into, but their children's paths start
                // with the directory's path and so are excluded too.
                walk(f, ignoreFilesContaining);

            }
            else {
                if(printFileName) {
                    // size in KB
                    int size = Integer.parseInt( String.valueOf(f.length()/1024));
                    Timber.tag(LOG_TAG_AUDIO_SYNC).d(" --- File: " + f.getAbsoluteFile() + " : size = " + size);

                }
            }
        }
    }
}
