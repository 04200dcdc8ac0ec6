/*
 * Builds and holds the catalogue of overlay sets the app can show, each keyed by a set ID and
 * holding one or more screens. initStore fills the catalogue once, addSet stores each set and
 * marks which screens have a following screen, and getSet looks one up. When a screen is
 * displayed, getOverlayFragment turns its screen ID into a fragment instance, and getOverlayStyle
 * chooses the corner style from the set ID. IDs are plain strings, so those used in populateSets
 * must match the switch cases exactly.
 */
package se.norsazo.duo.helpers.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import se.norsazo.duo.R;
import se.norsazo.duo.fragments.overlays.LoginRequiredFragment;
import se.norsazo.duo.fragments.overlays.OverlayAudioPermission;
import se.norsazo.duo.fragments.overlays.OverlayAudioSync;
import se.norsazo.duo.fragments.overlays.OverlayAudioSyncHelp;
import se.norsazo.duo.fragments.overlays.OverlayDefaultFragment;
import se.norsazo.duo.fragments.overlays.OverlayFeedBackFragment;
import se.norsazo.duo.fragments.overlays.OverlayFragment;
import se.norsazo.duo.fragments.overlays.OverlayGenYesNoFragment;
import se.norsazo.duo.fragments.overlays.OverlayNotificationIntroFragment;
import se.norsazo.duo.fragments.overlays.OverlayStyle;
import se.norsazo.duo.fragments.overlays.OverlaySubAppMinVersionFragment;
import se.norsazo.duo.fragments.overlays.OverlayVerifyFragment;
import se.norsazo.duo.web.fragments.OverlayProfileWebViewFragment;

import timber.log.Timber;

public class OverlayStore {
    /**
     * Maps each set ID to its set; there is one entry per ID, and a later addSet with the same ID
     * replaces the earlier entry.
     */
    private Map<String, OverlaySetBase> mSetLibrary;

    private final static String LOG_TAG = OverlayStore.class.getSimpleName();

    public OverlayStore () {
        mSetLibrary = new HashMap<String, OverlaySetBase>();
    }

    /**
     * Must run once OverlayManager can supply strings, dp-to-pixel conversion and a host activity,
     * because building the sets uses all three. Until it runs, getSet returns null for every ID.
     */
    public void initStore() {
        populateSets();
    }

    /**
     * Each block builds one set, sizes or styles it, adds its screens and only then calls addSet.
     * The order matters because addSet marks hasNext only on screens already in the set. Screen
     * IDs created here are the same keys getOverlayFragment switches on.
     */
    private void populateSets() {
        OverlayManager oManager = OverlayManager.getInstance();

        // Set : login reqired
        // The width of this overlay is not default, but 0.85 of the user devices width.
        // The dimension is set on OverlaySetBase.
        OverlaySet loginRequired = new OverlaySet("loginRequired", true);
        // Height is 300 dp converted to pixels and truncated to int by the cast.
        loginRequired.setScreenDimension(new OverlayDimension(0.85f, (int)oManager.convertDpToPixel(300)));
        OverlayScreen loginRequiredScreen = new OverlayScreen("loginRequiredScreen");
        loginRequired.addScreen(loginRequiredScreen);
        this.addSet(loginRequired);
        // End Set : login reqired
        // ---------------------------------------------
        // Set : sof denied mic permission
        OverlaySetBase softDeniedSet = new OverlaySet_ErrorMicSoftDenied("microphonePermissionSoftDenied", true);
        this.addSet(softDeniedSet);
        // End Set : sof denied mic permission
        // ---------------------------------------------
        // Set : permanently denied mic permission
        OverlaySet permanentDeniedSet = new OverlaySet("microphonePermDeniedPermanently", true);
        // This screen carries both an action button label and a cancel message, and its ID maps to
        // OverlayAudioPermission in getOverlayFragment.
        OverlayScreen screenPermanentDeniedDetails = new OverlayScreen("micDeniedPermanentlyDetails");
        screenPermanentDeniedDetails.setImageRef(R.drawable.duo_microphone_android);
        screenPermanentDeniedDetails.setHeading(oManager.getString(R.string.overlay_mic_permision_need_reset_title));
        screenPermanentDeniedDetails.setRunningText(oManager.getString(R.string.overlay_mic_permision_need_reset_running));
        screenPermanentDeniedDetails.setButtonText(oManager.getString(R.string.overlay_mic_permision_need_reset_button_go_settings));
        screenPermanentDeniedDetails.setCancelMsg(oManager.getString(R.string.overlay_mic_permision_need_reset_button_cancel_decide_later));
        permanentDeniedSet.addScreen(screenPermanentDeniedDetails);
        this.addSet(permanentDeniedSet);
        // End Set : permanently denied mic permission
        // ---------------------------------------------
        // Set : request notification permission
        OverlaySet notificationPermission = new OverlaySet("pushNotificationPermission", true);
        // getOverlayFragment has no case for pushNotificationPermissionDetails, so it falls back
        // to OverlayDefaultFragment for this screen.
        OverlayScreen screen = new OverlayScreen("pushNotificationPermissionDetails");
        notificationPermission.setScreenDimension(new OverlayDimension(0.85f, (int)oManager.convertDpToPixel(410)));
        screen.setHeading(oManager.getString(R.string.overlay_notification_permission_heading));
        screen.setRunningText(oManager.getString(R.string.overlay_notification_permission_running));
        screen.setButtonText(oManager.getString(R.string.overlay_notification_permission_btn_positive));
        screen.setCancelMsg(oManager.getString(R.string.overlay_notification_permission_btn_negative));
        notificationPermission.addScreen(screen);
        this.addSet(notificationPermission);
        // End Set : request notification permission
        // ---------------------------------------------
        // Set : audiosync listening
        OverlaySet audiosyncListening = new OverlaySet("audiosyncListening", false);
        audiosyncListening.setScreenDimension(new OverlayDimension(1.0f, (int)oManager.convertDpToPixel(365)));
        // Full width and pinned to the top of the screen. The color is passed as a resource ID,
        // not as a resolved color value.
        audiosyncListening.setGravity(Gravity.TOP);
        audiosyncListening.setBackgroundColor(R.color.duo_dark);
        OverlayScreen audioSyncListeningScreen = new OverlayScreen("audioSyncListeningScreen");
        audiosyncListening.addScreen(audioSyncListeningScreen);
        this.addSet(audiosyncListening);
        // End Set : audiosync listening
        // ---------------------------------------------
        // Set : audiosync help
        OverlaySet audiosyncHelp = new OverlaySet("audiosyncHelp", true);
        audiosyncHelp.setScreenDimension(new OverlayDimension(1.0f, (int)oManager.convertDpToPixel(255)));
        OverlayScreen audiosyncHelpScreen = new OverlayScreen("audiosyncHelpScreen");
        audiosyncHelp.addScreen(audiosyncHelpScreen);
        this.addSet(audiosyncHelp);
        // End Set : audiosync help
        // ---------------------------------------------
        // Set : Global Feedback
        OverlaySet feedbackSet = new OverlaySet("globalFeedback", true);
        OverlayScreen feedbackScreen = new OverlayScreen("globalFeedbackScreen");
        feedbackSet.addScreen(feedbackScreen);
        this.addSet(feedbackSet);
        // END Set : Global Feedback
        // ---------------------------------------------
        // start Set: Generic Yes-no set
        OverlaySet generalYesNoSet = new OverlaySet("generalYesNo", true);
        generalYesNoSet.setScreenDimension(new OverlayDimension(0.85f, (int)oManager.convertDpToPixel(300)));
        OverlayScreen genYesNoscreen = new OverlayScreen("generalYesNoScreen");
        generalYesNoSet.addScreen(genYesNoscreen);
        this.addSet(generalYesNoSet);
        //end Set: Generic Yes-no set
        // ----------------------------------------------
        // start Set: notification intro
        OverlaySet notificationInfo = new OverlaySet("notificationInfo", true);
        // Height comes from a float resource through getDensityAdjustedHeight rather than from a
        // dp conversion like the other sets.
        notificationInfo.setScreenDimension(new OverlayDimension(0.85f, getDensityAdjustedHeight()));
        OverlayScreen notificationInfoScreen = new OverlayScreen("notificationInfoScreen");
        notificationInfo.addScreen(notificationInfoScreen);
        // A display limit of 1 is set here and on no other set in this method.
        notificationInfo.setDisplayLimit(1);
        this.addSet(notificationInfo);
        //end Set: notification intro
        // ----------------------------------------------
        // start Set: minAppVersionWarning
        OverlaySet minAppVersionWarningSet = new OverlaySet("minAppVersionWarning", true);
        minAppVersionWarningSet.setScreenDimension(new OverlayDimension(0.85f, (int)oManager.convertDpToPixel(350)));
        OverlayScreen minAppVersionScreen = new OverlayScreen("minAppVersionScreen");
        minAppVersionScreen.setHeading(oManager.getString(R.string.overlay_min_app_version_warning_heading));
        minAppVersionScreen.setRunningText(oManager.getString(R.string.overlay_min_app_version_warning_running));
        minAppVersionScreen.setButtonText(oManager.getString(R.string.overlay_min_app_version_warning_btn));
        minAppVersionScreen.setCancelMsg(oManager.getString(R.string.overlay_min_app_version_cancel));
        minAppVersionWarningSet.addScreen(minAppVersionScreen);
        this.addSet(minAppVersionWarningSet);
        // end Set: minAppVersionWarning
        // ----------------------------------------------
        // start Set: verify
        OverlaySet verifySet = new OverlaySet("verify", true);
        verifySet.setScreenDimension(new OverlayDimension(0.85f, (int)oManager.convertDpToPixel(300)));
        OverlayScreen verifyScreen = new OverlayScreen("verifyScreen");
        verifySet.addScreen(verifyScreen);
        this.addSet(verifySet);
        // end Set: verify
        // ----------------------------------------------
        // start Set: webview
        OverlaySet webViewSet = new OverlaySet("webview", true, true);
        OverlayScreen webviewScreen = new OverlayScreen("webviewScreen");
        webViewSet.addScreen(webviewScreen);
        this.addSet(webViewSet);
        // end Set: webview

    }

    /**
     * Registers a set under its ID and marks the hasNext flags of its screens.
     */
    public void addSet(OverlaySetBase oSet) {
        // WARNING, if tha added set already exists it will be overwritten
        if (mSetLibrary.containsKey(oSet.getID())) {
            OverlaySetBase dupLet = mSetLibrary.get(oSet.getID());
            mSetLibrary.remove(dupLet);

            Timber.tag(LOG_TAG).d("************************************************************");
            Timber.tag(LOG_TAG).d("************** OVERLAYSTORE WARNING ************************");
            Timber.tag(LOG_TAG).d("****** Method : addSet");
            Timber.tag(LOG_TAG).d("****** The added set : " + oSet.getID() + " is already added : OVERWRITING");
            Timber.tag(LOG_TAG).d("************************************************************");
        }
        // The added OverlaySet may contain more than one OverlayScreen objects
        // The use of property .hasNext on each OverlayScreen, tells if there is a next OverlayScreen added to the OverlaySet
        // If hasNext of a OvrlayScreen is false, there is no othere OverlayScreen added and vice verca true
        int index = 0;
        ArrayList<OverlayScreen> stackOverlayScreen = oSet.getSetList();
        int num = stackOverlayScreen.size();
        // Example: with three screens, num is 3, so the screens at index 1 and 2 get hasNext true
        // and the last, at index 3, keeps false. Flags are only raised here, never cleared.
        for(OverlayScreen screen : stackOverlayScreen) {
            index++;
            if (index < num) {
                // Since this Overlayscreens index, is less than the number of total number of OverlayScreens, and cause this screen has a next screen
                screen.hasNext = true;
            }
        }

        mSetLibrary.put(oSet.getID(), oSet);
    }

    /**
     * Returns null for an unknown ID, or for any ID before initStore has run.
     */
    public OverlaySetBase getSet(String setId) {
        if (mSetLibrary.containsKey(setId)) {
            return mSetLibrary.get(setId);
        } else {
            return null;
        }
    }

    /**
     * Creates a new fragment on every call, choosing its class from the screen ID; any unlisted ID
     * gets OverlayDefaultFragment. The screen object is handed over through setDetails so the
     * fragment can read its text, labels and image.
     */
    public Fragment getOverlayFragment(String eId, OverlayScreen detail) {
        Timber.tag(LOG_TAG).d("getOverlayFragment : id = %s", eId);
        OverlayFragment frag;
        switch (eId) {
            case "loginRequiredScreen":
                frag = new LoginRequiredFragment();
                break;
            case "micDeniedPermanentlyDetails":
                frag = new OverlayAudioPermission();
                break;
            case "audioSyncListeningScreen":
                frag = new OverlayAudioSync();
                break;
            case "audiosyncHelpScreen":
                frag = new OverlayAudioSyncHelp();
                break;
            case "globalFeedbackScreen":
                frag = new OverlayFeedBackFragment();
                break;
            case "generalYesNoScreen":
                frag = new OverlayGenYesNoFragment();
                break;
            case "notificationInfoScreen":
                frag = new OverlayNotificationIntroFragment();
                break;
            case "minAppVersionScreen":
                frag = new OverlaySubAppMinVersionFragment();
                break;
            case "verifyScreen":
                frag = new OverlayVerifyFragment();
                break;
            case "webviewScreen":
                frag = new OverlayProfileWebViewFragment();
                break;

            default:
                frag = new OverlayDefaultFragment();
        }

        // The cast requires every class in the switch to be a Fragment as well as an
        // OverlayFragment.
        frag.setDetails(detail);
        return (Fragment) frag;
    }

    /**
     * Takes a set ID, not a screen ID. The two audiosync sets get SQUARE, and every other ID,
     * unknown ones included, gets ROUNDED.
     */
    public OverlayStyle getOverlayStyle(String id) {
        switch (id) {
            case "audiosyncListening":
            case "audiosyncHelp":
                return OverlayStyle.SQUARE;

            default:
                return OverlayStyle.ROUNDED;
        }
    }
    /**
     * Reads a float from a dimension resource, following resource references because of the true
     * flag, and returns it unchanged as the notificationInfo height. OverlayManager must already
     * hold a host activity when initStore runs.
     */
    private float getDensityAdjustedHeight() {
        Context context = OverlayManager.getInstance().getHostActivity();

        TypedValue typedValue = new TypedValue();
        Resources resources = context.getResources();
        resources.getValue(R.dimen.frg_overlay_audio_sync_help_height_percent, typedValue, true);
        float value = typedValue.getFloat();

        return value;
    }
}
