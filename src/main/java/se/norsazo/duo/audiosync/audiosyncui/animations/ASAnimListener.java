/*
 * An adapter with empty bodies for all four AnimatorListener callbacks, so anonymous subclasses
 * such as those in ASAnimMaxDuo override only onAnimationEnd.
 */
package se.norsazo.duo.audiosync.audiosyncui.animations;

import android.animation.Animator;

/**
 * An animator listener that does nothing; callers override only what they need.
 */
public abstract class ASAnimListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
