package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;

/**
 * Stand-in for the fragment-animations library's FlipAnimation (not served by any registry): the
 * same plain slide as MoveAnimation, without the 3D effect.
 */
public class FlipAnimation {
    public static Animation create(int direction, boolean enter, long duration) {
        return MoveAnimation.create(direction, enter, duration);
    }
}
