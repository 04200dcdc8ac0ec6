/*
 * Wraps a single Source under the field v1.
 */
package se.norsazo.duo.model

data class V1 (
    val v1: Source
)
