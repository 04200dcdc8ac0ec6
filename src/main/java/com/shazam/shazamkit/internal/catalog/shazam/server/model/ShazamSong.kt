/*
 * Models one song entry from server JSON: id, type and href, plus optional attributes,
 * relationships and meta.
 */
package com.shazam.shazamkit.internal.catalog.shazam.server.model

import com.google.gson.annotations.SerializedName

internal data class ShazamSong(
    @SerializedName("id")
    val id: String?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("href")
    val href: String?,
    @SerializedName("attributes")
    val attributes: Attributes? = null,
    @SerializedName("relationships")
    val relationships: ShazamSongRelationships? = null,
    @SerializedName("meta")
    val meta: Meta? = null
)
