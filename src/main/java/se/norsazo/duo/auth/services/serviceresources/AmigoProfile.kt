/*
 * Holds a user's profile fields, all nullable, and joins them into one readable string.
 */
package se.norsazo.duo.auth.services.serviceresources

import java.io.Serializable

data class AmigoProfile(var username: String? = null, var firstName: String? = null, var lastName: String? = null, var birthYear: String? = null) : Serializable {
    /**
     * Fields are joined with " : ", and a null field prints as null.
     */
    override fun toString(): String {
        return "$username : $firstName : $lastName : $birthYear"
    }
}
