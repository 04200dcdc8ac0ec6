package se.norsazo.uno.auth.api.sdk.util

/** The Authorization header value for this access token. */
fun String.toBearer(): String = "Bearer $this"
