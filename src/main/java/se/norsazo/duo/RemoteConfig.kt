/*
 * Holds remote configuration decoded with kotlinx.serialization, with nested types for the minimum
 * version and Sentry settings.
 */
package se.norsazo.duo

import kotlinx.serialization.Serializable

@Serializable
data class RemoteConfig(
    val minimumVersion: MinimumVersionConfig,
    val webViewMinimumMajorVersion: Int,
    val sentry: SentryConfig,
    val featureToggles: Map<String, Boolean>,
    val endpoints: Map<String, String>,
    val authWebTerms: String?
) {
    @Serializable
    data class MinimumVersionConfig(val major: Int, val minor: Int, val patch: Int) {
        /**
         * Joins the parts with dots, so major 2, minor 10 and patch 3 give "2.10.3".
         */
        fun format() =
            "${major}.${minor}.${patch}"
    }

    @Serializable
    data class SentryConfig(val enabled: Boolean, val url: String)
}
