/*
 * Offsets are in own widths or heights: LEFT enters from x=1 to 0 and leaves from 0 to x=-1.
 */
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Stand-in for the fragment-animations library (com.labo.kaji.fragmentanimations), which no
 * registry serves: a page slides in from, or out to, the given side.
 */
public class MoveAnimation {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    public static Animation create(int direction, boolean enter, long duration) {
        float x = direction == LEFT ? 1f : direction == RIGHT ? -1f : 0f;
        float y = direction == UP ? 1f : direction == DOWN ? -1f : 0f;
        Animation animation = enter
                ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, x, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, y, Animation.RELATIVE_TO_SELF, 0f)
                : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -x, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -y);
        animation.setDuration(duration);
        return animation;
    }
}
