/*
 * Callbacks through which a web view's clients report load completion, load errors and progress to
 * their screen.
 */
package se.norsazo.duo.web.interfaces;

/**
 * What a web screen hears from its web view's clients.
 */
public interface IWebCommunicate {
    void onLoadFinished(String url);

    void loadErrorReceived();

    void handleOnProgressChanged(int progressInPercent);
}
