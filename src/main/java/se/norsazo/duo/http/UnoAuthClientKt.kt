/*
 * Creates the shared auth API client on first access. It gets the service name, the auth URL, a
 * custom user agent, and a callback that logs its messages as errors.
 */
@file:JvmName("UnoAuthClientKt")

package se.norsazo.duo.http

import se.norsazo.duo.DuoApp
import se.norsazo.duo.auth.resources.AuthHelper
import se.norsazo.uno.auth.api.sdk.UnoAuthAPIClient
import timber.log.Timber

val unoAuthClient by lazy { UnoAuthAPIClient(
        SERVICE_NAME,
        DuoApp.urls.auth,
        AuthHelper.getCustomUserAgent(),
        { msg: String ->
            Timber.tag("UnoAuthAPIClient").e(msg)
        }
) }
