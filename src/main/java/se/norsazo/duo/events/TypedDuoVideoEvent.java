/*
 * A video event whose action is picked from the Type enum, so this one class stands for many
 * player commands.
 */
package se.norsazo.duo.events;

public class TypedDuoVideoEvent extends DuoVideoEvent {

    public final Type type;

    public TypedDuoVideoEvent(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "TypedDuoVideoEvent{" +
                "type=" + type +
                '}';
    }

    /**
     * Each constant names one command or query sent to the player; toString prints that name.
     */
    public enum Type {
        LAUNCH, CLOSE, PLAY, PAUSE, GET_PLAYER_STATE, GET_TIMESTAMP, GET_DURATION, SEEK_TO_POSITION, HIDE, FULLSCREEN, INLINE, SHOW, MUTE, UNMUTE, GET_STATE, DESTROY, STOP
    }
}
