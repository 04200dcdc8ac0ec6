/*
 * Static helpers around the app's Android WebView: inflating one from a layout stub, supplying its
 * client objects, global debug, cookie and storage settings, and reading the installed system
 * WebView version. The version path runs from getSystemWebViewVersion to
 * getInfoAboutCurrentlyUsedWebView, which substitutes UNKNOWN_WEB_VIEW_VERSION for null. It then
 * reaches getCurrentSystemWebViewMajorVersion, which turns that text into a major number or -1.
 */
package se.norsazo.duo.helpers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.RelativeLayout;

import se.norsazo.duo.AppConstants;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.web.WebViewAndroid;
import se.norsazo.duo.web.clients.AndroidWebChromeClient;
import se.norsazo.duo.web.clients.AndroidWebViewClient;
import se.norsazo.duo.web.interfaces.IWebChromeClient;
import se.norsazo.duo.web.interfaces.IWebView;
import se.norsazo.duo.web.interfaces.IWebViewClient;

import timber.log.Timber;

public class WebViewHelpers {
    private static final String LOG_TAG = "WebViewHelpers";

    public static IWebView inflateWebView(LayoutInflater iInflater) {
        final int webViewStubResId;
            /**
             *      WebViewAndroid
             */
            Timber.tag(LOG_TAG).d("SubApp web : should use Android webview");
            webViewStubResId = R.layout.web_android_webview_stub;

        RelativeLayout wvStub = (RelativeLayout)iInflater.inflate(webViewStubResId, null, false);
        // The stub's first child must be a View that implements IWebView, or these casts fail.
        IWebView wv = (IWebView) wvStub.getChildAt(0);
        // A view can have only one parent, so detaching it lets the caller add it to another
        // layout.
        wvStub.removeView((View) wv); // detach from wrapper

        return wv;
    }

    public static IWebViewClient getWebViewClient(IWebView iWebView) {
        // Each call returns a new client instance.
        return new AndroidWebViewClient();
    }
    public static IWebChromeClient getWebChromeClient(IWebView iWebView, DuoMainActivity iMainActivity) {
        return new AndroidWebChromeClient(iMainActivity);
    }

    /**
     * Applies global WebView settings; enables remote debugging in debug builds.
     */
    public static void initializeWebviewSettings() {

        if(AppConstants.IS_DEBUG) {
            Timber.tag(LOG_TAG).d("REMOTE DEBUG ENABLED");
            WebViewAndroid.setWebContentsDebuggingEnabled(true);
        }
    }

    public static void clearAllWebCache() {
        // A null callback means the completion of this asynchronous removal is not reported;
        // deleteAllData then clears the data held by the JavaScript storage APIs.
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    public static void setAcceptCookie(boolean iState) {
        CookieManager.getInstance().setAcceptCookie(iState);
    }

    public static final String UNKNOWN_WEB_VIEW_VERSION = "ok\u00e4nd";
    public static String getSystemWebViewVersion() {
        PackageManager pm = DuoApp.getContext().getPackageManager();
        String systemWebViewVersion = null;
        try {
            // Looks the package up by name; a missing package yields null, and so does a package
            // with no version name.
            PackageInfo packageInfo = pm.getPackageInfo("com.google.android.webview", 0);
            Timber.tag(LOG_TAG).d("version name: %s", packageInfo.versionName);
            systemWebViewVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(LOG_TAG).d("Android System WebView is not found");
        }
        return systemWebViewVersion;
    }

    public static String getInfoAboutCurrentlyUsedWebView() {
        String result = null;
        result = getSystemWebViewVersion();
        if (result != null) return result;

        return UNKNOWN_WEB_VIEW_VERSION;
    }

    public static Integer getCurrentSystemWebViewMajorVersion() {
        String infoAboutCurrentlyUsedWebView = getInfoAboutCurrentlyUsedWebView();
        // Unknown maps to -1. For example, "120.0.6099.43" splits to "120" and returns 120. A name
        // made only of dots splits to an empty array, and an empty or non-numeric first part fails
        // parseInt; both give -1.
        if (infoAboutCurrentlyUsedWebView.equals(UNKNOWN_WEB_VIEW_VERSION)) return -1;
        String[] split = infoAboutCurrentlyUsedWebView.split("\\.");
        if (split.length == 0) return -1;
        String majorVersionS = split[0];
        try {
            return Integer.parseInt(majorVersionS);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

}
