/*
 * Callback handed the avatar data string after it has been stored.
 */
package se.norsazo.duo.avatar

interface AvatarStoredListener {
    fun onAvatarDataStored(avatarData: String)
}
