/*
 * Parsed shape of the friends answer; every field may be null.
 */
package se.norsazo.duo.auth.services.serviceresources

/** The Facebook Graph `me/friends` answer: the friends who use the app. */
data class FBFriends(val data: List<Friend>?) {
    data class Friend(val id: String?, val name: String?)
}
