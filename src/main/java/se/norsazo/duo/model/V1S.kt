/*
 * Wraps a list of Source records under the field v1.
 */
package se.norsazo.duo.model

data class V1S (
    val v1: List<Source>
)
