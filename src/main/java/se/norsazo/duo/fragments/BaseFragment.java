/*
 * Root class for app fragments, sharing the inflated root view field and a status bar hook.
 */
package se.norsazo.duo.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's own screens; mMainView is the root view a subclass inflates.
 */
public class BaseFragment extends Fragment {
    protected View mMainView;

    /**
     * Applies the screen's status bar colour; screens that have one override this.
     */
    public void useStatusBarColor() {
    }
}
