/*
 * Declares data classes that Gson fills from JSON objects in the server's answer. Each property
 * reads the key written in its SerializedName, so renaming a Kotlin property leaves parsing
 * unchanged, while changing a key string stops that value from being read. Most properties are
 * nullable, and Resources keys both of its maps by string.
 */
package com.shazam.shazamkit.internal.catalog.shazam.server.model

import com.google.gson.annotations.SerializedName

// The parts of the recognition server's answer that ResponseBody, Results, ShazamSong and the
// song resources refer to.

internal data class Match(
    @SerializedName("id") val id: String?,
    @SerializedName("offset") val offset: Double? = null
)

internal data class Exceptions(@SerializedName("message") val message: String?)

/**
 * The first key contains a hyphen, which a Kotlin property name can't, so SerializedName is what
 * links shazamSongs to it.
 */
internal data class Resources(
    @SerializedName("shazam-songs") val shazamSongs: Map<String, ShazamSong> = emptyMap(),
    @SerializedName("songs") val songs: Map<String, ResourcesSong> = emptyMap()
)

internal data class ResourcesSong(
    @SerializedName("id") val id: String?,
    @SerializedName("attributes") val attributes: ResourcesSongAttributes?
)

internal data class Attributes(
    @SerializedName("title") val title: String?,
    @SerializedName("artist") val artist: String?
)

internal data class ShazamSongRelationships(@SerializedName("songs") val songs: ResourcesSongs?)

internal data class Meta(@SerializedName("type") val type: String?)

internal data class Preview(@SerializedName("url") val url: String?)

internal data class Artwork(
    @SerializedName("url") val url: String?,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null
)

internal data class PlayParams(
    @SerializedName("id") val id: String?,
    @SerializedName("kind") val kind: String?
)
