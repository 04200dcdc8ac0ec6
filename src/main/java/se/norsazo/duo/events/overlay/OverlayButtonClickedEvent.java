/*
 * Holds the details of one click on an overlay screen: which screen it was, whether the caller has
 * a following screen, and which kind of click it was. The overlay fragments build one in their
 * click listeners and post it on the default EventBus. Close data defaults to an empty string when
 * the three-argument constructor is used.
 */
package se.norsazo.duo.events.overlay;

public class OverlayButtonClickedEvent {
    /**
     * Click type codes are spaced by ten, and receivers compare getClickType against these
     * constants.
     */
    public static final int CLICK_TYPE_POSITIVE_ANSWER = 10;    // Normal Button Click, Positive Action
    public static final int CLICK_TYPE_NEGATIVE_ANSWER = 20;    // Normal Button Click, Negative Action
    public static final int CLICK_TYPE_CANCEL = 30;             // Ie: Cancel text pressed
    public static final int CLICK_TYPE_CLOSE = 40;              // Close button (ie: X)

    private String mScreenID;
    private boolean mCallerhasNext;
    private int mClickType;
    private String closeData;

    public OverlayButtonClickedEvent(String sScreenID, boolean bHasNext, int iClickType) {
        // Delegates with empty close data, so events built this way never return null from
        // getCloseData.
        this(sScreenID, bHasNext, iClickType, "");
    }

    public OverlayButtonClickedEvent(String sScreenID, boolean bHasNext, int iClickType, String closeData) {
        mScreenID = sScreenID;
        mCallerhasNext = bHasNext;
        mClickType = iClickType;
        this.closeData = closeData;
    }

    public boolean getCallerHasNext() {
        return mCallerhasNext;
    }

    public String getScreenId() { return mScreenID; }

    public int getClickType() {
        return mClickType;
    }

    public String getCloseData(){
        return closeData;
    }
}
