/*
 * Serializable Uno terms holding a version number and its terms elements.
 */
package se.norsazo.duo.helpers

import kotlinx.serialization.Serializable

@Serializable
data class UnoTerms(override val version: Int, override val elements: List<TermsElement>) : Terms
