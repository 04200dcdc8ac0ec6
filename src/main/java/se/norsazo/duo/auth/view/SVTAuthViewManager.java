/*
 * Drives the auth screens shown inside one AuthMasterFrag dialog fragment, kept on a
 * FragmentManager under the tag "AuthMasterFragment". The first showPage creates that fragment
 * with the page as its initial page and posts its show; later calls while it is active hand each
 * page to it, storing the transition style and direction, which stay readable through the getters.
 * Display ids of shown pages are tracked so the current view can be queried, navigateBack reverses
 * the last direction, and close tears everything down. Error dialogs are built lazily on the root
 * activity and reused.
 */
package se.norsazo.duo.auth.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;
import java.util.Deque;

import se.norsazo.duo.auth.view.fragments.AuthFragmentBase;
import se.norsazo.duo.auth.view.fragments.AuthMasterFrag;
import se.norsazo.duo.helpers.SentryHelper;
import se.norsazo.duo.helpers.ToastHelper;

import timber.log.Timber;

public class SVTAuthViewManager {

    private final static String LOG_TAG = "SVTAuthViewManager";
    private FragmentManager mFragManager;
    private Activity mCurrentRootAct;
    private AuthMasterFrag mMainViewFragment;
    private boolean mIsActive = false;
    private AuthDialogImmersiveSafe mErrorDialog;
    private AuthFragmentBase mActiveFragment;
    /**
     * Set by navigateBack after it reverses the direction, so a run of back steps keeps one
     * reversed direction; showPage clears it.
     */
    private boolean mTransitionDirectionSwitchLocked;
    /**
     * Display ids of shown pages, oldest first and newest last, each held at most once.
     */
    private Deque<String> mViewIdStack;
    private AuthViewTransition mCurrentTransitionStyle;
    private int mCurrentTransitionDirection;
    private String mDisplayId;

    public SVTAuthViewManager(FragmentManager fragm, Activity rootAct) {

        mFragManager = fragm;
        mCurrentRootAct = rootAct; //Most root activity there is
        mTransitionDirectionSwitchLocked = false;
        mDisplayId = "";
        mViewIdStack = new ArrayDeque<>();

        // Reuses a master fragment already held under the tag, so later showPage calls transition
        // within it instead of creating a second one.
        Fragment mainFrag = mFragManager.findFragmentByTag("AuthMasterFragment");
        if (mainFrag != null) {
            mMainViewFragment = (AuthMasterFrag) mainFrag;
            mIsActive = true;
        }

    }

    public void showPage(AuthFragmentBase frg, int direction, AuthViewTransition transitionStyle, String displayId) {

        // With no active master fragment, the page becomes the initial page of a new one; a null
        // page is ignored while active.
        if (mIsActive && mMainViewFragment != null) {
            if (frg != null) {
                mTransitionDirectionSwitchLocked = false;
                Timber.tag(LOG_TAG).d("SVTAuthViewManager : showPage : caller : " + displayId + " : storing transitionStyle = " + transitionStyle.name());
                mCurrentTransitionDirection = direction;
                mCurrentTransitionStyle = transitionStyle;
                mMainViewFragment.transitionToPage(frg);
                mDisplayId = displayId;
                addViewDisplayId(displayId);
            }
        } else {
            //Can be a deep link coming into open a specific view on the main activity.
            //Transition directiom can be ignored in this case since it is irrelavant
            mDisplayId = displayId;
            addViewDisplayId(displayId);
            initialShow(frg);
        }
    }

    private void initialShow(AuthFragmentBase frg) {

        mIsActive = true;
        mCurrentTransitionStyle = AuthViewTransition.NONE;
        mCurrentTransitionDirection = AuthViewDirection.NODIR;
        mMainViewFragment = new AuthMasterFrag();
        mMainViewFragment.setInitialPage(frg);
        // Captured so the posted runnable can tell whether the field still points to this fragment
        // when it runs; if close() or a later initialShow replaces the field first, the show is
        // skipped.
        final AuthMasterFrag masterFrag = mMainViewFragment;

        (new Handler(Looper.getMainLooper()))
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMainViewFragment == masterFrag) {
                            masterFrag.show(mFragManager, "AuthMasterFragment");
                        }
                    }
                });

    }

    public void navigateBack() {
        if (!mTransitionDirectionSwitchLocked) {
            // Flips only once per run of back steps: after showPage with RIGHT, the first
            // navigateBack sets LEFT and locks, and a second one keeps LEFT rather than going back
            // to RIGHT.
            mCurrentTransitionDirection = getOppositeViewDirection(mCurrentTransitionDirection);
            mTransitionDirectionSwitchLocked = true;
        }
        if (mMainViewFragment != null) {
            mMainViewFragment.navigateBack();
        }

        // Does nothing when the stack is empty, e.g. after close().
        mViewIdStack.pollLast();
    }

    public void close() {
        mDisplayId = "";
        mViewIdStack.clear();
        hideCurrentErrorScreen();
        Timber.tag(LOG_TAG).d("close : mFragManager = %s", mFragManager);

        if (mIsActive) {
            Timber.tag(LOG_TAG).d("close : mIsActive = %s", mIsActive);

            mIsActive = false;
            // Before the posted show has run the fragment has no fragment manager to leave, and
            // clearing the field below keeps that show from running.
            if (mMainViewFragment.getFragmentManager() != null) {
                mMainViewFragment.dismissAllowingStateLoss();
            }
            mMainViewFragment = null;

        } else {
            // While inactive, the field tracks no fragment, so any master fragment under the tag
            // is looked up, removed at once with commitNow, and then dismissed.
            Fragment f = mFragManager.findFragmentByTag("AuthMasterFragment");
            if (f != null) {
                mFragManager.beginTransaction().remove(f).commitNowAllowingStateLoss();
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Same as showLoader(false); both do nothing when no master fragment exists.
     */
    public void showLoader(){
        if ( mMainViewFragment != null){
            mMainViewFragment.showIndeterminatePreLoader( false);
        }
    }

    public void showLoader(boolean hideSpinner){
        if ( mMainViewFragment != null){
            mMainViewFragment.showIndeterminatePreLoader( hideSpinner);
        }
    }

    public void hideLoader(){
        if ( mMainViewFragment != null){
            mMainViewFragment.hideIndeterminatePreLoader();
        }
    }

    public Point getScreenSize(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    private void addViewDisplayId(String displayId) {
        // Removing before adding keeps each id once and moves a revisited id to the end: with [a,
        // b, c], showing b gives [a, c, b]. The id must be non-null, since ArrayDeque rejects
        // null.
        mViewIdStack.remove(displayId);
        mViewIdStack.add(displayId);

    }

    public String getCurrentDisplayedViewId() {
        // Returns "" rather than null when no page has been recorded, such as after close().
        return mViewIdStack.size() > 0 ? mViewIdStack.getLast() : "";
    }

    public AuthViewTransition getCurrentTransitionStyle() {
        return mCurrentTransitionStyle;
    }

    public void setCurrentTransitionStyle(AuthViewTransition transitionStyle){
        mCurrentTransitionStyle = transitionStyle;
    }

    public int getCurrentTransitionDirection() {
        return mCurrentTransitionDirection;
    }

    public void displayErrorWithListener(String sTitle, String sMessage, String sPositiveBtnTxt, DialogInterface.OnClickListener dl) {

        if ( !initializeErrorDialog())
            return;

        mErrorDialog.showAlertDialog(sTitle, sMessage, sPositiveBtnTxt, dl);
    }

    public void displayCancelableErrorWithListener(String sTitle, String sMessage, String sPositiveBtnTxt, String sNegativeBtnText, DialogInterface.OnClickListener dl){
        if ( !initializeErrorDialog())
            return;
        mErrorDialog.showAlertDialog(sTitle, sMessage, sPositiveBtnTxt, sNegativeBtnText, dl);
    }

    public void displayError(String sTitle, String sMessage, String sOkButtonText) {
        if ( !initializeErrorDialog())
            return;
        mErrorDialog.showAlertDialog(sTitle, sMessage, sOkButtonText);
    }

    private boolean initializeErrorDialog(){
        // Without a root activity no dialog can be built, so the user gets a toast and the event
        // is logged to Sentry instead, and the caller shows nothing.
        if (mCurrentRootAct == null) {
            ToastHelper.showToast("Ett fel uppstod. Starta om Duo om appen beter sig konstigt");
            SentryHelper.logEvent("SVTAuthViewManager:displayError:noActivityError", new Exception());
            return false;
        }


        // Built once and reused for every error until hideCurrentErrorScreen drops it.
        if ( mErrorDialog == null)
            mErrorDialog = new AuthDialogImmersiveSafe(mCurrentRootAct, android.R.style.Theme_Material_Light_Dialog_NoActionBar);

        return true;
    }

    public void hideCurrentErrorScreen() {
        // Releases the builder's activity reference and forgets the builder, so the next error
        // builds a new one.
        if (mErrorDialog != null) {
            mErrorDialog.destroy();
            mErrorDialog = null;
        }
    }

    @AuthViewDirection.AnimationDirection
    public int getOppositeViewDirection(@AuthViewDirection.AnimationDirection int styleIn) {
        switch (styleIn) {
            case AuthViewDirection.UP:
                return AuthViewDirection.DOWN;
            case AuthViewDirection.DOWN:
                return AuthViewDirection.UP;
            case AuthViewDirection.RIGHT:
                return AuthViewDirection.LEFT;
            case AuthViewDirection.LEFT:
                return AuthViewDirection.RIGHT;
            // NODIR and any value outside the five constants come back unchanged.
            case AuthViewDirection.NODIR:
                return AuthViewDirection.NODIR;
            default:
                return styleIn;
        }

    }
}
