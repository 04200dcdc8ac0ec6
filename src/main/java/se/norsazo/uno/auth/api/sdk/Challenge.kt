/*
 * Pairs a challenge string with its method; Method holds the wire name, of which S256 is the only
 * one.
 */
package se.norsazo.uno.auth.api.sdk

/** A login challenge: the hashed secret and the method it was hashed with. */
data class Challenge(val challenge: String, val method: Method) {
    enum class Method(val method: String) {
        S256("S256")
    }
}
