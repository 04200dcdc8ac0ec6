/*
 * Immutable event carrying only the name of the sub-app that could not launch.
 */
package se.norsazo.duo.events;

/**
 * A sub-app that this app version is too old to launch; the main screen tells the user so.
 */
public class SubAppNeedsNewerDuoVersionEvent {
    public final String name;

    public SubAppNeedsNewerDuoVersionEvent(String name) {
        this.name = name;
    }
}
