/*
 * Passes direction, enter and duration unchanged to MoveAnimation.
 */
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;

/**
 * Stand-in for the fragment-animations library's FlipAnimation: the page slides like
 * {@link MoveAnimation} (no 3D turn).
 */
public class FlipAnimation {
    public static Animation create(int direction, boolean enter, long duration) {
        return MoveAnimation.create(direction, enter, duration);
    }
}
