/*
 * Preset overlay set whose constructor fills it with one microphone-permission screen: a
 * microphone image, a localized heading, body text and an OK button.
 */
package se.norsazo.duo.helpers.overlay;

import se.norsazo.duo.R;

public class OverlaySet_ErrorMicSoftDenied extends OverlaySetBase {

    public OverlaySet_ErrorMicSoftDenied(String sID, boolean bIsCancelable) {
        super(sID, bIsCancelable);
        populate();
    }

    /**
     * Strings are read through OverlayManager, so it must resolve resources before this set is
     * constructed.
     */
    private void populate() {
        OverlayManager oManager = OverlayManager.getInstance();
        OverlayScreen screen = new OverlayScreen("errorMicSoftDenied");

        screen.setImageRef(R.drawable.duo_microphone_android);
        screen.setHeading(oManager.getString(R.string.overlay_mic_permision_softDenied_title));
        screen.setRunningText(oManager.getString(R.string.overlay_mic_permision_softDenied_running));
        screen.setButtonText(oManager.getString(R.string.overlay_button_ok));
        this.addScreen(screen);
    }

}
