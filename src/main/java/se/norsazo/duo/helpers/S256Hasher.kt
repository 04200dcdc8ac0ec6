/*
 * Hashes a string with SHA-256, Base64-encodes the digest on one line, and percent-encodes it so
 * that +, / and = are safe inside a URL.
 */
package se.norsazo.duo.helpers

import android.net.Uri
import android.util.Base64

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@Throws(NoSuchAlgorithmException::class)
fun hashSecretUsingS256Method(secret: String): String {
    val bytes = secret.toByteArray()
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)
    return Uri.encode(String(Base64.encode(digest, Base64.NO_WRAP)))
}
