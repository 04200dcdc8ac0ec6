/*
 * String ids for sync statuses; AudioSyncUiManager acts only on new-timestamp and new-episode, and
 * logs the others as deprecated.
 */
package se.norsazo.duo.audiosync.audiosyncui;

public class ASSTate {

    public static final String NEW_TIMESTAMP = "new-timestamp";
    public static final String NEW_EPISODE = "new-episode";
    public static final String NORMAL = "normal";
    public static final String WARNING = "warning";
    public static final String ERROR = "error";

}
