/*
 * Carries a URL and a title, both stored as given without checks.
 */
package se.norsazo.duo.events;

public class LoadURLRequestEvent {
    public final String URL;
    public final String title;

    public LoadURLRequestEvent(String url, String title) {
        this.URL = url;
        this.title = title;
    }
}
