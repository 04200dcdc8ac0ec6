/*
 * Carries server retry timing in milliseconds.
 */
package com.shazam.shazamkit.internal.catalog.shazam.server.model

import com.google.gson.annotations.SerializedName

internal data class Retry(
    @SerializedName("retryInMilliseconds")
    val retryInMilliseconds: Long? = null,
    @SerializedName("recordingIntermissionInMilliseconds")
    val recordingIntermissionInMilliseconds: Long = 30000
)
