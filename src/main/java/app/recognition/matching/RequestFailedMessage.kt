/*
 * Builds the failure message only when invoked, embedding the error's string form.
 */
package app.recognition.matching

import app.network.error.ErrorInfo

class RequestFailedMessage(private val error: ErrorInfo) : () -> String {
    override fun invoke(): String = "Request failed: $error"
}
