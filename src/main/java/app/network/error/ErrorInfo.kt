package app.network.error

/**
 * What a failed request reported.
 */
data class ErrorInfo(val code: Int, val message: String?)
