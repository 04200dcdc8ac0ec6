/*
 * Groups song resources in a map from String key to ResourcesSong.
 */
package com.shazam.shazamkit.internal.catalog.shazam.server.model

internal data class ResourcesSongs(
    val songs: Map<String, ResourcesSong>
)
