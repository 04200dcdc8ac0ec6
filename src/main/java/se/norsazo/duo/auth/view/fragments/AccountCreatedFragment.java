/*
 * Account-created screen that clears the auth loader when its view is built and posts
 * AuthAccountCreatedEvent for subscribers when the user continues.
 */
package se.norsazo.duo.auth.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AuthAccountCreatedEvent;

/**
 * Confirms that a new account was created; continue goes on with the flow.
 */
public class AccountCreatedFragment extends AuthFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, including after recreation.
        SVTAuth.getInstance().getViewManager().hideLoader();
        mMainView = inflater.inflate(R.layout.auth_fragment_account_created, container, false);
        // A plain post, not sticky, so only subscribers registered at the moment of the click hear
        // it.
        mMainView.findViewById(R.id.frg_auth_account_created_continue_button)
                .setOnClickListener(v -> EventBus.getDefault().post(new AuthAccountCreatedEvent()));
        return mMainView;
    }
}
