/*
 * Wraps one ValueAnimator that blends between two ARGB colours over 300 ms and writes each frame
 * to the target's background. Listeners can be added before start. destroy detaches everything,
 * cancels and drops the animator, so it must be the last call on the instance.
 */
package se.norsazo.duo.helpers.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.widget.FrameLayout;

/**
 * Fades a view's background colour from one colour to another.
 */
public class AHColorAnimator {
    private static final long DURATION_MS = 300;

    private ValueAnimator mAnimator;

    public AHColorAnimator(final FrameLayout target, int fromColor, int toColor) {
        // ofArgb interpolates each channel separately, so colours with different alpha fade their
        // transparency too.
        mAnimator = ValueAnimator.ofArgb(fromColor, toColor);
        mAnimator.setDuration(DURATION_MS);
        mAnimator.addUpdateListener(animation -> target.setBackgroundColor((int) animation.getAnimatedValue()));
    }

    public void addListener(Animator.AnimatorListener listener) {
        mAnimator.addListener(listener);
    }

    public void start() {
        mAnimator.start();
    }

    public void destroy() {
        if (mAnimator != null) {
            // Listeners are removed before cancel, so cancel delivers no onAnimationCancel or
            // onAnimationEnd to them.
            mAnimator.removeAllListeners();
            mAnimator.removeAllUpdateListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}
