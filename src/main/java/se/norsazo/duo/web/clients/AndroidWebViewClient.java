/*
 * Handles a WebView's page events: finished loads and resource errors are reported to the listener
 * set by addWebHostListener, while requests and HTTP errors are only logged. Both
 * shouldOverrideUrlLoading overloads send tel: links to the dialer instead of loading them and
 * leave other URLs to WebViewClient. destroy clears the listener, but onPageFinished and the
 * request-based onReceivedError call it without a null check, so one is expected to be registered
 * while pages load.
 */
package se.norsazo.duo.web.clients;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.norsazo.duo.web.interfaces.IWebCommunicate;
import se.norsazo.duo.web.interfaces.IWebViewClient;

import timber.log.Timber;

public class AndroidWebViewClient extends WebViewClient implements IWebViewClient {
    private static final String LOG_TAG = AndroidWebViewClient.class.getSimpleName();

    private IWebCommunicate mSubAppListener;

    @Override
    public void addWebHostListener(IWebCommunicate listener) {
        mSubAppListener = listener;
    }

    @Override
    public void destroy() {
        mSubAppListener = null;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // Fires for each finished page and passes its URL on.
        mSubAppListener.onLoadFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The older overload only defers to super and does not notify the listener; the
        // request-based overload below does.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Timber.tag(LOG_TAG).d("AndroidWebViewClient onReceivedError : error.getErrorCode() = " + error.getErrorCode() + " : error.getDescription() = " + error.getDescription() + " : request.getUrl() = " +request.getUrl());

        // Runs for every failing resource, not just the main page, because the request's frame is
        // never checked.
        mSubAppListener.loadErrorReceived();
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error statuses are logged only, and the listener is not told.
        Timber.tag(LOG_TAG).d("AndroidWebViewClient onReceivedHTTPError : errorResponse.getReasonPhrase() = " + errorResponse.getReasonPhrase() + " : request.getUrl = " + request.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        // Returning null lets the WebView fetch the URL itself.
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        //handle phone calls (tel: links)
        if (url.startsWith("tel:")) {
            // ACTION_DIAL opens the dialer with the number filled in but places no call; returning
            // true keeps the WebView from navigating to the tel: URL.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Timber.tag(LOG_TAG).d("AndroidWebViewClient shouldInterceptRequest : request.getUrl() = " + request.getUrl());
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Timber.tag(LOG_TAG).d("AndroidWebViewClient shouldOverrideUrlLoading : request.getUrl() = " + request.getUrl());
        Uri uri = request.getUrl();
        // Same tel: handling as the string overload, for the request-based callback.
        if (uri.toString().startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            view.getContext().startActivity(intent);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
