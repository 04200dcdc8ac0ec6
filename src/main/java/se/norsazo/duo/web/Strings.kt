package se.norsazo.duo.web

/**
 * The string, or null when it is null, empty or only whitespace.
 */
fun takeUnlessBlank(value: String?): String? = value?.takeUnless { it.isBlank() }
