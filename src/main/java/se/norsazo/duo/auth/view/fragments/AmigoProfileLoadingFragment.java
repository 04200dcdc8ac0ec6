/*
 * Shows the shared loader while an Amigo profile is being fetched. On an error it swaps the loader
 * text for an inline error panel and wires Retry and Ignore to post HandleAmigoLoaderEventError
 * with true or false, instead of opening the base error dialog.
 */
package se.norsazo.duo.auth.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.HandleAmigoLoaderEventError;
import se.norsazo.duo.auth.resources.SVTAuthError;

import timber.log.Timber;

public class AmigoProfileLoadingFragment extends AuthFragmentBase {
    private static final String LOG_TAG = AmigoProfileLoadingFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.tag(LOG_TAG).d("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Show loader
        SVTAuth.getInstance().getViewManager().showLoader();

        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.auth_fragment_amigo_loader, container, false);

        // Render the button text as HTML
        Button ignoreButton = mMainView.findViewById(R.id.auth_form_loader_ignore_button);
        // The ignore button's layout text is rendered as HTML.
        ignoreButton.setText(Html.fromHtml(ignoreButton.getText().toString()));

        return mMainView;
    }

    /**
     * Overrides the base dialog handling with an inline error, so the error type is not used here.
     */
    @Override
    public void handleError(SVTAuthError svtAuthError) {
        SVTAuth.getInstance().getViewManager().hideLoader();

        showError();

        Button btnRetry = mMainView.findViewById(R.id.auth_form_loader_retry_button);
        // true asks for a retry and false for ignoring the error; listeners are reassigned on each
        // error, replacing earlier ones.
        btnRetry.setOnClickListener(v -> EventBus.getDefault().post(new HandleAmigoLoaderEventError(true)));

        Button btnIgnore = mMainView.findViewById(R.id.auth_form_loader_ignore_button);
        btnIgnore.setOnClickListener(v -> EventBus.getDefault().post(new HandleAmigoLoaderEventError(false)));
    }

    private void showError() {
        View svgView = mMainView.findViewById(R.id.frg_auth_amigo_error_mainwrapper);
        // Shows the error panel and removes the loader text from the layout.
        svgView.setVisibility(View.VISIBLE);

        View loaderTextView = mMainView.findViewById(R.id.auth_form_loader_text);
        loaderTextView.setVisibility(View.GONE);
    }
}
