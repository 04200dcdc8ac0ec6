/*
 * Drives a loader screen whose progress bar, on a 0 to 1000 scale, creeps forward while registered
 * loading operations run, then races to full, fades the screen out and reports completion. A
 * Handler reposts one runnable every 100 ms. Each tick first polls the running operations, moving
 * finished ones aside, and once none remain it sets a done flag and records the progress reached.
 * Until then progress climbs slowly and stops at 920; after that it jumps toward 1000, and the
 * last tick starts a 400 ms fade that calls the listener and lowers the idling counter.
 * setLoaderDetails must run before startLoadBarProgress.
 */
package se.norsazo.duo.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.espresso.idling.CountingIdlingResource;

import java.util.ArrayList;

import se.norsazo.duo.R;
import se.norsazo.duo.audiosync.audiosyncui.animations.ASAnimListener;
import se.norsazo.duo.helpers.StringHelper;

import timber.log.Timber;

public class LoadBarManager
{
    private static final String LOG_TAG = LoadBarManager.class.getSimpleName();
    /**
     * Static, so one counter is shared by every instance. It is raised when a load starts and
     * lowered only after the fade-out ends, which lets Espresso tests wait for the whole loader
     * sequence.
     */
    private static CountingIdlingResource idlingResource = new CountingIdlingResource("Loadbar");

    private boolean mRepeatLoadAnimation;
    private final int ANIMATION_INTERVAL = 100;

    private View mLoaderScreen;
    private ProgressBar mPrgBar;

    private ObjectAnimator mFadeOut;

    private OnLoadingCompleteListener mCallBackListener;
    private Handler mHandler;
    /**
     * One animation tick. It polls the operations before reading progress, so a load that just
     * finished is accelerated in the same tick.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            checkLoadOpsStatus();

            int incrementValue = 0;

            incrementValue = mPrgBar.getProgress();

            if(mLoadingDone){
                // ProgressBar clamps setProgress to its max of 1000, so an overshooting step lands
                // exactly at 1000 and the next tick stops the loop here.
                if(incrementValue >= 1000){ //check when bar has reached full length.
                    mRepeatLoadAnimation = false;
                } else {

                    // Speed up Animation, this code covers when our loadbar was running fast, and what it was slower.
                    if (mProgressOnLoadComplete >= 700) {
                        incrementValue += 1000;         // the progress that needs to be fill
                    } else {
                        // Example: loading ends at 300, so the ticks go to 800, then 1300 clamped
                        // to 1000, then stop. Ending at 920 takes the 1000 step and stops one tick
                        // later.
                        incrementValue += 500;
                    }
                    mPrgBar.setProgress(incrementValue);
                }
            } else { // we are still loading
                // Slow climb: 80 ticks (8 s) of +5 reach 400, then about 174 ticks of +3 reach the
                // 920 ceiling, where the bar waits for the operations.
                incrementValue = calculateSlowLoadBarProgress(incrementValue);
                mPrgBar.setProgress(incrementValue);     //increment to next value between [currentprogress,920]

            }

            if (mRepeatLoadAnimation) {
                if (mHandler != null) {
                    mHandler.postDelayed(mRunnable, ANIMATION_INTERVAL);
                }
            } else {
                // The full-bar check above is the only place in the tick that clears the flag, so
                // the fade starts once, on the tick after the bar reaches 1000.
                loadBarAnimationComplete();
            }
        }
    };

    private ArrayList<ILoadingOp> mRunningLoadingOps;           // ILoadingOps that are loading
    private ArrayList<ILoadingOp> mFinishedLoadingOps;          // ILoadingOps that have finished loading
    /**
     * Progress at the moment loading finished; it picks the size of the final jump.
     */
    private int mProgressOnLoadComplete = 0;
    private boolean mLoadingDone = false;

    public LoadBarManager(){
        mRunningLoadingOps = new ArrayList<>();
        mFinishedLoadingOps = new ArrayList<>();
    }

    public static CountingIdlingResource getIdlingResource() {
        return idlingResource;
    }

    //region::::::::::::::::::Helper methods used with preloader:::::::::::::::::::::::::::::::::::::::::::::::::
    /**
     * Method for adding a loading operation to the loadbar.
     * The operation will be watched until method hasFinishedLoading() returns true,
     * then it will be moved from the mRunningLoadingOps-array to the mFinishedLoadingOps-array.
     *
     * @param oLoadOp an ILoadingOp
     */
    public void addLoadingOperationToPreLoader(ILoadingOp oLoadOp){
        // Null is ignored, and an operation already in either list is logged and not added twice.
        if(oLoadOp != null){

            if(mRunningLoadingOps.contains(oLoadOp) || mFinishedLoadingOps.contains(oLoadOp))
            {
                Timber.tag(LOG_TAG).d("************************************************************");
                Timber.tag(LOG_TAG).d("************** LoadBarManager ************************");
                Timber.tag(LOG_TAG).d("****** Method : addLoadingOperationToPrelaoder");
                Timber.tag(LOG_TAG).d("****** Attempt to add oLoadOp canceled, loadOp already present");
                Timber.tag(LOG_TAG).d("************************************************************");
            }
            else {
                Timber.tag(LOG_TAG).d("************** LoadBarManager : addLoadingOperationToPrelaoder ************************");
                mRunningLoadingOps.add(oLoadOp);
            }

        }
    }

    /**
     * Only affects the running list. An operation already moved to the finished list stays there
     * and is put back on the next start.
     */
    public void removeLoadingOperationFromPrelaoder(ILoadingOp oLoadOp){
        if(mRunningLoadingOps != null)
        {
            mRunningLoadingOps.remove(oLoadOp);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse. The view must
     * contain a progressBar whose drawable is a layer list with progress and background layers,
     * and a loader_text view.
     */
    public void setLoaderDetails(View oLoader, String loaderBGColor, String loaderProgressColor,String loadingText , OnLoadingCompleteListener callBack) {
        mLoaderScreen = oLoader;
        mPrgBar = mLoaderScreen.findViewById(R.id.progressBar);

        LayerDrawable prgLayer = (LayerDrawable) mPrgBar.getProgressDrawable();



        Drawable progressDrawable = prgLayer.findDrawableByLayerId(android.R.id.progress);
        Drawable backgroundDrawable = prgLayer.findDrawableByLayerId(android.R.id.background);

        // SRC_IN recolors the progress layer but keeps its shape. The track color is derived from
        // the progress color by StringHelper with a 0.25 factor, and SRC paints it over the
        // background layer outright.
        progressDrawable.setColorFilter(Color.parseColor(loaderProgressColor), PorterDuff.Mode.SRC_IN);
        String backgroundColor = StringHelper.padColorStringWithAplha(loaderProgressColor, 0.25);
        backgroundDrawable.setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.SRC);
        // The tick thresholds of 400, 700, 920 and 1000 assume this scale.
        mPrgBar.setMax(1000);

        TextView oText = mLoaderScreen.findViewById(R.id.loader_text);
        oText.setTextColor(Color.parseColor(loaderProgressColor));
        mLoaderScreen.setBackgroundColor(Color.parseColor(loaderBGColor));
        oText.setText(loadingText);

        mCallBackListener = callBack;

    }

    public View getLoaderScreen() {
        return mLoaderScreen;
    }

    //endregion

    public void startLoadBarProgress() {
        Timber.tag(LOG_TAG).d("startLoadBarProgress");
        // Resets the per-run state so the manager can be started again after an earlier run
        // finished.
        mLoadingDone = false;
        mRepeatLoadAnimation = true;
        mProgressOnLoadComplete = 0;
        mLoaderScreen.setAlpha(1f);
        mLoaderScreen.setVisibility(View.VISIBLE);
        mPrgBar.setProgress(0);
        // Balanced by the decrement at the end of the fade-out.
        idlingResource.increment();
        Timber.tag(LOG_TAG).d("incrementing loadbar idling resource");

        // Move any finished loading ops over
        int finishedLoadingOps = mFinishedLoadingOps.size();
        // Finished operations go back to the running list so each is polled again in this run.
        // Without this, a restart would see an empty running list and finish on the first tick.
        if (finishedLoadingOps > 0) {
            // Loop backwards so move from index 0 works.
            for (int i = finishedLoadingOps - 1; i >= 0; i--) {
                mRunningLoadingOps.add(mFinishedLoadingOps.remove(i));
            }
        }
        startLoadAnimationHandler();
    }

    /**
     * Only cancels the ticks. No fade-out, callback or idling decrement follows.
     */
    public void stopLoadBarProgress(){
        stopLoadAnimationHandler();
    }

    private void startLoadAnimationHandler(){
        Timber.tag(LOG_TAG).d("^^^^^^^^^^ LOADING : startLoadAnimationHandler");

        if(mHandler != null){
            // Dropping a pending tick first keeps a restart from running two tick chains at double
            // speed.
            mHandler.removeCallbacks(mRunnable);
        } else {
            // new Handler() binds to the calling thread's Looper, so starting must happen on a
            // thread that has one. The ticks then run on that thread.
            mHandler = new Handler();
        }

        mHandler.postDelayed(mRunnable,ANIMATION_INTERVAL);
    }

    private void stopLoadAnimationHandler(){
        mHandler.removeCallbacks(mRunnable);
        mRepeatLoadAnimation = false;
    }

    private void loadBarAnimationComplete() {
        stopLoadAnimationHandler();

        // Fades the whole loader screen from opaque to transparent; startLoadBarProgress restores
        // alpha 1 for the next run.
        mFadeOut = ObjectAnimator.ofFloat(mLoaderScreen, "alpha", 1f, 0f);
        mFadeOut.addListener(new ASAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The idling count drops only after the screen is hidden and the listener has run,
                // so tests resume after completion handling.
                mLoaderScreen.setVisibility(View.GONE);
                mCallBackListener.onComplete();
                idlingResource.decrement();
                Timber.tag(LOG_TAG).d("decrementing loadbar idling resource, isIdleNow = %s", idlingResource.isIdleNow());
            }
        });
        mFadeOut.setDuration(400);
        mFadeOut.start();

    }

    //**Public interfaces ************************************************************************
    public interface OnLoadingCompleteListener {
        void onComplete();
    }

    //**Private methods *************************************************************************

    private void checkLoadOpsStatus() {
        // Once loading is marked done the lists are left alone, so an operation added later in the
        // same run is not waited for.
        if (!mLoadingDone) {
            // Loop backwards so that remove helper works.
            for (int i = mRunningLoadingOps.size() - 1; i >= 0; i--) {
                if(mRunningLoadingOps.get(i).hasFinishedLoading()) {
                    // Ops is done - move to finished ops-array.
                    mFinishedLoadingOps.add(mRunningLoadingOps.remove(i));
                }
            }

            // Are we done loading?
            if (mRunningLoadingOps.size() == 0) {
                Timber.tag(LOG_TAG).d("^^^^^^^^^^ LOADING ^^^^^^ LOADING DONE");
                // With no operations registered this happens on the first tick at progress 0,
                // giving a finish in three ticks: 500, 1000, stop.
                mProgressOnLoadComplete = mPrgBar.getProgress();
                mLoadingDone = true;

            }
        }
    }


    /**
     * Drops every reference and cancels any pending tick; the manager cannot be started again
     * afterwards.
     */
    public void destroy()
    {
        if(mLoaderScreen != null)
        {
            mLoaderScreen = null;
        }
        if(mRunningLoadingOps != null)
        {
            mRunningLoadingOps.clear();
            mRunningLoadingOps = null;
        }
        if(mFinishedLoadingOps != null)
        {
            mFinishedLoadingOps.clear();
            mFinishedLoadingOps = null;
        }
        if(mPrgBar != null) {
            mPrgBar = null;
        }
        if(mCallBackListener != null) {
            mCallBackListener = null;
        }

        if(mHandler != null)
        {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        if(mRunnable != null)
        {
            mRunnable = null;
        }

        if(mFadeOut != null)
        {
            // Listeners are removed before cancel because cancel reports onAnimationEnd, which
            // would otherwise run the completion code against the cleared fields.
            mFadeOut.removeAllListeners();
            mFadeOut.cancel();
            mFadeOut = null;
        }
    }

    /**
     * Returns the next slow-phase value: +5 below 400, +3 from there, capped at 920 so the bar
     * never looks finished before the operations are. Example: 918 + 3 = 921, returned as 920.
     */
    private int calculateSlowLoadBarProgress(int incrementValue) {
        if (incrementValue < 400) { //Increment fast between 0 and 400
            incrementValue += 5;
        } else {
            incrementValue += 3;
        }

        if (incrementValue >= 920) { //If we are at 920 or higher don't increment
            incrementValue = 920;
        }

        return incrementValue;
    }
}
