/*
 * Plays short sounds, either bundled assets or per-sub-app files downloaded into the cache,
 * through one shared SoundLib registry. The singleton is set up by initialize(), which creates the
 * cache sounds folder and registers the bundled mp3 assets. addSubAppSoundsToDownload then
 * switches to a sub-app: it purges players, the running download and earlier sub-app sounds,
 * registers files already on disk and queues the rest for download. Download callbacks copy each
 * finished file into the sub-app folder and register it, and the flag read by hasFinishedLoading
 * clears when the batch ends. playSound uses a fresh MediaPlayer for every call and frees it on
 * completion.
 */
package se.norsazo.duo.helpers.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import se.norsazo.duo.AppConstants;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.helpers.file.FileHelper;
import se.norsazo.duo.http.download.BatchDownloadManager;
import se.norsazo.duo.http.download.FileInfo;
import se.norsazo.duo.http.download.IDownloadListener;
import se.norsazo.duo.ui.ILoadingOp;

import timber.log.Timber;

public class SoundManager implements ILoadingOp, IDownloadListener
{
    private static final String LOG_TAG = SoundManager.class.getSimpleName();

    private Context mContext;

    private ArrayList<String> mNativeDuoSounds;

    private MediaPlayer                 mMediaPlayer;
    /**
     * Players started by playSound that have not completed yet; purge stops and releases whatever
     * is left.
     */
    private ArrayList<MediaPlayer>      mActiveMediaPlayers;


    /**
     * Replaced for every sub-app and set to null by purge.
     */
    private BatchDownloadManager mSoundDownloader;

    private SoundLib mSoundLib;

    /**
     * Folder of the current sub-app under mGlobalSaveLocation, set by createSubAppDir and used by
     * onFileComplete as the copy target.
     */
    private File mSubAppSaveDir;
    private File mGlobalSaveLocation;
    private String mCurrentSubAppId;
    /**
     * True while a batch of sound downloads runs; hasFinishedLoading reports its inverse.
     */
    private boolean mDownloadInProgress;

    /**
     * The instance is built on the first getInstance call, and class initialization makes that
     * creation thread-safe.
     */
    private static class Holder {
        static final SoundManager INSTANCE = new SoundManager();
    }

    public static SoundManager getInstance()
    {
        return SoundManager.Holder.INSTANCE;
    }

    private SoundManager()
    {
        // Reads the application context here, so the first getInstance call must come once DuoApp
        // can supply it.
        mContext = DuoApp.getContext();

        mNativeDuoSounds = new ArrayList<>();
        mActiveMediaPlayers = new ArrayList<>();

        mSoundLib = new SoundLib();

        mSoundDownloader = new BatchDownloadManager();

        mDownloadInProgress = false;
    }

    /**
     * Must run before addSubAppSoundsToDownload, which builds its folder paths from
     * mGlobalSaveLocation.
     */
    public void initialize()
    {
        String savePath = mContext.getCacheDir().getAbsolutePath() + File.separator + "sounds" ;

        File saveDir = new File(savePath);
        if(!saveDir.exists())
            saveDir.mkdir();

        mGlobalSaveLocation = saveDir;

        addAssetFiles("sounds");
    }

    private void addAssetFiles(String path)
    {
        try
        {
            String[] assetList = mContext.getAssets().list(path);
            if (assetList.length > 0)
            {
                for (String file : assetList)
                {
                    if(file.endsWith(".mp3"))
                    {
                        Timber.tag(LOG_TAG).d("File found in assets : file = " + file);

                        // For example ding.mp3 becomes id ding with asset path sounds/ding.mp3;
                        // entries without the .mp3 suffix are ignored.
                        String fileId = file.replace(".mp3", "");

                        // The baby-sneeze sound is registered only in debug builds.
                        if(AppConstants.IS_DEBUG || !fileId.equals("baby-sneeze"))
                            mSoundLib.addSound(new SoundInfo(fileId, "sounds" + File.separator + file, SoundInfo.FILETYPE_DUO_ASSET));
                    }
                }
            }
        }
        catch (IOException e)
        {
            Timber.tag(LOG_TAG).e("IOException trying to list assets from path: %s", path);
        }
    }

    /**
     * purge runs first so earlier players, the running batch and earlier sub-app entries are gone
     * before a new downloader and new entries are created.
     */
    public void addSubAppSoundsToDownload(String subAppId, Map<String, String> subAppSoundDict)
    {

        mCurrentSubAppId = subAppId;

        purge();

        mSoundDownloader = new BatchDownloadManager();

        File subAppDir = new File(mGlobalSaveLocation.getAbsolutePath() + File.separator + subAppId);
        // Rejects ids that resolve outside the sounds folder, such as ../other, and clears the
        // flag so hasFinishedLoading reports true.
        if(!isInsideDir(mGlobalSaveLocation, subAppDir))
        {
            Timber.tag(LOG_TAG).e("SoundManager : addSubAppSoundsToDownload : invalid sub-app id : %s", subAppId);
            mDownloadInProgress = false;
            return;
        }

        // isNew is true only when the folder had to be created, and then there are no old files to
        // clean up.
        boolean isNew = createSubAppDir();

        ArrayList<FileInfo>fileList = new ArrayList<FileInfo>();

        for (Map.Entry<String, String> sound : subAppSoundDict.entrySet())
        {
            String fileId = sound.getKey();
            String url = sound.getValue();
            // Each map key is a sound id and its value the download URL; the file on disk is named
            // <id>.mp3.
            File destFile = new File(mSubAppSaveDir.getAbsolutePath() + File.separator + fileId + ".mp3");

            // The same containment check per id: an id escaping the folder is skipped while the
            // other sounds are still handled.
            if(!isInsideDir(mSubAppSaveDir, destFile))
            {
                Timber.tag(LOG_TAG).e("SoundManager : addSubAppSoundsToDownload : invalid sound id : %s", fileId);
                continue;
            }

            // Files already on disk are registered at once and not fetched again; only missing
            // ones are queued.
            if(!destFile.exists())
            {
                Timber.tag(LOG_TAG).d("SoundManager : addSubAppSoundsToDownload : adding file for download : file = %s", destFile.getName());
                fileList.add(new FileInfo(url, fileId));
            }
            else
            {
                Timber.tag(LOG_TAG).d("SoundManager : addSubAppSoundsToDownload : FILE ALREADY EXISTS, adding to lib = " + fileId + ".mp3");
                mSoundLib.addSound(new SoundInfo(fileId, mSubAppSaveDir.getAbsolutePath() + File.separator + fileId + ".mp3", SoundInfo.FILETYPE_SUBAPP));
            }
        }

        // Remove obsolete files not in new list
        if(!isNew)
        {
            Timber.tag(LOG_TAG).d("SoundManager : *********************************************************");
            Timber.tag(LOG_TAG).d("SoundManager : ************ CLEAR OLD FILES ************************");
            // Each name is stripped of .mp3, e.g. old.mp3 becomes old, and the file is deleted
            // when old is not a key of the new map.
            File[] fileList1 = mSubAppSaveDir.listFiles();
            int i = fileList1.length - 1;
            for(; i >= 0; --i)
            {
                File f = fileList1[i];
                String puresString = f.getName().replace(".mp3", "");
                if(!subAppSoundDict.containsKey(puresString))
                {
                    Timber.tag(LOG_TAG).d("SoundManager : addSubAppSoundsToDownload : Remove unused file : " + f.getName() + " : pure = " + puresString);
                    f.delete();
                }
            }

            Timber.tag(LOG_TAG).d("SoundManager : *********************************************************");
        }

        // With nothing to fetch the flag is cleared here, because without startDownload no batch
        // callback will clear it.
        if(fileList.size() > 0)
        {
            mDownloadInProgress = true;
            mSoundDownloader.startDownload(mContext, fileList, this);
        }
        else
            mDownloadInProgress = false;
    }

    public String listSounds()
    {
        String result = mSoundLib.listSounds();

        Timber.tag(LOG_TAG).d("SoundManager : listSounds : " + result);

        return result;
    }

    /**
     * Unknown ids return silently. Each call gets its own player, so sounds can overlap; an
     * IOException while opening or preparing is only printed.
     */
    public void playSound(String soundId)
    {
        SoundInfo sound = mSoundLib.getSound(soundId);
        if(sound == null)
        {
            return;
        }

        try
        {
            MediaPlayer player = getMediaPlayer();

            if(sound.getFileType() == SoundInfo.FILETYPE_SUBAPP)
                player.setDataSource(sound.getFileUri());
            else if(sound.getFileType() == SoundInfo.FILETYPE_DUO_ASSET) {
                // An asset is read as a region of a larger file, so its start offset and length
                // are passed on; the descriptor is closed once the player has its data source.
                AssetFileDescriptor afd = mContext.getAssets().openFd(sound.getFileUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            // prepare is the synchronous variant, so loading runs on the caller's thread before
            // playback starts.
            player.prepare();
            player.start();
        }
        catch (IOException ex) { ex.printStackTrace(); }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The trailing
     * separator keeps a sibling such as sounds2 from counting as inside sounds, and the base
     * folder itself is not inside. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file)
    {
        try
        {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Creates the folder for mCurrentSubAppId if missing and stores it in mSubAppSaveDir; returns
     * true only when it did not exist before.
     */
    private boolean createSubAppDir()
    {
        boolean isNew = false;

        File saveDir = new File(mGlobalSaveLocation.getAbsolutePath() + File.separator + mCurrentSubAppId);
        if(!saveDir.exists())
        {
            saveDir.mkdir();
            isNew = true;
        }

        mSubAppSaveDir = saveDir;

        return isNew;
    }

    /**
     * Each new player is tracked in mActiveMediaPlayers until it completes, when the listener
     * stops, releases and untracks it.
     */
    private MediaPlayer getMediaPlayer()
    {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mActiveMediaPlayers.add(mediaPlayer);

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                mp.stop();
                mp.release();
                mActiveMediaPlayers.remove(mp);

                Timber.tag(LOG_TAG).d("SoundManager : MediaPlayer.onComplete :::: mActiveMediaPlayers.size() = " + mActiveMediaPlayers.size());
            }
        });

        return mediaPlayer;
    }

    @Override
    public boolean hasFinishedLoading()
    {
        return !mDownloadInProgress;
    }

    @Override
    public void onFileComplete(File tempResult, String id)
    {
        Timber.tag(LOG_TAG).d("SoundManager : onFileComplete : id " + id);

        FileHelper fileHelper = new FileHelper(mContext);
        fileHelper.copyFileToDir(tempResult, id + ".mp3", mSubAppSaveDir);
        tempResult.delete();
        fileHelper.destroy();

        mSoundLib.addSound(new SoundInfo(id, mSubAppSaveDir.getAbsolutePath() + File.separator + id + ".mp3", SoundInfo.FILETYPE_SUBAPP));
    }

    @Override
    public void onFileError(String id, String error)
    {
        Timber.tag(LOG_TAG).d("SoundManager : onFileError : id " + id + " error = " + error);
    }

    @Override
    public void onBatchComplete(int totalDownloadedFiles)
    {
        Timber.tag(LOG_TAG).d("SoundManager : onBatchComplete");

        mDownloadInProgress = false;
    }

    /**
     * Either batch outcome ends the loading state.
     */
    @Override
    public void onBatchCompletedWithErrors(int errorRatio)
    {
        Timber.tag(LOG_TAG).d("SoundManager : onBatchCompletedWithErrors");

        mDownloadInProgress = false;
    }

    // Stops all media players, cancels downloads and clears sub-app sounds
    public void purge()
    {
        // Walks from the end so removing by index does not shift the players still to visit.
        for(int i = mActiveMediaPlayers.size() - 1; i >= 0; --i)
        {
            MediaPlayer player = mActiveMediaPlayers.remove(i);
            player.stop();
            player.release();
        }

        Timber.tag(LOG_TAG).d("**********************************************************");
        Timber.tag(LOG_TAG).d("******* SoundManager P U R G E ************************");
        Timber.tag(LOG_TAG).d("***** mActiveMediaPlayers.size = " + mActiveMediaPlayers.size());
        Timber.tag(LOG_TAG).d("**********************************************************");

        // The downloader is null after an earlier purge, so it is checked first.
        if(mSoundDownloader != null)
        {
            mSoundDownloader.cancelDownload();
            mSoundDownloader.destroy();
            mSoundDownloader = null;
        }

        // Only sub-app sounds are dropped; bundled assets stay registered.
        mSoundLib.clearSubAppSounds();
    }

    public void releaseSounds()
    {
    }
}
