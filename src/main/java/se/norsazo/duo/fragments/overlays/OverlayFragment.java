package se.norsazo.duo.fragments.overlays;

import se.norsazo.duo.helpers.overlay.OverlayScreen;

/**
 * Contract for fragments shown in the overlay.
 */
public interface OverlayFragment {

    /**
     *  Returns True if it is okay to close
     *  The fragment shall do this in the code and/or present warning the user
     */
    boolean onWarnAndCheckForPermissionToClose();


    void setDetails(OverlayScreen details);
}
