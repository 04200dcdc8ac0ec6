/*
 * Keeps one on-screen log panel in static fields, adds it to a RelativeLayout and forwards
 * messages to it. log and duoComLog do nothing until initialize runs, and again after shutDown,
 * which removes and destroys the panel.
 */
package se.norsazo.duo.helpers;

import android.app.Activity;
import android.widget.RelativeLayout;

import se.norsazo.duo.R;
import se.norsazo.duo.ui.DuoLogUI;

public final class DuoLog {
    private static RelativeLayout mStage;
    private static DuoLogUI mLogger;
    private static Activity mParentActivity;
    private DuoLog() { throw new AssertionError("No instances."); }

    public static void initialize(RelativeLayout iStage, Activity iParentActivity) {
		if(mStage != null) {
			// Re-initializing tears down the previous panel first, so at most one is attached.
			shutDown();
		}
		
        mStage = iStage;
        mParentActivity = iParentActivity;
		
		mLogger = new DuoLogUI(mParentActivity, null, R.attr.duoLoggerStyle);

        mStage.addView(mLogger);
        // addView without params gives the child the parent's default RelativeLayout params, which
        // makes this cast hold; they are then pinned to the bottom at full width.
        RelativeLayout.LayoutParams loggerLayoutParams = (RelativeLayout.LayoutParams) mLogger.getLayoutParams();
        loggerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        loggerLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        mLogger.setLayoutParams(loggerLayoutParams);
        mLogger.requestLayout();
    }

    public static void log(String iMessage) {
        if(mLogger != null) {
            mLogger.log(iMessage);
        }
    }

    public static void duoComLog(String iMessageObject) {
        if(mLogger != null) {
            mLogger.duoComLog(iMessageObject);
        }
    }
	
	public static void shutDown() {
		if(mStage != null) {

            if(mLogger != null) {
                mStage.removeView(mLogger);
                mLogger.destroy();
                mLogger = null;
            }
            mStage = null;
		}
		
		if(mParentActivity != null) {
			mParentActivity = null;
		}
	}
}
