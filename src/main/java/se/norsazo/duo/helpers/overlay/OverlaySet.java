package se.norsazo.duo.helpers.overlay;

/**
 * General-purpose set whose screens are added by the caller after construction.
 */
public class OverlaySet extends OverlaySetBase {
    /**
     * With this constructor a cancelable set also gets a close button, and a non-cancelable one
     * does not.
     */
    public OverlaySet(String sID, boolean bIsCancelable) {
        this(sID, bIsCancelable, bIsCancelable);
    }

    // Allows explicit control of whether the close button is shown, independent of cancelability.
    public OverlaySet(String sID, boolean bIsCancelable, boolean shouldHaveCloseButton) {
        super(sID, bIsCancelable, shouldHaveCloseButton);
    }
}
