/*
 * Turns failure cases from Uno into a logged Sentry event plus an SVTAuthError passed to the
 * caller's onFailure. Each handler logs first and then calls the callback exactly once. All but
 * one report UNKNOWN at ERROR level. The invalid terms version case reports INVALID_TERMS_VERSION
 * at WARNING level.
 */
package se.norsazo.duo.auth.services

import io.sentry.SentryLevel
import se.norsazo.duo.auth.resources.SVTAuthError
import se.norsazo.duo.helpers.SentryHelper

fun onInvalidClient(onFailure: (SVTAuthError) -> Unit) {
    SentryHelper.logEvent("got invalid client from Uno", level = SentryLevel.ERROR, extra = mapOf("clientId" to "duo-android"))
    onFailure(SVTAuthError.UNKNOWN)
}

fun onTooManyRequests(onFailure: (SVTAuthError) -> Unit) {
    SentryHelper.logEvent("rate limited by Uno", level = SentryLevel.ERROR)
    onFailure(SVTAuthError.UNKNOWN)
}

fun onInvalidRequest(onFailure: (SVTAuthError) -> Unit) {
    SentryHelper.logEvent("got invalid request from Uno", level = SentryLevel.ERROR)
    onFailure(SVTAuthError.UNKNOWN)
}

fun onInvalidTermsVersionDuringRegistration(approvedTermsVersion: Int, onFailure: (SVTAuthError) -> Unit) {
    // The rejected terms version is attached as extra data so the event shows which value was
    // refused.
    SentryHelper.logEvent("attempted to register using invalid terms version", level = SentryLevel.WARNING, extra = mapOf("termsVersion" to approvedTermsVersion))
    onFailure(SVTAuthError.INVALID_TERMS_VERSION)
}

fun onUnknownFailure(onFailure: (SVTAuthError) -> Unit) {
    SentryHelper.logEvent("got UNKNOWN error from Uno", level = SentryLevel.ERROR)
    onFailure(SVTAuthError.UNKNOWN)
}

/**
 * Adapts a two-argument failure callback to the one-argument form the handlers above accept. The
 * hint is always null.
 */
fun onFailureWithNullHint(onFailure: (SVTAuthError, String?) -> Unit): (SVTAuthError) -> Unit {
    return { error -> onFailure(error, null) }
}
