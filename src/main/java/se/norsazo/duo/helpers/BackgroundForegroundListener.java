/*
 * Callbacks for the whole app moving to the background or the foreground.
 */
package se.norsazo.duo.helpers;

public interface BackgroundForegroundListener {
    void onBackground();

    void onForeground();
}
