/*
 * Adapts WebView to IWebView. The client setters downcast the interface types to the platform
 * client classes. The four settings methods pass straight through to this view's WebSettings and
 * keep no state of their own.
 */
package se.norsazo.duo.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.norsazo.duo.web.interfaces.IWebChromeClient;
import se.norsazo.duo.web.interfaces.IWebView;
import se.norsazo.duo.web.interfaces.IWebViewClient;

/**
 * The system WebView behind IWebView; its clients are the Android ones (AndroidWebViewClient,
 * AndroidWebChromeClient).
 */
public class WebViewAndroid extends WebView implements IWebView {

    public WebViewAndroid(Context context) {
        super(context);
    }

    public WebViewAndroid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setWebViewClient(IWebViewClient bridgeWebViewClient) {
        // The cast throws ClassCastException unless the object is also a WebViewClient. Because
        // the argument is typed WebViewClient, the call goes to WebView's own overload rather than
        // back into this one.
        setWebViewClient((WebViewClient) bridgeWebViewClient);
    }

    @Override
    public void setWebChromeClient(IWebChromeClient bridgeWebChromeClient) {
        // Same cast and the same choice of overload as for the view client.
        setWebChromeClient((WebChromeClient) bridgeWebChromeClient);
    }

    @Override
    public String getUserAgentString() {
        return getSettings().getUserAgentString();
    }

    @Override
    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    @Override
    public void setDomStorageEnabled(boolean enabled) {
        getSettings().setDomStorageEnabled(enabled);
    }

    @Override
    public void setDatabaseEnabled(boolean enabled) {
        getSettings().setDatabaseEnabled(enabled);
    }

    @Override
    public void setJavaScriptEnabled(boolean enabled) {
        getSettings().setJavaScriptEnabled(enabled);
    }
}
