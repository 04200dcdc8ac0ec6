/*
 * Holds one avatar string in memory for the whole process and hands each newly stored value to the
 * registered listeners. On first use it subscribes to auth user changes and clears the cache when
 * the reported user is null or differs from the other user passed in.
 */
package se.norsazo.duo.avatar

import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.services.serviceresources.SVTUser
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState
import timber.log.Timber

object AvatarCacheService {

    private const val LOG_TAG = "AvatarCacheService"
    private val listeners = hashSetOf<AvatarStoredListener>()

    private var avatarData: String? = null

    /**
     * The subscription is made only when the object first initializes, so a user change before any
     * access to it clears nothing.
     */
    init {
        SVTAuth.getInstance().addUserStateChangeListener({ user, newUser, _ ->
            if(user == null || user != newUser) {
                Timber.tag(LOG_TAG).d("got new or null user event")
                clearAvatarFromCache()
            }
        })
    }

    fun storeAvatarInCache(data: String) {
        Timber.tag(LOG_TAG).d("storing avatar data to cache: %s", data)
        avatarData = data
        // Clearing does not go through this loop, so listeners only ever hear about stored values.
        listeners.forEach { it.onAvatarDataStored(data) }
    }

    fun getAvatarFromCache() = avatarData

    fun registerAvatarStoredListener(listener: AvatarStoredListener) {
        Timber.tag(LOG_TAG).d( "registering new avatar listener")
        synchronized(this) {
            listeners.add(listener)
        }
    }

    fun unRegisterAvatarStoredListener(listener: AvatarStoredListener) {
        Timber.tag(LOG_TAG).d("removing avatar listener")
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    fun clearAvatarFromCache() {
        Timber.tag(LOG_TAG).d("cleared avatar data from cache")
        // Sets an empty string rather than null, so after a clear getAvatarFromCache returns
        // empty, not null.
        avatarData = ""
    }


}
