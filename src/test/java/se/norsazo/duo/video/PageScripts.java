/*
 * Records every script handed to a WebView's evaluateJavascript in the shared ALL list, in call
 * order, before the usual shadow behaviour runs, so tests can look back over all scripts a page
 * received rather than only the last.
 */
package se.norsazo.duo.video;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView that keeps every script the app runs in a page, not only the last. */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    public static final List<String> ALL = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        ALL.add(script);
        super.evaluateJavascript(script, callback);
    }
}
