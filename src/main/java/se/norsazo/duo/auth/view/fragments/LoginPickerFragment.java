/*
 * Shows the login choices allowed by a JSON list of AuthMethod values in the "methods" argument,
 * and reports the user's choice on the default EventBus as LoginPickerResultEvent messages.
 * onCreate decodes the list with Gson. initializeUI, which runs from onCreateView and again from
 * onResume, hides every method button and then reveals one for each listed method. Picking a
 * method posts "loginMethodPicked" with that method, while the close and switch buttons post
 * "ShouldClose" and "ShouldSwitchToSignup" with no method.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.events.LoginPickerResultEvent;
import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.view.customviews.AuthGoogleButtonView;

/**
 * Fragment that displays the login options to the user. Post the loginMethodPicked event to notify
 * the authentication presenter of an event.
 */
public class LoginPickerFragment extends AuthFragmentBase {

    /**
     * Null when the "methods" entry is missing; then no method button is shown.
     */
    private ArrayList<AuthMethod> mMethods;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String json = getArguments().getString("methods");
            if (json != null) {
                Gson gson = new Gson();
                // The TypeToken carries the generic element type to Gson, so the list is built of
                // AuthMethod values rather than losing its type to erasure.
                Type methodListType = new TypeToken<ArrayList<AuthMethod>>(){}.getType();
                mMethods = gson.fromJson(json, methodListType);
            } else {
                mMethods = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.auth_fragment_login_picker, container, false);

        initializeUI();

        return mMainView;
    }

    private void initializeUI() {

        ImageButton closeButton = mMainView.findViewById(R.id.frg_auth_login_close_button);
        // initializeUI runs from both onCreateView and onResume on the same view, so the second
        // run stops here once the close listener exists; the setup below therefore happens once
        // for each inflated view.
        if (closeButton.hasOnClickListeners()) {
            // we check to see if we already set the close button listener somewhere before.
            return;
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LoginPickerResultEvent("ShouldClose", null));
            }
        });

        // connect with google button initialization
        AuthGoogleButtonView googleLoginButton = mMainView.findViewById(R.id.frg_auth_login_btn_google);
        RelativeLayout emailDivider = mMainView.findViewById(R.id.frg_auth_login_email_divider);
        Button emailLoginButton = mMainView.findViewById(R.id.frg_auth_login_btn_mail);

        // Everything is hidden first so that only the methods found in the list end up visible.
        googleLoginButton.setVisibility(View.GONE);
        emailDivider.setVisibility(View.GONE);
        emailLoginButton.setVisibility(View.GONE);

        // we properly initialize the UI elements corresponding to the login authentication methods supported
        if (mMethods != null) {
            boolean hasElements = mMethods.size() > 0;
            if (hasElements) {
                // Each entry is handled on its own; any value other than GOOGLE or EMAIL matches
                // no case and shows nothing.
                for (AuthMethod method : mMethods) {
                    switch (method) {
                        case GOOGLE:
                            // we enable the google authentication options in case it was enabled from the input methods list
                            googleLoginButton.setVisibility(View.VISIBLE);

                            googleLoginButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EventBus.getDefault().post(new LoginPickerResultEvent("loginMethodPicked", AuthMethod.GOOGLE));
                                }
                            });
                            break;
                        case EMAIL:
                            // we enable the email authentication options in case it was enabled from the input methods list
                            emailLoginButton.setVisibility(View.VISIBLE);
                            // The divider depends on the list size, not on which other methods are
                            // present: [GOOGLE, EMAIL] shows both buttons and the divider, while
                            // [EMAIL] shows the e-mail button alone.
                            if (mMethods.size() > 1) {
                                emailDivider.setVisibility(View.VISIBLE);
                            }
                            emailLoginButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EventBus.getDefault().post(new LoginPickerResultEvent("loginMethodPicked", AuthMethod.EMAIL));
                                }
                            });
                            break;
                    }
                }
            }
        }
        Button loginSwitch = mMainView.findViewById(R.id.frg_auth_login_switch_signup_button);
        // Html.fromHtml renders the markup held in the string resource before it is set as the
        // button text.
        loginSwitch.setText(Html.fromHtml(getString(R.string.auth_login_switch_to_signup_btn)));
        loginSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LoginPickerResultEvent("ShouldSwitchToSignup", null));
            }
        });
    }

    /*
        Lifecycle Interface
     */

    @Override
    public void onResume() {
        super.onResume();
        // After onCreateView on the same view, this call returns early at the close-button check.
        initializeUI();
    }

    @Override
    public void onDestroy() {
        // Releases the inflated view and the decoded method list.
        super.onDestroy();
        mMainView = null;
        mMethods = null;
    }
}
