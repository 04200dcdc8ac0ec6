/*
 * Two singleton types whose toString gives the lowercase names dash and hls.
 */
package se.norsazo.player.model

/** The manifest formats the player can play. */
sealed class ManifestType {
    object DashManifestType : ManifestType() {
        override fun toString() = "dash"
    }

    object HlsManifestType : ManifestType() {
        override fun toString() = "hls"
    }
}
