/*
 * Holds matches, an optional retry hint and exceptions. Every parameter has a default, so absent
 * keys give empty lists or null.
 */
package com.shazam.shazamkit.internal.catalog.shazam.server.model

import com.google.gson.annotations.SerializedName

internal data class Results(
    @SerializedName("matches")
    val matches: List<Match> = emptyList(),
    @SerializedName("retry")
    val retry: Retry? = null,
    @SerializedName("exceptions")
    val exceptions: List<Exceptions> = emptyList()
)
