/*
 * Shows a sign-in button that starts SVTAuth's login; the login result callback does nothing here.
 */
package se.norsazo.duo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;

/**
 * The profile screen's state without a signed-in user: a button that starts the login.
 */
public class NotSignedInFragment extends BaseFragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after a
     * configuration change or process death.
     */
    public NotSignedInFragment() { }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_profile_not_signed_in, container, false);
        // The profile screen hears the new user through its user-change listener.
        mMainView.findViewById(R.id.frg_profile_not_signed_in_button_sign_in)
                .setOnClickListener(v -> SVTAuth.getInstance().login((user, state, isAdequate) -> { }));
        return mMainView;
    }
}
