/*
 * Top-level response pairing results with resources; both are nullable, so either key may be
 * absent.
 */
package com.shazam.shazamkit.internal.catalog.shazam.server.model

import com.google.gson.annotations.SerializedName

internal data class ResponseBody(
    @SerializedName("results")
    val results: Results?,
    @SerializedName("resources")
    val resources: Resources?
)
