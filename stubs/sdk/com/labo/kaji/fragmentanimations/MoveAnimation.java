package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Stand-in for the fragment-animations library (not served by any registry): a plain slide of the
 * whole fragment. Directions: 1 up, 2 down, 3 left, 4 right. The entering fragment slides in from
 * the side it moves away from, the leaving one slides out toward the direction.
 */
public class MoveAnimation {
    public static Animation create(int direction, boolean enter, long duration) {
        float dx = direction == 3 ? -1f : direction == 4 ? 1f : 0f;
        float dy = direction == 1 ? -1f : direction == 2 ? 1f : 0f;
        Animation animation = enter
                ? new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -dx, Animation.RELATIVE_TO_PARENT, 0f,
                        Animation.RELATIVE_TO_PARENT, -dy, Animation.RELATIVE_TO_PARENT, 0f)
                : new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, dx,
                        Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, dy);
        animation.setDuration(duration);
        return animation;
    }
}
