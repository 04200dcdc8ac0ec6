/*
 * Process-wide singleton that shows and dismisses overlay dialogs (OverlayMasterFrag) on the
 * current host activity. Overlays are grouped into sets kept in an OverlayStore. show checks that
 * no overlay is active, enforces a per-set display limit counted in SharedUserPrefs, then shows a
 * new fragment on the main thread. Button clicks arrive as OverlayButtonClickedEvent through
 * EventBus and either step to the next screen or dismiss. After a delay, the outcome reaches the
 * OnOverlayResultListener given to the latest show. setCurrentActivityAndContext must be called
 * before showing or converting units, and registerEventBus before button events can be handled.
 */
package se.norsazo.duo.helpers.overlay;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Objects;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.view.fragments.AuthMasterFrag;
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent;
import se.norsazo.duo.fragments.overlays.OverlayMasterFrag;
import se.norsazo.duo.fragments.overlays.OverlayStyle;
import se.norsazo.duo.helpers.SharedUserPrefs;
import se.norsazo.duo.helpers.StringHelper;
import se.norsazo.duo.helpers.SysHelper;

import timber.log.Timber;

public class OverlayManager {

    private static final String LOG_TAG = "OverlayManager";
    /**
     * Results of getHasOverlayReachedDisplayLimit.
     */
    public static final int ERROR_CHECKING_DISPLAY_LIMIT = -1;
    public static final int DISPLAY_LIMIT_NOT_EXCEEDED = 0;
    public static final int DISPLAY_LIMIT_EXCEEDED = 1;
    /**
     * Return codes of the show methods; 30 also doubles as a call code that callResultListener
     * maps to CANCEL.
     */
    public static final int SHOW_DENIED_ACTIVE_OVERLAY = 10;
    public static final int SHOW_DENIED_DISPLAY_LIMIT_EXCEEDED = 20;
    public static final int SHOW_DENIED_COULDNT_FIND_OVERLAY_MATCHING_ID = 30;
    public static final int SHOW_OK = 0;
    private OnOverlayResultListener mResultListener;
    private Context mContext;
    private AppCompatActivity mHostActivity;
    private OverlayMasterFrag mCurrentShowingFragment;
    private boolean mOverlayStoreInitialized = false;
    private OverlayStore mOverlayStore = new OverlayStore();
    /**
     * The ID of the set passed to the most recent successful show; dismissInternal resets it to ""
     * and dismiss(String) compares against it.
     */
    private String mCurrentShowingSetID = "";
    /**
     * Set to true by a successful show; cleared by the delayed dismissal callbacks or by
     * overlayDismissed.
     */
    private boolean mHasActiveOvelay = false;
    private AuthMasterFrag mLoginFragment;

    public void overlayDismissed() {
        // Clears only the flag; the fragment reference, the current set ID and the listener are
        // left as they are.
        mHasActiveOvelay = false;
    }

    private OverlayManager() {

    }

    public static OverlayManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches Holder, and JVM class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        static final OverlayManager INSTANCE = new OverlayManager();
    }

    public enum ResponseType {
        CANCEL,
        POSITIVE,
        NEGATIVE,
        CLOSE
    }

    public void registerEventBus() {
        // EventBus throws if the same subscriber registers twice, so the check makes repeated
        // calls harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The context and activity are replaced on every call, but the store is filled only on the
     * first call of the process.
     */
    public void setCurrentActivityAndContext(AppCompatActivity act) {
        mContext = act;
        mHostActivity = act;
        if (!mOverlayStoreInitialized) {
            mOverlayStoreInitialized = true;
            mOverlayStore.initStore();
        }
    }

    public Fragment getFragmentForId(String sID, OverlayScreen details) {
        return mOverlayStore.getOverlayFragment(sID, details);
    }

    public OverlayStyle getStyleForId(String sID) {
        return mOverlayStore.getOverlayStyle(sID);
    }

    public float convertDpToPixel(float dp) {
        Context context = mContext;
        return SysHelper.convertDpToPixel(dp, context);
    }

    public float convertPixelToDp(float px) {
        Context context = mContext;
        return SysHelper.convertPixelsToDp(px, context);
    }

    public String getString(int id) {
        return mContext.getString(id);
    }

    public void addSet(OverlaySet oSet) {
        mOverlayStore.addSet(oSet);
    }

    public void getSet(String sName) {
        mOverlayStore.getSet(sName);
    }

    /**
     * Size in pixels of the default display as seen by the host activity; requires
     * setCurrentActivityAndContext first.
     */
    public Point getScreenSize() {
        Display disp = mHostActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        return size;
    }

    /**
     * Builds a one-screen set on the fly and shows it under the ID "custom". An image ref of -1
     * means no image. The width is 85% of the display, and the height is 550 dp with an image or
     * 350 dp without one. The cancel button text is set only when non-empty.
     */
    public int showCustom(String mHeading, String mRunningText, String mButtonText, String mCancelText, int mImageRef, OnOverlayResultListener lstnr) {
        OverlaySet oSet = new OverlaySet("customSet", true);
        OverlayScreen oScreen = new OverlayScreen("customSingle");
        if (mImageRef != -1) {
            oSet.setScreenDimension(new OverlayDimension(0.85f, (int) convertDpToPixel(550f)));
            oScreen.setImageRef(mImageRef);
        } else {
            oSet.setScreenDimension(new OverlayDimension(0.85f, (int) convertDpToPixel(350f)));
        }
        oScreen.setHeading(mHeading);
        oScreen.setRunningText(mRunningText);
        oScreen.setButtonText(mButtonText);
        if (!StringHelper.isEmptyOrNull(mCancelText)) {
            oScreen.setCancelMsg(mCancelText);
        }
        oSet.addScreen(oScreen);
        return showInternal("custom", lstnr, null, oSet);
    }

    public int show(String s, OnOverlayResultListener lstnr, Bundle bndl) {
        return showInternal(s, lstnr, bndl, mOverlayStore.getSet(s));
    }

    public int show(String s, OnOverlayResultListener lstnr, OverlayDimension oDim , Bundle bndl) {
        // The given dimension replaces the set's own before showing.
        OverlaySetBase oSet = mOverlayStore.getSet(s);
        oSet.setScreenDimension(oDim);
        return showInternal(s, lstnr, bndl, oSet);
    }

    public int show(String s, OnOverlayResultListener lstnr) {
        return show(s, lstnr, null);
    }

    private int showInternal(final String s, final OnOverlayResultListener lstnr, Bundle bndl, OverlaySetBase os) {
        // While an overlay is up, the current one is asked to close and this call returns
        // SHOW_DENIED_ACTIVE_OVERLAY right away. If closing is allowed, the delayed callback
        // reports CANCEL to the previous listener, which is still installed, and then retries this
        // same show. If the fragment refuses, nothing further happens.
        if (mHasActiveOvelay) {
            dismissInternal(s, () -> {
                mHasActiveOvelay = false;
                callResultListener(SHOW_DENIED_COULDNT_FIND_OVERLAY_MATCHING_ID);
                showInternal(s, lstnr, bndl, os);
            });
            return SHOW_DENIED_ACTIVE_OVERLAY;
        } else {
            Timber.tag(LOG_TAG).d("OverlayManager : Show : called for ID : %s", s);
            // The listener is replaced before the set lookup, so even a missing set leaves this
            // listener installed.
            mResultListener = lstnr;
            // set found
            if (os != null) {
                // check display limit of set
                if (os.getDisplayLimit() > 0) {
                    SharedUserPrefs sharedUserPrefs = SharedUserPrefs.Companion.getInstance();
                    int iDisplays = sharedUserPrefs.getInt(os.getID());
                    // if display count for set doesnt exist yet
                    if (iDisplays == -9999) {
                        sharedUserPrefs.putInt(os.getID(), 1);
                    }
                    // if set has exceeded display limit
                    else if (iDisplays >= os.getDisplayLimit()) {
                        return SHOW_DENIED_DISPLAY_LIMIT_EXCEEDED;
                    } else {
                        sharedUserPrefs.putInt(os.getID(), iDisplays + 1);
                    }
                }

                mHasActiveOvelay = true;
                mCurrentShowingSetID = s;

                FragmentManager fragManager = mHostActivity.getSupportFragmentManager();
                FragmentTransaction ft = fragManager.beginTransaction();
                // The set "loginRequired" uses the tag "minimalOverlay"; every other set uses
                // "overlay".
                final String sFragTag = "loginRequired".equals(mCurrentShowingSetID) ? "minimalOverlay" : "overlay";
                Fragment prev = mHostActivity.getSupportFragmentManager().findFragmentByTag(sFragTag);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                mCurrentShowingFragment = new OverlayMasterFrag();
                if (bndl != null) {
                    mCurrentShowingFragment.setArguments(bndl);
                }
                mCurrentShowingFragment.setDialogSet(os);
                OverlayStyle oStyle = OverlaySetBaseKt.getStyle(os);
                mCurrentShowingFragment.setStyle(oStyle);

                // show in fg layer
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final String sFragTag = "loginRequired".equals(mCurrentShowingSetID) ? "minimalOverlay" : "overlay";
                        mCurrentShowingFragment.show(mHostActivity.getSupportFragmentManager(), sFragTag);
                    }
                });
                return SHOW_OK;
            } else {
                Timber.tag(LOG_TAG).d("************************************************************");
                Timber.tag(LOG_TAG).d("************** OVERLAY MANAGER WARNING ************************");
                Timber.tag(LOG_TAG).d("****** Method : showSet() ");
                Timber.tag(LOG_TAG).d("****** Couldn't find set : %s", s);
                Timber.tag(LOG_TAG).d("************************************************************");
                return SHOW_DENIED_COULDNT_FIND_OVERLAY_MATCHING_ID;
            }
        }
    }

    /**
     * Acts only when a fragment exists and its warnAndCheckForPermissionToClose approves;
     * otherwise onDone never runs and the active flag stays set. dismissAllowingStateLoss lets the
     * dismissal go through even after the activity has saved its state. onDone waits for the
     * dismiss-time resource plus 100 ms. new Handler() binds to the calling thread's looper, so
     * the caller must be on a looper thread.
     */
    private void dismissInternal(String s, final Runnable onDone) {
        Timber.tag(LOG_TAG).d("****************** OVERLAYMANAGER DISMISS CALLED *************************");

        if (mCurrentShowingFragment != null) {

            if (mCurrentShowingFragment.warnAndCheckForPermissionToClose()) {
                Timber.tag(LOG_TAG).d("****************** OVERLAYMANAGER DISMISS APPROVED ********************");
                hidePreLoaderSpinner();
                mCurrentShowingFragment.dismissAllowingStateLoss();
                mCurrentShowingSetID = "";
                int delayTime = mHostActivity.getResources().getInteger(R.integer.overlayManager_dismiss_time) + 100;
                Handler h = new Handler();
                h.postDelayed(onDone, delayTime);
            }
        }
    }

    private void callResultListener(int call) {
        callResultListener(call, "");
    }

    /**
     * The codes 10, 20, 30 and 40 match the click types carried by OverlayButtonClickedEvent; any
     * other code is ignored.
     */
    private void callResultListener(int call, String closeData) {
        switch (call) {
            case 10:
                mResultListener.onOverlayDisplayEnded(ResponseType.POSITIVE, closeData);
                break;
            case 20:
                mResultListener.onOverlayDisplayEnded(ResponseType.NEGATIVE, closeData);
                break;
            case 30:
                mResultListener.onOverlayDisplayEnded(ResponseType.CANCEL, closeData);
                break;
            case 40:
                mResultListener.onOverlayDisplayEnded(ResponseType.CLOSE, closeData);
                break;
        }
    }

    /**
     * Only closes the overlay when the given set is the one showing, and reports CANCEL (code 30)
     * once it is gone.
     */
    public void dismiss(String s) {
        if (mCurrentShowingFragment != null && Objects.equals(mCurrentShowingSetID, s)) {
            dismissInternal(s, () -> {
                mHasActiveOvelay = false;
                callResultListener(SHOW_DENIED_COULDNT_FIND_OVERLAY_MATCHING_ID);
            });
        }
    }

    /**
     * The width and height strings go to the showing fragment, which must exist.
     */
    public void resize(String width, String height) {
        mCurrentShowingFragment.resize(width, height);
    }

    /**
     * With EventBus's default thread mode this runs on the thread that posted the event.
     */
    @Subscribe
    public void onMessageEvent(final OverlayButtonClickedEvent e) {
        Timber.tag(LOG_TAG).d("****************** OVERLAYMANAGER onMessageEvent ********************");
        final Runnable dismissAction = new Runnable() {
            @Override
            public void run() {
                mHasActiveOvelay = false;
                callResultListener(e.getClickType(), e.getCloseData());
            }
        };

        // only positive button can have next
        if (e.getClickType() == 10) {
            if (e.getCallerHasNext()) {
                mCurrentShowingFragment.stepForward();
            } else {
                dismissInternal(mCurrentShowingSetID, dismissAction);
            }
        } else {
            dismissInternal(mCurrentShowingSetID, dismissAction);
        }
    }

    /**
     * Reads the stored count without changing it. It returns ERROR_CHECKING_DISPLAY_LIMIT when the
     * set is unknown, when it has no limit, or when it has never been shown. Example: a limit of 3
     * with a count of 2 gives DISPLAY_LIMIT_NOT_EXCEEDED, and a count of 3 gives
     * DISPLAY_LIMIT_EXCEEDED.
     */
    public int getHasOverlayReachedDisplayLimit(String s) {
        OverlaySetBase os = mOverlayStore.getSet(s);
        int hasDisplayReachedLimit = DISPLAY_LIMIT_NOT_EXCEEDED;
        if (os != null) {
            if (os.getDisplayLimit() > 0) {
                SharedUserPrefs sharedUserPrefs = SharedUserPrefs.Companion.getInstance();
                int iDisplays = sharedUserPrefs.getInt(os.getID());
                // if display count for set doesnt exist
                if (iDisplays == -9999) {
                    return ERROR_CHECKING_DISPLAY_LIMIT;
                } else if (iDisplays < os.getDisplayLimit()) {
                    hasDisplayReachedLimit = DISPLAY_LIMIT_NOT_EXCEEDED;
                } else {
                    hasDisplayReachedLimit = DISPLAY_LIMIT_EXCEEDED;
                }
            } else {
                return ERROR_CHECKING_DISPLAY_LIMIT;
            }
        } else {
            Timber.tag(LOG_TAG).d("************************************************************");
            Timber.tag(LOG_TAG).d("************** OVERLAY MANAGER WARNING ************************");
            Timber.tag(LOG_TAG).d("****** Method : getHasOverlayReachedDisplayLimit() ");
            Timber.tag(LOG_TAG).d("****** Couldn't find set : %s", s);
            Timber.tag(LOG_TAG).d("************************************************************");
            hasDisplayReachedLimit = ERROR_CHECKING_DISPLAY_LIMIT;
            return hasDisplayReachedLimit;
        }
        return hasDisplayReachedLimit;
    }

    public void showPreLoaderSpinner() {
        if (mCurrentShowingFragment != null) {
            mCurrentShowingFragment.showPreLoaderSpinner();
        }
    }

    public void hidePreLoaderSpinner() {
        if (mCurrentShowingFragment != null) {
            mCurrentShowingFragment.hidePreLoaderSpinner();
        }
    }

    public boolean getHasActiveOvelay() {
        return mHasActiveOvelay;
    }

    public AppCompatActivity getHostActivity() {
        return mHostActivity;
    }

    public interface OnOverlayResultListener {
        public void onOverlayDisplayEnded(ResponseType type, String closeData);
    }
}
