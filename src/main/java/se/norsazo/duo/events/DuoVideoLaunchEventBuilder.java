/*
 * Gathers launch options one setter at a time and passes them to the package-private
 * DuoVideoLaunchEvent constructor in build. Every setter returns this so calls can be chained. An
 * option never set keeps its Java default: false for flags, and null for the id, the controls and
 * the background strings. build reads the current values each time it is called, so a builder can
 * be reused, and later setter calls affect only events built afterward.
 */
package se.norsazo.duo.events;

import se.norsazo.duo.video.ShownVideoControlStatus;

public class DuoVideoLaunchEventBuilder {
    private String id;
    private boolean animate;
    private boolean autostart;
    private boolean blurOnPause;
    private ShownVideoControlStatus shownControls;
    private boolean allowFullscreen;
    private boolean showFullscreenButton;
    private boolean allowPlayInBackground;
    private boolean forceLive;
    private boolean hidden;
    private boolean muted;

    private String backgroundDescription;
    private String backgroundTitle;
    private String backgroundImageData;
    private ShownVideoControlStatus shownVideoControlStatus;

    public DuoVideoLaunchEventBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public DuoVideoLaunchEventBuilder setAnimate(boolean animate) {
        this.animate = animate;
        return this;
    }

    public DuoVideoLaunchEventBuilder setAutostart(boolean autostart) {
        this.autostart = autostart;
        return this;
    }

    public DuoVideoLaunchEventBuilder setBlurOnPause(boolean blurOnPause) {
        this.blurOnPause = blurOnPause;
        return this;
    }

    /**
     * Null is accepted here and passed through as the event's shownControls.
     */
    public DuoVideoLaunchEventBuilder setShownControls(ShownVideoControlStatus showControls) {
        this.shownControls = showControls;
        return this;
    }

    /**
     * This feeds the event's fullscreenOnRotate field, not a field of the same name.
     */
    public DuoVideoLaunchEventBuilder setAllowFullscreen(boolean allowFullscreen) {
        this.allowFullscreen = allowFullscreen;
        return this;
    }

    public DuoVideoLaunchEventBuilder setShowFullscreenButton(boolean showFullscreenButton) {
        this.showFullscreenButton = showFullscreenButton;
        return this;
    }

    public DuoVideoLaunchEventBuilder setAllowPlayInBackground(boolean allowPlayInBackground) {
        this.allowPlayInBackground = allowPlayInBackground;
        return this;
    }

    public DuoVideoLaunchEventBuilder setForceLive(boolean forceLive) {
        this.forceLive = forceLive;
        return this;
    }

    /**
     * The description, title and image data are stored as given; nothing here checks or decodes
     * them.
     */
    public DuoVideoLaunchEventBuilder setBackgroundDescription(String backgroundDescription) {
        this.backgroundDescription = backgroundDescription;
        return this;
    }

    public DuoVideoLaunchEventBuilder setBackgroundTitle(String backgroundTitle) {
        this.backgroundTitle = backgroundTitle;
        return this;
    }

    public DuoVideoLaunchEventBuilder setBackgroundImageData(String backgroundImageData) {
        this.backgroundImageData = backgroundImageData;
        return this;
    }

    public DuoVideoLaunchEventBuilder setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public DuoVideoLaunchEventBuilder setMuted(boolean muted) {
        this.muted = muted;
        return this;
    }

    public DuoVideoLaunchEvent build() {
        // The arguments follow the constructor's order, which puts the background description
        // before the title and puts hidden and muted last. Swapping neighbours of the same type
        // would still compile but store the values in the wrong fields.
        return new DuoVideoLaunchEvent(
                id,
                animate,
                autostart,
                blurOnPause,
                shownControls,
                allowFullscreen,
                showFullscreenButton,
                allowPlayInBackground,
                forceLive,
                backgroundDescription,
                backgroundTitle,
                backgroundImageData,
                hidden,
                muted
        );
    }
}
