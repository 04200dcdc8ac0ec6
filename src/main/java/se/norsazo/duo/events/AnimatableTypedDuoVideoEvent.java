/*
 * A typed video event that also carries whether the change should be animated.
 */
package se.norsazo.duo.events;

public class AnimatableTypedDuoVideoEvent extends TypedDuoVideoEvent {

    public final boolean animate;

    public AnimatableTypedDuoVideoEvent(Type type, boolean animate) {
        super(type);
        this.animate = animate;
    }
}
