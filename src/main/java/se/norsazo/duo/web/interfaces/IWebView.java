/*
 * Describes a web view's settings, JavaScript bridge, navigation and teardown as one interface, so
 * callers can attach IWebViewClient and IWebChromeClient implementations and drive loading without
 * depending on a concrete view class.
 */
package se.norsazo.duo.web.interfaces;

import android.webkit.ValueCallback;

import java.util.Map;

public interface IWebView {
    void setWebViewClient(IWebViewClient bridgeWebViewClient);
    void setWebChromeClient(IWebChromeClient bridgeWebChromeClient);
    String getUserAgentString();
    void setUserAgentString(String userAgent);
    void setDomStorageEnabled(boolean enabled);
    void setDatabaseEnabled(boolean enabled);
    void setJavaScriptEnabled(boolean enabled);
    void addJavascriptInterface(Object object, String name);
    void removeJavascriptInterface(String name);
    void clearCache(boolean includeDiskFiles);
    void clearFormData();
    void loadUrl(String url, Map<String, String> additionalHttpHeaders);
    void goBack();
    boolean canGoBack();
    void stopLoading();
    /**
     * Runs the given script and passes its result string to resultCallback.
     */
    void evaluateJavascript(String jsUrl, ValueCallback<String> resultCallback);
    void removeAllViews();
    void destroy();
    void reload();
}
