/*
 * Holds one source record: an id, a url and a parent url.
 */
package se.norsazo.duo.model

data class Source(
        val id: String,
        val url: String,
        val parentUrl: String
)
