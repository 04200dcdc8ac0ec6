/*
 * Serializable node of the terms tree: a type tag with optional text content and optional child
 * elements.
 */
package se.norsazo.duo.helpers

import kotlinx.serialization.Serializable

@Serializable
data class TermsElement(
    val type: String,
    val content: String?,
    val children: List<TermsElement>?
) {
    enum class Type(val type: String) {
        H1("h1"),
        H2("h2"),
        H3("h3"),
        P("p"),
        UL("ul"),
        OL("ol")
    }
}
