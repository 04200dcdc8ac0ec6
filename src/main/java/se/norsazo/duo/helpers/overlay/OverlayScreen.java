/*
 * Holds the content of one overlay page and turns it into a Fragment on demand. That content is an
 * ID, an optional image resource, a heading, body text, and button and cancel labels.
 * getOverlayFrag passes the ID and this object to the OverlayManager singleton, which chooses the
 * fragment. It then attaches any launch arguments.
 */
package se.norsazo.duo.helpers.overlay;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import timber.log.Timber;

public class OverlayScreen {
    private String mID;
    private int mImageRefId;
    /**
     * Tracks whether setImageRef was called, since mImageRefId defaults to 0 and cannot by itself
     * tell an unset image from a set one.
     */
    private boolean mImageRefIsSet;
    private String mHeading;
    private String mRunning;
    private String mButtonText;
    private String mCancelMsg;
    //There is a screen next in this OverlaySet? Posible to have different handling of views accordingly.
    public boolean hasNext;// Setting this to true when OverlaySet is populated, false by default

    private static final String LOG_TAG = OverlayScreen.class.getSimpleName();
    static private final String LOG_TAG_WEB = LOG_TAG + " | WEB";

    /**
     * The button and cancel labels start as null so callers can tell they were never given. The
     * image flag starts false, so imageRefIsSet reports no image until setImageRef runs.
     */
    public OverlayScreen(String sID) {
        mID = sID;
        mCancelMsg = null;
        mButtonText = null;
        mImageRefIsSet = false;
        hasNext = false;
    }


    public String getID() {
        return mID;
    }

    public void setID(String sID) {
        mID = sID;
    }

    public int getImageRef() {
        return mImageRefId;
    }

    /**
     * Any call raises the flag, even one passing 0, so an explicit 0 still counts as an image
     * being set.
     */
    public void setImageRef(int imgRefID) {
        mImageRefIsSet = true;
        mImageRefId = imgRefID;
    }

    public boolean imageRefIsSet() {
        return mImageRefIsSet;
    }

    public String getHeading() {
        return mHeading;
    }

    public void setHeading(String heading) {
        mHeading = heading;
    }

    public String getRunningText() {
        return mRunning;
    }

    public void setRunningText(String running) {
        mRunning = running;
    }

    public String getCancelMsg() {
        return mCancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        mCancelMsg = cancelMsg;
    }

    public String getButtonText() {
        return mButtonText;
    }

    public void setButtonText(String buttonText) {
        mButtonText = buttonText;
    }

    /**
     * Arguments are applied only when non-null, so a null Bundle leaves the fragment's own
     * arguments untouched. The fragment itself is chosen by OverlayManager from this screen's ID.
     */
    public Fragment getOverlayFrag(Bundle arguments) {
        OverlayManager oManager = OverlayManager.getInstance();
        Fragment frag = oManager.getFragmentForId(getID(), this);

        Timber.tag(LOG_TAG_WEB).d("OverlayMasterFrag : loadScreens :  BUNDLE BUNDLE BUNDLE = %s", arguments);
        if (arguments != null) {
            Timber.tag(LOG_TAG_WEB).d("OverlayMasterFrag : loadScreens : getArguments().getString(title) = %s", arguments.getString("title"));
            frag.setArguments(arguments);
        }
        return frag;
    }
}
