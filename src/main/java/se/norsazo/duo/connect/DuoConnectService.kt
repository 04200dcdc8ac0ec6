/*
 * Keeps the user's location-sharing choice in a private SharedPreferences store and sends changes
 * to the server through DuoConnectApiClient. On login it requests the user's settings.
 * updateUserSettings takes a settings response, writes its flag to storage and tells the
 * registered listeners.
 */
package se.norsazo.duo.connect

import android.content.Context
import se.norsazo.duo.DuoApp
import se.norsazo.duo.connect.api.DuoConnectApi
import se.norsazo.duo.connect.api.DuoConnectApiClient
import timber.log.Timber

object DuoConnectService {

    private val LOG_TAG = DuoConnectService::class.java.simpleName
    private val listeners = hashSetOf<Listener>()

    private const val STORAGE_DATA_KEY = "DuoConnectData"
    /**
     * Reads DuoApp.context when the object is first initialized.
     */
    val storage: DuoConnectStorage = DuoConnectStorage(
            DuoApp.context
            .getSharedPreferences(STORAGE_DATA_KEY, Context.MODE_PRIVATE)
    )

    fun allowSharingUserLocation() {
        Timber.tag(LOG_TAG).d("allowSharingUserLocation")
        // The local flag is written before the server call and does not depend on its outcome.
        storage.setUserLocationAllowed(true)
        DuoConnectApiClient.enableUserLocation()
    }

    fun disallowSharingUserLocation() {
        Timber.tag(LOG_TAG).d("disallowSharingUserLocation")
        storage.setUserLocationAllowed(false)
        DuoConnectApiClient.disableUserLocation()
    }

    fun onLogout() {
        Timber.tag(LOG_TAG).d("onLogout")
    }

    fun onLogin() {
        Timber.tag(LOG_TAG).d("onLogin")
        DuoConnectApiClient.getUserSettings()
    }

    fun updateUserSettings(body: DuoConnectApi.UserSettingsResponse?) {
        Timber.tag(LOG_TAG).d("body :: $body")
        // A null body or a null shareLocation leaves the stored flag as it was and notifies no
        // one.
        if (body != null && body.settings.shareLocation != null) {
            storage.setUserLocationAllowed(body.settings.shareLocation!!)
            notifyListeners()
        }
    }

    private fun notifyListeners() {
        listeners.forEach { it.onSettingsUpdate() }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Has an empty default, so a subclass overrides only what it needs.
     */
    abstract class Listener {
        open fun onSettingsUpdate() {}
    }
}
