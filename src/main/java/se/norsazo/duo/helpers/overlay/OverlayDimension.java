/*
 * Width and height of an overlay, each stored as a float. The float is either an absolute pixel
 * size (above 1) or a fraction of the app display (1 or below). The getters resolve that float
 * against a display size. The parse methods build instances from strings such as "250px" or "40%",
 * falling back to defaults or to the current values when a string is null. Pixel parsing goes
 * through OverlayManager.convertDpToPixel, so OverlayManager needs an activity set first.
 */
package se.norsazo.duo.helpers.overlay;

import android.graphics.Point;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class OverlayDimension {

    private static final String LOG_TAG = "OverlayDimension";

    private static Pattern pixelPattern = Pattern.compile("^\\d+px$");
    private static Pattern percentPattern = Pattern.compile("^\\d+%$");
    
    /**
     * A value of exactly 1 counts as a fraction, so "100%" resolves to the full display size
     * rather than to 1 pixel.
     */
    private float mWidthObject, mHeightObject;

    public OverlayDimension(float fWidth, float fHeight) {
        mWidthObject = fWidth;
        mHeightObject = fHeight;
    }

    public int getWidth(Point appDisplaySize) {

        int retWidth;
        // Example: a stored 0.85 on a display 1080 px wide gives round(918.0) = 918; a stored 400
        // gives 400 regardless of the display.
        if (mWidthObject > 1) {
            // by pixels
            retWidth = (int) mWidthObject;
        } else {
            // in percent
            retWidth = Math.round(appDisplaySize.x * mWidthObject);
        }
        return retWidth;
    }

    public int getHeight(Point appDisplaySize) {

        int retHeight;
        if (mHeightObject > 1) {
            // by pixels
            retHeight = (int) mHeightObject;
        } else {
            // in percent
            retHeight = Math.round(appDisplaySize.y * mHeightObject);
        }
        return retHeight;
    }

    public static int getDefaultWidth(Point appDisplaySize) {
        // Example: a 1080×1920 display gives a default of 918 wide and 1728 high.
        return Math.round(appDisplaySize.x * .85f);
    }

    public static int getDefaultHeight(Point appDisplaySize) {
        return Math.round(appDisplaySize.y * .9f);
    }

    public static OverlayDimension parseDimension(String strWidth, String strHeight) {
        OverlayManager oMan = OverlayManager.getInstance();
        float fWidth = parseStringSize(strWidth, .9f);
        // Null inputs fall back to 90% of the width and to 300 dp converted to pixels for the
        // height.
        float fHeigth = parseStringSize(strHeight, oMan.convertDpToPixel(300));
        return new OverlayDimension(fWidth, fHeigth);
    }

    public OverlayDimension parseDimensionUpdate(String strWidth, String strHeight) {
        // A null string keeps the current value for that axis, so only the given axis changes.
        float fWidth = parseStringSize(strWidth, mWidthObject);
        float fHeigth = parseStringSize(strHeight, mHeightObject);
        return new OverlayDimension(fWidth, fHeigth);
    }

    private static float parseStringSize(String strSource, float fDefault) {
        Timber.tag(LOG_TAG).d("parse string size input = %s", strSource);
        if (strSource == null) {
            return fDefault;
        }
        Matcher pixelMatcher = pixelPattern.matcher(strSource);
        Matcher percentMatcher = percentPattern.matcher(strSource);
        if (pixelMatcher.matches()) {
            // Drops the two "px" characters. Example: "250px" yields 250, which is then run
            // through the dp-to-pixel conversion.
            String tmpString = strSource.substring(0, strSource.length() - 2);
            float tmpSize = Float.parseFloat(tmpString);
            tmpSize = OverlayManager.getInstance().convertDpToPixel(tmpSize);
            Timber.tag(LOG_TAG).d("parse string size output = %s", tmpSize);
            return tmpSize;
        }

        if (percentMatcher.matches()) {
            String tmpString = strSource.substring(0, strSource.length() - 1);
            float tmpSize = Float.parseFloat(tmpString);
            // Example: "40%" yields 0.4, while "150%" throws. Only whole numbers match, so
            // "12.5%", "auto" or an empty string reach the final throw.
            if (tmpSize > 100) {
                throw new IllegalArgumentException();
            }
            tmpSize /= 100;
            Timber.tag(LOG_TAG).d("parse string size output = %s", tmpSize);
            return tmpSize;
        } else {
            throw new IllegalArgumentException();
        }
    }
}
