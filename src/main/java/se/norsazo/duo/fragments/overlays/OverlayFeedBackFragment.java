/*
 * Shows a feedback form in an overlay where the user picks a topic, writes a message and may give
 * an email, then sends it with app and device details through FeedbackApiClient. onCreate fixes
 * the app name for the heading. onCreateView inflates the layout and defers initializeUI to the
 * first layout pass, which fills the form from the arguments and from the signed-in user. The send
 * button runs isOkToSend and then sendFeedback, which builds the payload in getFeedback and
 * getProperties and reports the outcome in dialogs. onDestroy nulls the view fields, and the
 * asynchronous callbacks check those fields so they do nothing once the fragment is gone.
 */
package se.norsazo.duo.fragments.overlays;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.achievements.DuoAchievement;
import se.norsazo.duo.analytics.SVTAnalyticsManager;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.auth.services.serviceresources.SVTUserAccount;
import se.norsazo.duo.helpers.DialogImmersiveSafe;
import se.norsazo.duo.helpers.DuoComInitHelper;
import se.norsazo.duo.helpers.StringHelper;
import se.norsazo.duo.helpers.SysHelper;
import se.norsazo.duo.helpers.WebViewHelpers;
import se.norsazo.duo.helpers.overlay.OverlayManager;
import se.norsazo.duo.http.FeedbackApiClient;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

import timber.log.Timber;

public class OverlayFeedBackFragment extends OverlayBaseFrag {

    private static final String LOG_TAG = OverlayFeedBackFragment.class.getSimpleName();

    private ScrollView mRootV;
    private Spinner mTopicSpinner;
    private String mParentAppName;
    private EditText mMgsEdit;
    private EditText mEmailEdit;

    /**
     * Topics in spinner order, without the hint entry; a topic's index here is also its spinner
     * position, which the "topic" argument lookup and topicIsError depend on.
     */
    private List<String> mTopicsList;
    private SVTAnalyticsManager analyticsManager = new SVTAnalyticsManager();
    // ////////////////////////////////////////////////////////////////////////////
    // //////////////  LIFECYCLE METHODS /////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////

    // --------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity title is the default name; a non-null "title" argument below replaces it.
        mParentAppName = getActivity().getTitle().toString();

        Bundle args = this.getArguments();
        if (args != null)
        {
            String appName = args.getString("title");
            if( appName != null){
                mParentAppName = appName;
            }
        }

        // track pageView
        analyticsManager.trackNativeClick("feedback");

    }

    // --------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootV = inflater.inflate(R.layout.fragment_overlay_feedback, container, false);

        mRootV = rootV.findViewById(R.id.frg_feedback_root);
        // Any touch on the root scroll view closes the soft keyboard, so tapping outside a text
        // field dismisses it.
        mRootV.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls
                // and its children still receive the event.
                return false;
            }
        });

        // The listener stays registered and fires on every layout pass, but the mViewInitialized
        // guard in initializeUI means only the first call builds the UI.
        mRootV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initializeUI();
            }
        });

        return rootV;
    }

    private void initializeUI() {
        if (!mViewInitialized) {
            mViewInitialized = true;

            LinearLayout mainWrapper = mRootV.findViewById(R.id.frg_feedback_linear_wrapper);
            ViewGroup.MarginLayoutParams mainWrapperLayoutParams = (ViewGroup.MarginLayoutParams) mainWrapper.getLayoutParams();

            SysHelper.getScreenHeight();
            int realigth = SysHelper.getRealScreenSize(getActivity()).heigth;

            TextView heading = mRootV.findViewById(R.id.frg_feedback_heading);
            // The heading is the base heading, a space, the app name and a question mark.
            heading.setText(getString(R.string.feedback_base_heading).concat(" ").concat(mParentAppName).concat("?"));

            TextView infoText = mRootV.findViewById(R.id.frg_feedback_info);
            // The info text ends with the device model and Android release from
            // getAndroidInfoString.
            infoText.setText(getString(R.string.feedback_base_info).concat(" ").concat(getAndroidInfoString()));

            // This must run before the argument block, because that block uses mTopicsList and
            // mTopicSpinner, which are created here.
            initializeTopicsSpinner();

            mMgsEdit = mRootV.findViewById(R.id.frg_feedback_msg);
            mEmailEdit = mRootV.findViewById(R.id.frg_feedback_email);

            Bundle args = this.getArguments();
            if (args != null)
            {
                mMgsEdit.setText(args.getString("message"));
                mEmailEdit.setText(args.getString("email"));
                // indexOf gives -1 for a missing or unknown topic, and the spinner then stays on
                // the hint.
                int topicIndex = mTopicsList.indexOf(args.getString("topic"));
                if(topicIndex >= 0){
                    mTopicSpinner.setSelection(topicIndex);
                }
            }

            // This runs after the arguments are applied, and the callback only fills an empty
            // field, so an "email" argument takes precedence over the account email.
            setEmailFromUser();

            Button pillbutton = mRootV.findViewById(R.id.pillbutton);
            pillbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A false result means either the form was rejected or the send-without-email
                    // dialog will call sendFeedback itself, so the button never sends twice.
                    if(isOkToSend())
                        sendFeedback();
                }
            });
        }
    }


    private void setEmailFromUser() {
        // The lookup is asynchronous and may return after onDestroy, which is why the callback
        // checks mEmailEdit for null before using it.
        SVTAuth.getInstance().getUser(null, new SVTAuth.AuthUserResult() {
            @Override
            public void onSuccess(SVTUser svtUser, GuardianApprovalState state, boolean isAdequate) {

                if(mEmailEdit != null && mEmailEdit.getText().toString().equals("") && svtUser != null) {
                    SVTUserAccount emailAccount = svtUser.getAccountForKey("email");
                    if (emailAccount != null) {
                        String userEmail = emailAccount.value;
                        // If account, prefill user-email
                        mEmailEdit.setText(userEmail);
                    }
                }
            }

            // On failure the email field is left as the user or the arguments set it.
            @Override
            public void onFailure(SVTAuthError svtAuthError) {

            }
        });
    }

    // --------------------------------------------------------------------------------
    private boolean isOkToSend() {

        Adapter adapter = mTopicSpinner.getAdapter();

        // The adapter hides the hint, so its count equals the hint's position. With two topics
        // plus the hint, getCount is 2 and the hint sits at position 2, so a selected position of
        // 2 means no topic was chosen.
        if(adapter.getCount() == mTopicSpinner.getSelectedItemPosition())
        {
            getDialog().showAlertDialog(getString(R.string.feedback_no_topic_selected_heading)
                    , getString(R.string.feedback_no_topic_selected)
                    , getString(R.string.feedback_sent_dialog_button_ok));

            return false;
        }

        // Message finns eller vi skickar inte..
        if( TextUtils.isEmpty(mMgsEdit.getText().toString().trim()))
        {
            // The message is trimmed before the check, so whitespace only counts as empty; the
            // email check below is not trimmed.
            getDialog().showAlertDialog(getString(R.string.feedback_empty_msg_field_heading)
                    , getString(R.string.feedback_empty_msg_field_running)
                    , getString(R.string.feedback_sent_dialog_button_ok));
            return false;
        }

        // An empty email passes for a topic other than an error report. For an error report the
        // user is asked to confirm sending without an email.
        if( TextUtils.isEmpty(mEmailEdit.getText()))
        {
            if (topicIsError())
            {
                getDialog().showCanelableAlertDialogWithListener(
                        getString(R.string.feedback_required_email_heading)
                        , getString(R.string.feedback_required_email_running)
                        , getString(R.string.feedback_sent_dialog_button_without_email)
                        , getString(R.string.feedback_sent_dialog_button_cancel)
                        , (dialog, which) -> {
                            // If the user chose to send without email, we still send the feedback
                            if(which == DialogInterface.BUTTON_POSITIVE)
                            {
                                sendFeedback();
                            }
                        });
                // Returning false keeps the click handler from sending; the send happens only if
                // the user presses the positive button in the dialog.
                return false;
            }
        }
        else if( ! StringHelper.isValidEmail(mEmailEdit.getText()))
        {
            // A non-empty email that fails validation blocks sending whatever the topic.
            getDialog().showAlertDialog(getString(R.string.feedback_invalid_email_heading)
                    , getString(R.string.feedback_invalid_email_running)
                    , getString(R.string.feedback_sent_dialog_button_ok));
            return false;
        }

        return true;
    }

    private boolean topicIsError() {
        // ArrayAdapter uses the position as the item id, so id 1 is the second entry of
        // mTopicsList, "Rapportera ett fel".
        return mTopicSpinner.getSelectedItemId() == 1;
    }


    // --------------------------------------------------------------------------------
    private void initializeTopicsSpinner() {

        Context context = getContext();

        mTopicSpinner = mRootV.findViewById(R.id.frg_feedback_topic);

        // The list is built only when it is null; onDestroy sets it back to null.
        if(mTopicsList == null) {
            mTopicsList = new LinkedList<>();

            mTopicsList.add("Ge feedback");
            mTopicsList.add("Rapportera ett fel");
        }

        // The hint goes into a copy, so mTopicsList keeps only real topics and its indexes still
        // match spinner positions.
        List<CharSequence> array = new ArrayList<>(mTopicsList);
        array.add("Välj ämne...");

        // The last entry is the hint and is hidden from the drop-down list
        ArrayAdapter<CharSequence> adapterSpinner = new ArrayAdapter<CharSequence>(context, R.layout.feedback_spinner_item, array) {

            @Override
            public int getCount() {
                // The count drops the last (hint) entry, so 3 items give 2 rows in the drop-down.
                // Math.max keeps an empty list at 0 rather than -1.
                return Math.max(super.getCount() - 1, 0);
            }
        };

        adapterSpinner.setDropDownViewResource(R.layout.feedback_spinner_dropdown_item);
        mTopicSpinner.setAdapter(adapterSpinner);
        // The hint, the last position, is selected at first, so isOkToSend rejects the form until
        // the user picks a topic.
        mTopicSpinner.setSelection(array.size() - 1);
    }

    // --------------------------------------------------------------------------------
    private void sendFeedback() {

        Button pillbutton = mRootV.findViewById(R.id.pillbutton);

        pillbutton.setText(R.string.feedback_sending);
        // The button is disabled while the request is in flight so repeated taps cannot send the
        // same feedback again; the failure callback enables it again.
        pillbutton.setEnabled(false);

        OverlayManager.getInstance().showPreLoaderSpinner();

        FeedbackApiClient.Feedback fb = getFeedback();

        Timber.tag(LOG_TAG).d("Feedback : %s", fb.toString());

        FeedbackApiClient.INSTANCE.sendFeedback(
                fb,
                ()-> {
                    // mRootV is null after onDestroy, so a response that arrives late skips the
                    // achievement and the dialogs.
                    if (getDialog() != null && mRootV != null) {

                        // Unlock duo achievement if user did not report a bug
                        if (!topicIsError()) {
                            // The topic is read from the spinner when the response arrives, not
                            // when the send started.
                            DuoApp.getAchievementService().unlockDuoAchievement(DuoAchievement.KONSTRUKTIV_KRITIK);
                        }

                        Timber.tag(LOG_TAG).d("OverlayFeedBackFragment :: FeedbackApiClient.sendFeedback : SUCCESS");

                        getDialog().showAlertDialogWithListener(getString(R.string.feedback_sent_dialog_heading),
                                getString(R.string.feedback_sent_dialog_message),
                                getString(R.string.overlay_button_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The main activity closes the overlay only when the user
                                        // confirms and the fragment still has its view.
                                        if (getDialog() != null && mRootV != null) {
                                            // Hiding feedback fragment with method in activity
                                            ((DuoMainActivity) getActivity()).hideFeedback();
                                        }
                                    }
                                });
                    }
                    // Each callback must return a value, so the lambdas end with return null.
                    return null;
                },
                ()-> {
                    if (getDialog() != null && mRootV != null) {

                        // The preloader is hidden and the button text restored so the user can try
                        // again.
                        OverlayManager.getInstance().hidePreLoaderSpinner();
                        Timber.tag(LOG_TAG).e("OverlayFeedBackFragment :: FeedbackApiClient.sendFeedback : FAILURE");

                        pillbutton.setText(R.string.feedback_submit);
                        pillbutton.setEnabled(true);

                        getDialog().showAlertDialog(getString(R.string.feedback_error_sending_heading)
                                , getString(R.string.feedback_error_sending_running)
                                , getString(R.string.overlay_button_ok));
                    }
                    return null;
                });
    }

    // --------------------------------------------------------------------------------
    private DialogImmersiveSafe getDialog() {
        // Each call creates a new dialog helper bound to the current activity.
        return new DialogImmersiveSafe(getActivity());
    }


    private FeedbackApiClient.Feedback getFeedback() {
        String textMsg = mMgsEdit.getText().toString();
        // The title is built from the start of the message by getTitleText.
        String textTitle = getTitleText(textMsg);
        String textEmail = mEmailEdit.getText().toString();

        Timber.tag(LOG_TAG).d("Feedback textTitle = %s", textTitle);

        // An empty email is replaced by a fixed address so the Feedback always carries one.
        // sendEmail records whether the user gave an email, and getProperties uses it.
        boolean sendEmail = TextUtils.isEmpty(textEmail) ? false : true;
        if(!sendEmail)
        {
            textEmail = "app-user@example.com";
        }

        return new FeedbackApiClient.Feedback(textEmail, textTitle, textMsg, getProperties(sendEmail));
    }

    private Map<String, String> getProperties(boolean sendMail) {
        Map<String, String> properties = new HashMap<>();

        // The user's font scale is sent as a string, for example "1.3".
        float fontScale = getResources().getConfiguration().fontScale;

        properties.put("Duo-version", DuoComInitHelper.getAppDebugInfoVersionString());
        properties.put("Enhet", "[Android] " + Build.VERSION.RELEASE + " " + Build.MODEL);
        // The app name from onCreate is sent inside square brackets.
        properties.put("App", "[" + mParentAppName + "]");
        properties.put("Fontskalning", Float.toString(fontScale));
        properties.put("Inloggad", getLoggedInState() );
        properties.put("Webvy", WebViewHelpers.getInfoAboutCurrentlyUsedWebView());
        // The cast holds because every topic and the hint are String literals.
        properties.put("Typ", (String) mTopicSpinner.getSelectedItem() );

        if(!sendMail)
        {
            // This entry is added only when the user gave no email.
            properties.put("[Mail", "NO]");
        }

        // Only the error-report topic adds the device id.
        if(topicIsError()) {
            // Bug reports include the device id
            properties.put("uuid", DuoApp.getDevicePreferences().getDeviceId());
        }

        return properties;
    }

    // --------------------------------------------------------------------------------
    private String getTitleText(String textMsg) {
        // A 45-character message gives "Duo - " plus its first 30 characters; a message of 30
        // characters or fewer is used whole.
        if( textMsg.length() > 30)
        {
            textMsg = textMsg.substring(0, 30);
        }

        return "Duo - ".concat(textMsg);
    }


    private String getAndroidInfoString() {

        // The result has the form "<model> Android <release>".
        String androidInfo = Build.MODEL;
        androidInfo = androidInfo.concat(" Android ");
        androidInfo = androidInfo.concat(Build.VERSION.RELEASE);

        return androidInfo;
    }

    private String getLoggedInState() {
        // isLoggedIn is unboxed, and the result maps to "Ja" or "Nej".
        Boolean loggedInState = SVTAuth.getInstance().isLoggedIn();
        return loggedInState ? "Ja" : "Nej";
    }

    // ////////////////////////////////////////////////////////////////////////////
    // //////////////  INTERFACE /////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onWarnAndCheckForPermissionToClose() {
        Timber.tag(LOG_TAG).d("Feedback onWarnAndCheckForPermissionToClose" );
        // No check for unsent content, closing is always allowed
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.tag(LOG_TAG).d("Feedback onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.tag(LOG_TAG).d("Feedback onStop");
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.tag(LOG_TAG).d("Feedback onResume");
    }

    @Override
    public void onDestroy() {
        Timber.tag(LOG_TAG).d("Feedback onDestroy");

        // The keyboard is hidden before mRootV is nulled, because that call needs the root view's
        // window token.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mRootV.getWindowToken(), 0);

        // Nulling these fields is what the null checks in the asynchronous callbacks detect.
        mRootV = null;
        mTopicSpinner = null;
        mParentAppName = null;
        mMgsEdit = null;
        mEmailEdit = null;
        mTopicsList = null;

        super.onDestroy();
    }

}
