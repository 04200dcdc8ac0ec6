package se.norsazo.uno.auth.api.sdk.util

/**
 * Returns the enum constant of the enum type [T] with the specified [name].
 *
 * If [name] does not match any of the enum constant names, `null` is returned.
 *
 * Note: [java.lang.Enum.valueOf] throws instead of returning `null` when the name is not known.
 */
inline fun <reified T : Enum<*>> enumValueOrNull(name: String): T? {
    // Linear scan over all constants, matching the exact case-sensitive name; an empty or unknown
    // name yields null.
    return T::class.java.enumConstants.firstOrNull { it.name == name }
}
