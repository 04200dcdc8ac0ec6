/*
 * Holds a non-negative major.minor.patch version that can be parcelled, printed in dotted form and
 * ordered numerically. parse returns null instead of throwing for any malformed input.
 */
package se.norsazo.duo.helpers

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class SemanticVersion(val major: Int, val minor: Int, val patch: Int) : Parcelable, Comparable<SemanticVersion> {
    init {
        require(major >= 0 && minor >= 0 && patch >= 0)
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

    /**
     * Compares field by field in order of significance, so 1.10.0 sorts above 1.9.5 because minor
     * 10 beats 9, unlike a plain string comparison.
     */
    override fun compareTo(other: SemanticVersion): Int {
        if (major < other.major) {
            return -1
        }
        if (major > other.major) {
            return 1
        }
        if (minor < other.minor) {
            return -1
        }
        if (minor > other.minor) {
            return 1
        }
        if (patch < other.patch) {
            return -1
        }
        if (patch > other.patch) {
            return 1
        }
        return 0
    }

    companion object {
        fun parse(raw: String?): SemanticVersion? {
            raw ?: return null

            val components = raw.split(".")
            if (components.size != 3) {
                return null
            }

            val major = components[0].toIntOrNull() ?: return null
            val minor = components[1].toIntOrNull() ?: return null
            val patch = components[2].toIntOrNull() ?: return null

            // Negative parts such as "1.-2.3" parse as integers but are rejected by the init
            // check; that exception is caught here and becomes null.
            return try {
                SemanticVersion(major, minor, patch)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
