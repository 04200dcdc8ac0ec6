/*
 * Utility operations on app-private storage, rooted in the Context passed at construction: logging
 * the file tree under the internal files or cache directory through Filewalker, deleting files or
 * folders by name substring, creating folders, and copying or writing bytes, assets and JPEG
 * bitmaps to files. Methods that use mContext throw NullPointerException once destroy() has run,
 * so destroy must be the last call. I/O failures in the write and copy methods are logged through
 * Timber rather than thrown; callers see them only through a null return or the file's contents.
 */
package se.norsazo.duo.helpers.file;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import timber.log.Timber;

public class FileHelper {

    private Context mContext;

    public FileHelper(Context context) {
        mContext = context;
    }

    private static final String LOG_TAG = FileHelper.class.getSimpleName();

    /**
     * Releases the Context reference; any later call that needs the files or cache directory will
     * throw NullPointerException.
     */
    public void destroy() {
        mContext = null;
    }

    public void printContentOfLocalFiles(String pathInsideInternalStorage, String ignoreFilesContaining ) {
        File filedir;

        filedir = mContext.getFilesDir();

        // A null or empty path walks the files directory itself; otherwise a path such as "audio"
        // becomes the "audio" folder under the files directory.
        if (pathInsideInternalStorage != null && !pathInsideInternalStorage.equals("")) {
            String newPath = filedir.getAbsolutePath() + File.separator + pathInsideInternalStorage;
            filedir = new File(newPath);
        }

        Filewalker fw = new Filewalker();
        fw.walk(filedir, ignoreFilesContaining);
    }

    public void printContentOfCache(String pathInsideCache, String ignoreFilesContaining ) {
        File filedir;

        filedir = mContext.getCacheDir();

        // Same rule as printContentOfLocalFiles, but rooted at the cache directory.
        if (pathInsideCache != null && !pathInsideCache.equals("")) {
            String newPath = filedir.getAbsolutePath() + File.separator + pathInsideCache;
            filedir = new File(newPath);
        }

        Filewalker fw = new Filewalker();
        fw.walk(filedir, ignoreFilesContaining);
    }

    public void deleteFilesInCacheMatchingPattern(String exclude) {
        File filedir;
        filedir = mContext.getCacheDir();
        File[] cache = filedir.listFiles();
        for (File f : cache) {
            // Only plain files directly in the cache directory whose names contain the argument
            // are deleted; subdirectories are skipped and not descended into. The argument must be
            // non-null, since contains(null) throws.
            if (f.isFile() && f.getName().contains(exclude)) {
                Timber.tag(LOG_TAG).d("DELETING CACHE File: " + f.getName() + " matching pattern : " + exclude);
                f.delete();
            }
        }
    }

    // ---------------- deleteInternalFilesMatchingPattern -------------

    public void deleteInternalFilesMatchingPattern(String exclude, String relativePathFromFilesDir) {

        File filedir;
        filedir = mContext.getFilesDir();
        // A null or empty relative path targets the files directory itself.
        if (relativePathFromFilesDir != null && !relativePathFromFilesDir.equals("")) {
            String newPath = filedir.getAbsolutePath() + File.separator + relativePathFromFilesDir;
            filedir = new File(newPath);
        }
        // Nothing to delete if the folder is missing or is not a directory.
        File[] contents = filedir.listFiles();
        if (contents == null) {
            return;
        }
        for (File f : contents) {
            {
                // Matching is a plain substring test on the name, so ".mp3" deletes "a.mp3" and
                // also "a.mp3.tmp"; files in nested folders are not reached.
                if (f.isFile() && f.getName().contains(exclude)) {
                    Timber.tag(LOG_TAG).d("DELETING LOCAL File: " + f.getName() + " matching pattern : " +exclude + " in folder : "+f.getParent());
                    f.delete();
                }
            }
        }
    }

    // ---------------- checkIfFileExists -------------

    public boolean checkIfFileExists(String sFilePath) {
        // The path is used as given, so a relative path resolves against the process working
        // directory, not app storage.
        File f = new File(sFilePath);

        if (f.exists()) {
            Timber.tag(LOG_TAG).d("FileHelper : FILE exists at filePath = %s", sFilePath);
        }
        else {
            Timber.tag(LOG_TAG).d("FileHelper : NO FILE exists at filePath = %s", sFilePath);
        }

        return f.exists();
    }

    // ---------------- mkInternalDir -------------

    public File mkInternalDir(String sFolderName) {
        // Only the last path component is created (mkdir, not mkdirs), so a name like "a/b" fails
        // and returns null when "a" is missing. An existing path counts as success even if it is a
        // plain file.
        File f = new File(mContext.getFilesDir() + File.separator + sFolderName);
        boolean bMadeDir = false;

        if (f.exists()) {
            Timber.tag(LOG_TAG).d("FileHelper : FOLDER exists ");
            bMadeDir = true;
        } else {
            bMadeDir = f.mkdir();
            Timber.tag(LOG_TAG).d("FileHelper : NO FOLDER exists, creating folder ");
        }

        if (bMadeDir == true) {
          return f;
        } else {
            Timber.tag(LOG_TAG).d("FileHelper:[ERROR] : failed to create folder : %s", sFolderName);
            return null;
        }
    }

    // ---------------- mkDir -------------

    public File mkDir(File parentFolder, String sFolderName) {
        // Same logic as mkInternalDir, but under any parent folder instead of the files directory.
        File f = new File(parentFolder.getAbsolutePath() + File.separator + sFolderName);
        boolean bMadeDir = false;

        if (f.exists()) {
            Timber.tag(LOG_TAG).d("FileHelper : FOLDER exists ");
            bMadeDir = true;
        } else {
            bMadeDir = f.mkdir();
            Timber.tag(LOG_TAG).d("FileHelper : NO FOLDER exists, creating folder ");
        }

        if (bMadeDir == true) {
            return f;
        } else {
            Timber.tag(LOG_TAG).d("FileHelper:[ERROR] : failed to create folder : %s", sFolderName);
            return null;
        }
    }

    // ---------------- deleteInternalDir -------------

    public boolean deleteInternalDir(String sFolderName) {
        File f = new File(mContext.getFilesDir() + File.separator + sFolderName);
        deleteRecursive(f);
        // True means the folder still exists, so deletion did not complete; false means it is gone
        // or never existed.
        return f.exists();
    }

    /**
     * Empties fDir but keeps the directory itself; a non-directory argument is left untouched.
     */
    public void deleteDirectoryContent(File fDir) {
        deleteRecursiveKeepParent(fDir);
    }

    private void deleteRecursiveKeepParent(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
    }

    /**
     * Depth-first: children go before their folder because File.delete removes only empty
     * directories. Delete results are ignored, so a failure partway leaves the rest in place
     * silently.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    // ---------------- deleteSubFoldersContainingFileType -------------

    public void deleteSubFoldersContainingFileType(File parentFolder, String fileExtensionToSearchFor) {
        // Matches are collected first and deleted after the scan, so the directory being listed is
        // not changed while it is iterated.
        ArrayList<File> foldersToDelete = new ArrayList<File>();

        if (parentFolder.isDirectory()) {

            File[] contents = parentFolder.listFiles();
            for (File f : contents) {
                if (f.isDirectory()) {
                    File[] subcontents = f.listFiles();
                    for (File subfile : subcontents) {
                        // Only immediate child folders and their direct files are checked; the
                        // break stops at the first match, so each folder is added once. Substring
                        // match: ".wav" also matches "x.wav.bak".
                        if (subfile.isFile() && subfile.getName().contains(fileExtensionToSearchFor)) {
                            Timber.tag(LOG_TAG).d("DELETE : Found folder : %s", f.getName());
                            foldersToDelete.add(f);
                            break;
                        }
                    }
                }
            }

            // Delete directories:

            if (foldersToDelete.size() > 0) {
                for (File folder : foldersToDelete) {
                    deleteRecursive(folder);
                }
            }
        }
    }

    // ---------------- writeByteArrayToFile -------------

    public void writeByteArrayToFile(File sourceBasePathFile, String destinationFileName, byte[] byteArray) {

        try {
            File destinationFile = new File(sourceBasePathFile, destinationFileName);
            // createNewFile does nothing for an existing file; FileOutputStream then truncates it,
            // so old content is replaced.
            destinationFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(destinationFile);
            fos.write(byteArray);
            fos.close();
        } catch (IOException e) {
            Timber.tag(LOG_TAG).d("FileHelper:[ERROR] : IOException ");
        }
    }




    // ---------------- copyFileToDir -------------

    public File copyFileToDir(File fileToMove, String newFileName, File baseMakeDirectory) {
        // No directories are created here, so baseMakeDirectory must already exist. The File is
        // returned in every case, including after an IOException, so its presence alone does not
        // show the copy succeeded.
        String outFileName = baseMakeDirectory.getPath() + File.separator + newFileName;
        Timber.tag(LOG_TAG).d("Mufin : outFileName %s", outFileName);

        try {
            InputStream in = new FileInputStream(fileToMove);
            OutputStream out = new FileOutputStream(outFileName);

            copyFile(in,out);
        } catch(IOException e) {
            Timber.tag(LOG_TAG).d( "ERROR *** FileHelper : copyAssetToDir : IOException");
        }

        return new File(outFileName);
    }

    public String readFromFileToString(File fileToRead) {

        // The buffer is sized from length() and filled by one read call, which may return fewer
        // bytes and leave the rest zero. A missing file has length 0, giving an empty string.
        // Bytes are decoded with the platform default charset.
        byte[] buffer = new byte[(int) fileToRead.length()];
        try {
            FileInputStream fis = new FileInputStream(fileToRead);
            try {
                fis.read(buffer);
            } catch (IOException ignored) {
            } finally {
                try { fis.close(); } catch (IOException ignored) {}
            }
        } catch (FileNotFoundException ignored) {
        }
        return new String(buffer);

    }



    // ---------------- copyAssetToDir -------------

    public File copyAssetToDir(String localFileName, File baseMakeDirectory) {
        // localFileName serves as both the asset path and the output name, so an asset such as
        // "x/y.txt" needs an existing "x" folder under baseMakeDirectory.
        String outFileName = baseMakeDirectory.getPath() + File.separator + localFileName;
        Timber.tag(LOG_TAG).d("FileHelper : copyAssetToDir : outFileName %s", outFileName);

        try {

            InputStream in = mContext.getResources().getAssets().open(localFileName);
            OutputStream out = new FileOutputStream(outFileName);

            copyFile(in,out);
        } catch(IOException e) {
            Timber.tag(LOG_TAG).d( "ERROR *** FileHelper : copyAssetToDir : IOException");
        }

        return new File(outFileName);
    }

    // --------------- copyFile() -------------

    private static void copyFile(InputStream in, OutputStream out)  {
        // Copies in 1 KB chunks until read returns -1 at end of stream; both streams are closed
        // here, so callers must not reuse them.
        byte[] buffer = new byte[1024];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Timber.tag(LOG_TAG).d( "ERROR *** FileHelper : copyFile : IOException");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
        }
    }

// ---------------  savebitmap -------------

 public File savebitmap(File targetDir, String withFileName, Bitmap bmp) {
        Timber.tag(LOG_TAG).d("savebitmap : TWEET TWEET : targetDir = %s" ,targetDir);


     ByteArrayOutputStream bytes = new ByteArrayOutputStream();
     // Compresses to JPEG at quality 60 in memory before any file is touched.
     bmp.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
     // The target name is used as given; a name without ".jpg" still holds JPEG data.
     File f = new File(targetDir + File.separator + withFileName);
     Timber.tag(LOG_TAG).d("savebitmap : TWEET TWEET : FILE = %s" ,  f );
        try {
            f.createNewFile();
             Timber.tag(LOG_TAG).d("FH:savebitmap : passed create" );
            FileOutputStream fo = new FileOutputStream(f);
            Timber.tag(LOG_TAG).d("FH:savebitmap : passed FileOutputStream" );
            fo.write(bytes.toByteArray());
            Timber.tag(LOG_TAG).d("FH:savebitmap : passed write" );
            fo.close();
            Timber.tag(LOG_TAG).d("FH:savebitmap : passed close" );

            return f;

        } catch (IOException e) {
            Timber.tag(LOG_TAG).d(e , "savebitmap : TWEET TWEET : CRASH !!!"  );


            // Null is returned only when creating or writing the file throws an IOException.
            return null;
        }
    }


}
