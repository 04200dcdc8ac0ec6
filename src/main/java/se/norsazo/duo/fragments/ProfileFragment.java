/*
 * Shows a profile container whose child fragment switches between a not-signed-in view and a
 * signed-in view, depending on the current user from SVTAuth. The user is fetched each time the
 * view is created and again on refreshUserState, with a spinner shown during the fetch. A listener
 * registered with SVTAuth sends later user changes through the same handleUserDataChange path.
 * That listener is registered at most once per fragment instance and removed in onDestroy.
 */
package se.norsazo.duo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

import timber.log.Timber;

public class ProfileFragment extends BaseFragment {
    private static final String LOG_TAG = "ProfileFragment";

    private boolean mFirstUserFetched;
    private SVTAuth.UserChangeListener mListener;

    private RelativeLayout mPreloaderSpinner;

    public ProfileFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting with a null listener makes the first onCreateView register one.
        mListener = null;
        mFirstUserFetched = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Timber.tag(LOG_TAG).d("onCreateView");
        mMainView = inflater.inflate(R.layout.fragment_profile_master, container, false);

        mPreloaderSpinner = mMainView.findViewById(R.id.frg_profile_master_preloaderSpinner);

        // The null check stops view recreation on the same instance from registering a second
        // listener, and the one listener lives until onDestroy.
        if (mListener == null) {
            mListener = new SVTAuth.UserChangeListener(){
                @Override
                public void onUserChange(SVTUser user, SVTUser prevUser, GuardianApprovalState currentNagState) {
                    handleUserDataChange(user);
                }
            };
            SVTAuth.getInstance().addUserStateChangeListener(mListener);
        }

        // Fetches the user on every view creation, apart from the listener, so a child state is
        // shown even if no change event ever arrives.
        loadUserData();

        return mMainView;
    }

    protected void showPreLoaderSpinner() {
        // The spinner field is null before the view is inflated and after onDestroy, so both show
        // and hide are no-ops then.
        if (mPreloaderSpinner != null)
            mPreloaderSpinner.setVisibility(View.VISIBLE);
    }

    protected void hidePreLoaderSpinner() {
        if (mPreloaderSpinner != null)
            mPreloaderSpinner.setVisibility(View.GONE);
    }

    private void loadUserData() {

        Timber.tag(LOG_TAG).d("Loading user data...");

        showPreLoaderSpinner();
        // Both callbacks hide the spinner before routing to handleUserDataChange, and a failure is
        // handled exactly like a signed-out user by passing null.
        SVTAuth.getInstance().getUser(null, new SVTAuth.AuthUserResult() {
            @Override
            public void onSuccess(SVTUser svtUser, GuardianApprovalState guardianApprovalState, boolean isAdequate) {
                Timber.tag(LOG_TAG).d("Successfully loaded user data");

                hidePreLoaderSpinner();
                handleUserDataChange(svtUser);
            }
            @Override
            public void onFailure(SVTAuthError svtAuthError) {
                Timber.tag(LOG_TAG).d("Failure to load user data due to: %s", svtAuthError);

                hidePreLoaderSpinner();
                handleUserDataChange(null);
            }
        });
    }

    /**
     * Lets callers repeat the fetch, which shows the spinner again until the result arrives.
     */
    public void refreshUserState() {
        loadUserData();
    }

    private void handleUserDataChange(SVTUser svtUser) {
        // Auth callbacks can arrive after the fragment is detached, and getChildFragmentManager
        // fails on an unattached fragment, so nothing is changed then.
        if (isAdded()) {
            if (svtUser == null) {
                Timber.tag(LOG_TAG).d("handleUserDataChange : USER : NOT_SIGNED_IN");

                showProfileState(new NotSignedInFragment(), "NOT_SIGNED_IN");
            } else {
                Timber.tag(LOG_TAG).d("handleUserDataChange : USER : SIGNED_IN");

                showProfileState(new SignedInFragment(), "NOT_SIGNED_IN");
            }
        }
    }

    private void showProfileState(BaseFragment frg, String tag) {
        // Replace swaps out whatever child is in the container, so repeated calls leave only the
        // latest state fragment; commit schedules the change rather than running it at once.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frg_profile_master_container, frg, tag)
                .commit();
    }

    @Override
    public void onDestroy() {
        Timber.tag(LOG_TAG).d("onDestroy");
        super.onDestroy();

        if (mPreloaderSpinner != null)
            mPreloaderSpinner = null;

        // Unregistering stops SVTAuth from calling back into this destroyed fragment.
        if (mListener != null) {
            SVTAuth.getInstance().removeUserStateChangeListener(mListener);
            mListener = null;
        }
    }
}
