/*
 * Sends payment requests through one shared asynchronous HTTP client. initiatePayment posts JSON
 * parameters to the payment URL. checkPaymentStatus sends a GET to that URL with the transaction
 * ID appended. cancel stops every pending request on the client. Results arrive only through the
 * response handlers that callers pass in.
 */
package se.norsazo.duo.http

import android.content.Context
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.entity.StringEntity
import org.json.JSONObject
import se.norsazo.duo.DuoApp
import timber.log.Timber

object SwishNetClient {
    private val client = AsyncHttpClient()

    private val contentTypeJSON = "application/json"

    private val LOG_TAG = "SwishNetClient"

    @JvmStatic
    fun initiatePayment(context: Context?, jsonParams: JSONObject, responseHandler: AsyncHttpResponseHandler?) {
        Timber.tag(LOG_TAG).d("initiatePayment :: jsonParams string = ${jsonParams.toString()}")
        val entity = StringEntity(jsonParams.toString(), "UTF-8")
        // addHeader sets a header on the whole client, so later status checks from this client
        // send it as well.
        client.addHeader("Content-Type", "application/json")
        client.post(context, DuoApp.urls.payment, entity, contentTypeJSON, responseHandler)
    }

    @JvmStatic
    fun checkPaymentStatus(context: Context?, transactionId: String, responseHandler: AsyncHttpResponseHandler?) {
        // The ID is joined directly onto the URL, so the payment URL must already end with any
        // separator it needs.
        client.get(context, DuoApp.urls.payment + transactionId, responseHandler)
    }

    @JvmStatic
    fun cancel() {
        // Passing true also interrupts requests that are already running.
        client.cancelAllRequests(true)
    }
}
