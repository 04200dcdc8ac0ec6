/*
 * Answers a web bridge callback with the outcome of a void authentication call: success sends the
 * empty data response, and failure sends the auth error as sub-app JSON.
 */
package se.norsazo.duo.web.duocom.listeners

import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.helpers.auth.DuoAuthHelper
import se.norsazo.duo.web.duocom.DuoComCallbackResponse
import se.norsazo.duo.web.interfaces.IDuoComBridge
import timber.log.Timber

class UnoVoidResultListener(
    private val callback: IDuoComBridge.CallbackReference
) : SVTAuth.UnoVoidResult {
    override fun success() {
        Timber.tag("UnoVoidResultListener").d("success")
        callback.call(DuoComCallbackResponse.EMPTY_DATA_RESPONSE)
    }

    override fun failure(error: SVTAuthError) {
        // The error is converted first so the same JSON is logged and then returned.
        val response = DuoAuthHelper.createSubAppJsonFromAuthError(error)
        Timber.tag("UnoVoidResultListener").e("failure :  response = %s", response)
        callback.call(response)
    }

}
