package se.norsazo.duo.helpers

import se.norsazo.duo.auth.services.FacebookService
import se.norsazo.duo.web.interfaces.IDuoComBridge

object FacebookHelper {

	@JvmStatic
	fun getAccessToken(callbackFunction: IDuoComBridge.CallbackReference) {
		// a facebook access token is needed

		// First, check if we have one
		var token = FacebookService.accessToken

		// Only one key is ever set: "accessToken" on success, or "error" if login fails.
		val resultInputJSON = JSONHelper()

		// The callback is called later from the login result, not before this method returns.
		if (token == null) {
			// If we don't, try to login in order to get one
			FacebookService.login({ loginResult ->
				// Login was successful, return the access token to the web content
				resultInputJSON.putKey("accessToken", loginResult.token)
				callbackFunction.call(resultInputJSON.toString())
			}, {
				resultInputJSON.putKey("error", "Could not login to facebook")
				callbackFunction.call(resultInputJSON.toString())
			})
		} else {
			// we already have an active facebook access token, so call the callback right away

			resultInputJSON.putKey("accessToken", token.token)
			callbackFunction.call(resultInputJSON.toString())
		}
	}
}
