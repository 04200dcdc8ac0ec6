/*
 * Five int direction constants for page transitions; the AnimationDirection IntDef lets lint flag
 * ints outside these values wherever it is applied.
 */
package se.norsazo.duo.auth.view;

import androidx.annotation.IntDef;

public class AuthViewDirection {
    public static final int NODIR   = 0;
    public static final int UP      = 1;
    public static final int DOWN    = 2;
    public static final int LEFT    = 3;
    public static final int RIGHT   = 4;

    @IntDef({
        NODIR,
        UP,
        DOWN,
        LEFT,
        RIGHT
    })

    public @interface AnimationDirection{}
}
