/*
 * Shows the signup choices allowed by a JSON list of AuthMethod values in the "methods" argument,
 * and reports the choice on the default EventBus as SignupPickerResultEvent messages. onCreate
 * decodes the list with Gson. initializeUI, which runs from onCreateView and again from onResume,
 * hides every method button and then reveals one for each listed method. A picked method is posted
 * as "signupMethodSelected" with that method, while the close and switch buttons post
 * "ShouldClose" and "ShouldSwitchToLogin" with no method.
 */
package se.norsazo.duo.auth.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.events.SignupPickerResultEvent;
import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.view.customviews.AuthGoogleButtonView;

import timber.log.Timber;

/**
 * Fragment that displays the different signup options to the user. Post the signupMethodSelected
 * event to notify the authentication presenter of a signup event.
 */
public class SignupPickerFragment extends AuthFragmentBase {

    private static final String LOG_TAG = "SignupPickerFragment";

    private boolean mViewInitialized;
    private ArrayList<AuthMethod> mMethods;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewInitialized = false;
        Timber.tag(LOG_TAG).d("onCreate");
        // getArguments() is used without a null check, so arguments must be set before onCreate; a
        // missing "methods" key only leaves mMethods null, which shows no method button.
        String json = getArguments().getString("methods");
        if (json != null) {
            Gson gson = new Gson();
            // The TypeToken keeps the generic element type, so Gson builds a list of AuthMethod
            // values.
            Type methodListType = new TypeToken<ArrayList<AuthMethod>>(){}.getType();
            mMethods = gson.fromJson(json, methodListType);
        } else {
            mMethods = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.auth_fragment_signup_picker, container, false);
        initializeUI();

        return mMainView;
    }

    private void initializeUI() {

        ImageButton closeButton = mMainView.findViewById(R.id.frg_auth_signup_close_button);
        // The view built in onCreateView already has its close listener when onResume calls this
        // again, so that second run stops here and the setup below happens once for each inflated
        // view.
        if (closeButton.hasOnClickListeners()) {
            Timber.tag(LOG_TAG).d("HAS CLICK LISTENERS");
            // we check to see if we already set the close button listener somewhere before.
            return;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new SignupPickerResultEvent("ShouldClose", null));
            }
        });

        AuthGoogleButtonView googleSignupButton = mMainView.findViewById(R.id.frg_auth_signup_btn_google);
        RelativeLayout emailDivider = mMainView.findViewById(R.id.frg_auth_signup_email_divider);
        Button emailSignupButton = mMainView.findViewById(R.id.frg_auth_signup_mail);

        // Everything is hidden first so that only the listed methods end up visible.
        googleSignupButton.setVisibility(View.GONE);
        emailDivider.setVisibility(View.GONE);
        emailSignupButton.setVisibility(View.GONE);

        if (mMethods != null) {
            boolean hasElements = mMethods.size() > 0;
            if (hasElements) {
                // Entries are handled one by one; any value other than GOOGLE or EMAIL matches no
                // case and shows nothing.
                for (AuthMethod method : mMethods) {
                    switch (method) {
                        case GOOGLE:
                            // we enable the google authentication options in case it was enabled from the input methods list
                            googleSignupButton.setVisibility(View.VISIBLE);
                            googleSignupButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EventBus.getDefault().post(new SignupPickerResultEvent("signupMethodSelected", AuthMethod.GOOGLE));
                                }
                            });
                            break;
                        case EMAIL:
                            // we enable the email authentication options in case it was enabled from the input methods list
                            emailSignupButton.setVisibility(View.VISIBLE);
                            // The check counts entries, not distinct methods: [GOOGLE, EMAIL]
                            // shows the divider, [EMAIL] does not, and [EMAIL, EMAIL] would also
                            // show it.
                            if (mMethods.size() > 1) {
                                emailDivider.setVisibility(View.VISIBLE);
                            }
                            emailSignupButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EventBus.getDefault().post(new SignupPickerResultEvent("signupMethodSelected", AuthMethod.EMAIL));
                                }
                            });

                            break;
                    }
                }
            }
        }

        TextView loginSwitch = mMainView.findViewById(R.id.frg_auth_signup_switch_login_button);
        loginSwitch.setText(Html.fromHtml(getString(R.string.auth_signup_button_switch_to_login)));
        // Posts "ShouldSwitchToLogin" with no method; the log lines mark the click in the debug
        // output.
        loginSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.tag(LOG_TAG).d(" ");
                Timber.tag(LOG_TAG).d("/////////////////////////////////////////////////////////////////////");
                Timber.tag(LOG_TAG).d("1 : onClick : SignupPickerFragment : FIRE : SHOULD_SWITCH_TO_LOGIN");
                EventBus.getDefault().post(new SignupPickerResultEvent("ShouldSwitchToLogin", null));
            }
        });
    }

    /*
        Lifecycle Interface
     */

    @Override
    public void onResume() {
        super.onResume();
        // After onCreateView on the same view, initializeUI returns early at the close-button
        // check.
        initializeUI();
        Timber.tag(LOG_TAG).d("onResume");
    }

    @Override
    public void onDestroy() {
        Timber.tag(LOG_TAG).d("onDestroy");
        // Releases the inflated view and the decoded method list.
        super.onDestroy();
        mMainView = null;
        mMethods = null;
    }

}
