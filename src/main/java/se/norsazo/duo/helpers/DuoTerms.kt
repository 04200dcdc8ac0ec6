package se.norsazo.duo.helpers

/**
 * The Duo terms shipped in the asset duo_terms.json, parsed with Gson.
 */
data class DuoTerms(override val version: Int, override val elements: List<TermsElement>) : Terms
