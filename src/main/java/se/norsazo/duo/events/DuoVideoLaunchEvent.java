/*
 * Holds the options for launching a video as read-only values: the id, the playback and display
 * flags, which controls to show, and the text and image for the background. The constructor is
 * package-private, so code outside this package goes through DuoVideoLaunchEventBuilder. toString
 * lists every field.
 */
package se.norsazo.duo.events;

import se.norsazo.duo.video.ShownVideoControlStatus;

public class DuoVideoLaunchEvent extends DuoVideoEvent {

    public final boolean animate;
    public final String id;
    public final boolean autostart;
    public final boolean blurOnPause;
    public final ShownVideoControlStatus shownControls;
    /**
     * This field is set from the allowFullscreen argument, so the builder's setAllowFullscreen
     * controls it.
     */
    public final boolean fullscreenOnRotate;
    public final boolean showFullscreenButton;
    public final boolean allowPlayInBackground;
    public final boolean forceLive;
    public final boolean hidden;
    public final boolean muted;

    /**
     * These background strings are null when the builder never set them.
     */
    public final String backgroundDescription;
    public final String backgroundTitle;
    public final String backgroundImageData;

    /**
     * The parameter order differs from the field order, and allowFullscreen is stored as
     * fullscreenOnRotate. Any positional call must follow this list, as build does.
     */
    DuoVideoLaunchEvent(String id, boolean animate, boolean autostart, boolean blurOnPause, ShownVideoControlStatus shownControls, boolean allowFullscreen, boolean showFullscreenButton, boolean allowPlayInBackground, boolean forceLive, String description, String title, String imageData, boolean hidden, boolean muted) {
        this.id = id;
        this.animate = animate;
        this.autostart = autostart;
        this.blurOnPause = blurOnPause;
        this.shownControls = shownControls;
        this.fullscreenOnRotate = allowFullscreen;
        this.showFullscreenButton = showFullscreenButton;
        this.allowPlayInBackground = allowPlayInBackground;
        this.forceLive = forceLive;
        this.hidden = hidden;
        this.muted = muted;
        this.backgroundDescription = description;
        this.backgroundTitle = title;
        this.backgroundImageData = imageData;
    }

    @Override
    public String toString() {
        // Strings are printed in quotes, so a null background field shows as 'null'. Fields appear
        // in a different order from the constructor.
        return "DuoVideoLaunchEvent{" +
                "allowPlayInBackground=" + allowPlayInBackground +
                ", animate=" + animate +
                ", autostart=" + autostart +
                ", blurOnPause=" + blurOnPause +
                ", shownControls=" + shownControls +
                ", fullscreenOnRotate=" + fullscreenOnRotate +
                ", showFullscreenButton=" + showFullscreenButton +
                ", id='" + id + '\'' +
                ", forceLive=" + forceLive +
                ", hidden=" + hidden +
                ", muted=" + muted +
                ", backgroundTitle='" + backgroundTitle + '\'' +
                ", backgroundDescription='" + backgroundDescription + '\'' +
                ", backgroundImageData='" + backgroundImageData + '\'' +
                '}';
    }
}
