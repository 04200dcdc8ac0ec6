package se.norsazo.duo.helpers.overlay;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import timber.log.Timber;

/**
 * OverlayScreenBase
 *      This class is used by the OverlayMasterFrag to provide
 *      configurable information to the various screens in the
 *      overlay that is displayed when connecting / authenticating
 *      against the Tv-source.
 *      This base class implements the minimum required fields
 *      presented in a overlay screen.
 *
 */

public class OverlayScreenBase
{
    private static final String LOG_TAG = "OverlayScreenBase";
    private static final String LOG_TAG_WEB = OverlayScreenBase.class.getSimpleName() + " | WEB";

    private int         mImageRefId;
    private boolean     mImageRefIsSet;
    private String      mRunning;
    private String      mHeading;
    private String      mID;
    private String      mCancelMsg;
    private String      mButtonText;
    public  boolean     hasNext;

    public OverlayScreenBase(String id)
    {
        mID             = id;
        // Cancel message and button text start null, so views reading them must treat null as
        // absent; heading and running text are also null until set.
        mCancelMsg      = null;
        mButtonText     = null;
        mImageRefIsSet  = false;
        // hasNext is public and mutable, so callers may flip it directly without a setter; it
        // starts false for every screen.
        hasNext         = false;
    }

    public String getID()
    {
        return mID;
    }

    public void setID(String id)
    {
        mID = id;
    }

    public int getImageRef()
    {
        return mImageRefId;
    }

    public void setImageRef(int id)
    {
        // The flag is needed because 0 is a valid int default; callers must check imageRefIsSet()
        // before trusting getImageRef().
        mImageRefIsSet = true;
        mImageRefId = id;
    }

    public boolean imageRefIsSet()
    {
        return mImageRefIsSet;
    }

    public String getHeading()
    {
        return mHeading;
    }

    public void setHeading(String header)
    {
        mHeading = header;
    }

    public String getRunningText()
    {
        return mRunning;
    }

    public void setRunningText(String msg)
    {
        mRunning = msg;
    }

    public String getCancelMsg()
    {
        return mCancelMsg;
    }

    public void setCancelMsg(String msg)
    {
        mCancelMsg = msg;
    }

    public String getButtonText()
    {
        return mButtonText;
    }

    public void setButtonText(String msg)
    {
        mButtonText = msg;
    }

    /**
     *
     * Return the Fragment for this screen's id, with the given bundle set as its arguments.
     *
     * @param bundle
     *        arguments for the fragment, may be null.
     *
     * @return Fragment
     *
     */

    public Fragment getOverlayFrag(Bundle bundle)
    {
        // The fragment is resolved by this screen's id through the OverlayManager singleton and
        // this screen is passed along, so changing the id via setID changes which fragment is
        // returned.
        Fragment f = OverlayManager.getInstance().getFragmentForId(getID(), this);

        Timber.tag(LOG_TAG_WEB).d("OverlayMasterFrag : loadScreens :  BUNDLE BUNDLE BUNDLE = %s", bundle );
        // A null bundle leaves the fragment's existing arguments untouched rather than clearing
        // them.
        if( bundle != null )
        {
            Timber.tag(LOG_TAG_WEB).d("OverlayMasterFrag : loadScreens : getArguments().getString(title) = %s", bundle.getString("title") );
            f.setArguments( bundle );
        }

        return( f );
    }

}
