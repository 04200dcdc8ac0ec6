/*
 * Walks the preferred types in order and, for each one, takes the video's first reference of that
 * type. The lazy sequence stops at the first hit.
 */
package se.norsazo.player.exoplayer

import se.norsazo.player.model.ManifestType
import se.norsazo.player.model.Video
import se.norsazo.player.model.VideoReference
import se.norsazo.player.registry.VideoRegistry

/** Picks the video's stream of the most preferred manifest type it has. */
object SupportedVideoReferences {

    /**
     * For example, preferred [hls, dash] with a video that has only dash returns the dash
     * reference; an empty preference list always throws.
     */
    fun getBestAvailable(video: Video, preferred: List<ManifestType>): VideoReference =
        preferred.asSequence()
            .mapNotNull { type -> video.videoReferences.firstOrNull { it.type == type } }
            .firstOrNull()
            ?: throw VideoRegistry.VideoLookupException(video)
}
