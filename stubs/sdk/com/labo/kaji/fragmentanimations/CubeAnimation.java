/*
 * Passes direction, enter and duration unchanged to MoveAnimation.
 */
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;

/**
 * Stand-in for the fragment-animations library's CubeAnimation: the page slides like
 * {@link MoveAnimation} (no 3D turn).
 */
public class CubeAnimation {
    public static Animation create(int direction, boolean enter, long duration) {
        return MoveAnimation.create(direction, enter, duration);
    }
}
