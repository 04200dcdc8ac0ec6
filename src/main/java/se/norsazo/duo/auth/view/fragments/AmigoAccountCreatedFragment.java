/*
 * Shows a form prefilled from the AmigoProfile passed under the "profile" argument and lets the
 * user confirm edited username, first name and last name, or skip. Either choice is posted as an
 * AmigoAccountUpdatedEvent on EventBus, and a null profile means the user chose later. Creating
 * the view hides the shared loader.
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
import se.norsazo.duo.auth.events.AmigoAccountUpdatedEvent;
import se.norsazo.duo.auth.services.serviceresources.AmigoProfile;
import se.norsazo.duo.auth.view.customviews.form.AuthFormManager;
import se.norsazo.duo.auth.view.customviews.form.IFormComponent;

import timber.log.Timber;

public class AmigoAccountCreatedFragment extends AuthFragmentBase {
    private static final String LOG_TAG = AmigoAccountCreatedFragment.class.getSimpleName();
    /**
     * Argument key for the profile; onCreateView reads the same "profile" literal.
     */
    public static final String PROFILE_ARG = "profile";
    private AuthFormManager mFormManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.tag(LOG_TAG).d("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SVTAuth.getInstance().getViewManager().hideLoader();

        // Inflate the layout for this fragment
        View view = mMainView = inflater.inflate(R.layout.auth_fragment_amigo_account_created, container, false);

        Bundle args = getArguments();
        // The argument must hold a Serializable AmigoProfile, because setFormFromProfile
        // dereferences it.
        AmigoProfile profile = (AmigoProfile) args.getSerializable("profile");

        // Render the button text as HTML
        Button btnAccountCreatedConfirmLater = view.findViewById(R.id.frg_auth_login_amigo_account_later_button);
        // Re-renders the button's layout text as HTML.
        btnAccountCreatedConfirmLater.setText(Html.fromHtml(btnAccountCreatedConfirmLater.getText().toString()));

        // Runs before mFormManager exists; this is fine because the confirm listener reads the
        // manager only on click.
        initializeUI();

        // The field keys registered here must match those used in setFormFromProfile and
        // getAmigoProfileUpdate.
        mFormManager = new AuthFormManager();
        mFormManager.add("username", (IFormComponent) view.findViewById(R.id.frg_auth_amigo_username));
        mFormManager.add("firstName", (IFormComponent) view.findViewById(R.id.frg_auth_amigo_firstname));
        mFormManager.add("lastName", (IFormComponent) view.findViewById(R.id.frg_auth_amigo_lastname));

        setFormFromProfile(profile);

        return mMainView;
    }

    private void setFormFromProfile(AmigoProfile profile) {
        mFormManager.get("username").setText(profile.getUsername());
        mFormManager.get("firstName").setText(profile.getFirstName());
        mFormManager.get("lastName").setText(profile.getLastName());
    }

    private void initializeUI() {
        // Button - activate account
        Button btnAccountCreatedConfirmButton = mMainView.findViewById(R.id.frg_auth_account_created_confirm_button);
        Button btnAccountCreatedConfirmLater = mMainView.findViewById(R.id.frg_auth_login_amigo_account_later_button);

        // onResume calls initializeUI again, so listeners are attached only when none exist,
        // avoiding duplicate events.
        if (!btnAccountCreatedConfirmButton.hasOnClickListeners()) {
            btnAccountCreatedConfirmButton.setOnClickListener(v -> {
                Timber.tag(LOG_TAG).d("confirm click");
                // Posts only when every registered field validates; otherwise nothing is sent.
                if (mFormManager.validate()) {
                    EventBus.getDefault().post(new AmigoAccountUpdatedEvent(getAmigoProfileUpdate()));
                }
            });
        }

        if (!btnAccountCreatedConfirmLater.hasOnClickListeners()) {
            // A null profile signals that the user postponed the update.
            btnAccountCreatedConfirmLater.setOnClickListener(v -> EventBus.getDefault().post(new AmigoAccountUpdatedEvent(null)));
        }
    }

    private AmigoProfile getAmigoProfileUpdate() {
        // Builds a new profile from the current field text only; properties outside the three form
        // fields keep AmigoProfile's defaults.
        AmigoProfile amigoProfile = new AmigoProfile();
        amigoProfile.setUsername(mFormManager.get("username").getText());
        amigoProfile.setFirstName(mFormManager.get("firstName").getText());
        amigoProfile.setLastName(mFormManager.get("lastName").getText());
        return amigoProfile;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        initializeUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mMainView = null;
    }
}
