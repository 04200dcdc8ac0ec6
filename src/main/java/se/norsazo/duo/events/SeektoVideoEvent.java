/*
 * A video event holding one integer seek target, which toString shows. The class applies no range
 * check to the value.
 */
package se.norsazo.duo.events;

public class SeektoVideoEvent extends DuoVideoEvent {
    public final int seekToTimecode;

    public SeektoVideoEvent(int seekToTimecode) {
        this.seekToTimecode = seekToTimecode;
    }

    @Override
    public String toString() {
        return "SeektoVideoEvent{" +
                "seekToTimecode=" + seekToTimecode +
                '}';
    }
}
