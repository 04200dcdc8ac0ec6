/*
 * Groups source lists for fingerprints and shazam with one catalog source.
 */
package se.norsazo.duo.model

data class Fingerprints(
    val fingerprints: V1S,
    val shazam: V1S,
    val catalog: V1
)
