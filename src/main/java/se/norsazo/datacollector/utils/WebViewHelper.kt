/*
 * Builds the URL with android.net.Uri's builder, which encodes each value and appends the new
 * parameters after any already in the URL.
 */
package se.norsazo.datacollector.utils

import android.net.Uri
import se.norsazo.data.model.Client
import se.norsazo.data.model.Product

/**
 * Adds the tracker's client (and the current view) to a URL that a web view opens, so that the web
 * page's own tracking continues the app's client and session.
 */
object WebViewHelper {
    fun appendTrackerToUrl(url: String, client: Client, product: Product?): String {
        val builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("dc_client_id", client.id)
                .appendQueryParameter("dc_session", client.sessionCount?.toString() ?: "")
        // The view id and type are added only when both the product and that field are non-null.
        product?.viewId?.let { builder.appendQueryParameter("dc_view_id", it) }
        product?.viewType?.let { builder.appendQueryParameter("dc_view_type", it) }
        return builder.build().toString()
    }
}
