/*
 * Holds a request to load a video by id, together with the title, description and image data for
 * its background, as read-only values. autostart is a boxed Boolean, so unlike a primitive flag it
 * can be null. toString prints every field.
 */
package se.norsazo.duo.events;

public class LoadDuoVideoEvent extends DuoVideoEvent {
    public final String id;
    public final Boolean autostart;
    public final String backgroundTitle;
    public final String backgroundDescription;
    public final String backgroundImageData;

    public LoadDuoVideoEvent(String id, Boolean autostart, String backgroundTitle, String backgroundDescription, String backgroundImageData) {
        this.id = id;
        this.autostart = autostart;
        this.backgroundTitle = backgroundTitle;
        this.backgroundDescription = backgroundDescription;
        this.backgroundImageData = backgroundImageData;
    }

    @Override
    public String toString() {
        // Strings are quoted in the output, so a null field shows as 'null', while a null
        // autostart shows bare as null.
        return "LoadDuoVideoEvent{" +
                "id='" + id + '\'' +
                ", autostart=" + autostart +
                ", backgroundTitle='" + backgroundTitle + '\'' +
                ", backgroundDescription='" + backgroundDescription + '\'' +
                ", backgroundImageData='" + backgroundImageData + '\'' +
                '}';
    }
}
