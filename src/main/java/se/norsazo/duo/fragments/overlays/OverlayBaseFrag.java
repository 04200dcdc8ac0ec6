/*
 * Gives overlay fragments their shared base. It holds the OverlayScreen passed through setDetails,
 * the root ScrollView, and a once-only init flag that subclasses check in their own initializeUI.
 * It answers true to every close-permission check, and onDestroy drops the screen details and root
 * view references before the framework teardown.
 */
package se.norsazo.duo.fragments.overlays;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import se.norsazo.duo.helpers.overlay.OverlayScreen;

public class OverlayBaseFrag extends Fragment implements OverlayFragment
{
    protected View mMainView;
    protected ScrollView mRootView;
    protected OverlayScreen mScreenDetails;
    protected boolean mViewInitialized;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting per created instance lets each subclass's initializeUI run exactly once.
        mViewInitialized = false;
    }

    @Override
    public void setDetails(OverlayScreen od) {
        this.mScreenDetails = od;
    }

    @Override
    public boolean onWarnAndCheckForPermissionToClose() {
        // Always allows closing; subclasses may override this to warn or refuse.
        return true;
    }

    /**
     * Static so anonymous layout listeners can remove themselves from the view tree they were
     * added to.
     */
    protected static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    @Override
    public void onDestroy() {
        // Releases the screen details and view references held by this fragment.
        if (mScreenDetails != null)
            mScreenDetails = null;
        if (mRootView != null)
            mRootView = null;
        super.onDestroy();
    }
}
