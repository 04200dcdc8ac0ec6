package se.norsazo.uno.auth.api.sdk

/** Thrown when a successful response that must carry a body has none. */
class UnexpectedEmptyBodyError : Throwable("Unexpected empty response body")
