/*
 * Animates a status bar through the states FRESH, SHOW, IN_BETWEEN, HIDE and COMPLETE. show sets
 * the text and slides the bar to endY, the end of that slide schedules a delayed hide on the main
 * looper, and the end of the hide slide marks the animation COMPLETE and reports its id to the
 * manager. cancel removes the pending hide and detaches the running slide, and destroy also drops
 * the bar and the manager, so late callbacks find them null.
 */
package se.norsazo.duo.audiosync.audiosyncui.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import se.norsazo.duo.audiosync.audiosyncui.ASAnimState;
import se.norsazo.duo.audiosync.audiosyncui.ASAnimationMethod;
import se.norsazo.duo.audiosync.audiosyncui.AudioSyncUiManager;

/**
 * The status banner: slides the bar down from startY to endY with the status text, keeps it shown
 * for SHOW_TIME_MS, slides it back and tells the manager it is complete.
 */
public class ASAnimMaxDuo extends ASAnimBase {
    private static final long SLIDE_TIME_MS = 300;
    private static final long SHOW_TIME_MS = 3000;

    private FrameLayout mBar;
    private final float mStartY;
    private final float mEndY;
    private ObjectAnimator mSlide;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable held in a field, so cancel can remove exactly the hide that doTimeOut posted.
     */
    private final Runnable mHideRunnable = this::hide;

    public ASAnimMaxDuo(AudioSyncUiManager oManager, String sId, FrameLayout vBar, Float startY, float endY) {
        mManager = oManager;
        mId = sId;
        mBar = vBar;
        mStartY = startY;
        mEndY = endY;
        mCurrentState = ASAnimState.FRESH;
        mDefaultAnimationMethod = ASAnimationMethod.SHOW;
        mFinishFast = false;
        mTriggeredByClick = false;
    }

    @Override
    public void show() {
        mCurrentState = ASAnimState.SHOW;
        mManager.setMaxBarDuoText(mId);
        slide(mEndY, new ASAnimListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                doTimeOut();
            }
        });
    }

    @Override
    public void doTimeOut() {
        mCurrentState = ASAnimState.IN_BETWEEN;
        // With mFinishFast set, the delay is 0 ms, so the hide runs on the next pass of the main
        // looper instead of after 3000 ms.
        mHandler.postDelayed(mHideRunnable, mFinishFast ? 0 : SHOW_TIME_MS);
    }

    @Override
    public void hide() {
        // destroy clears mBar, so a hide that arrives after it does nothing.
        if (mBar == null) {
            return;
        }
        mCurrentState = ASAnimState.HIDE;
        slide(mStartY, new ASAnimListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                mCurrentState = ASAnimState.COMPLETE;
                // The manager is null after destroy, so the bar can finish sliding without
                // reporting to anyone.
                if (mManager != null) {
                    mManager.onAnimationComplete(mId);
                }
            }
        });
    }

    private void slide(float toY, ASAnimListener listener) {
        // The slide starts from the bar's current Y, not a fixed value, so a slide that was cut
        // short continues from where the bar is.
        mSlide = ObjectAnimator.ofFloat(mBar, View.Y, mBar.getY(), toY);
        mSlide.setDuration(SLIDE_TIME_MS);
        mSlide.addListener(listener);
        mSlide.start();
    }

    @Override
    public void cancel() {
        mHandler.removeCallbacks(mHideRunnable);
        if (mSlide != null) {
            // ObjectAnimator.cancel also fires onAnimationEnd, so the listeners are removed first;
            // otherwise a cancelled show would schedule a hide and a cancelled hide would report
            // completion.
            mSlide.removeAllListeners();
            mSlide.cancel();
        }
    }

    @Override
    public void destroy() {
        cancel();
        mSlide = null;
        mManager = null;
        mBar = null;
    }
}
