/*
 * Decides from remote configuration whether this build must be blocked, either because the server
 * requires a newer app version or because an older device's system WebView is below a required
 * major version.
 */
package se.norsazo.duo.helpers

import android.os.Build

import se.norsazo.duo.AppConstants
import se.norsazo.duo.RemoteConfig

import timber.log.Timber

object RemoteConfigHelper {
    private val LOG_TAG = RemoteConfigHelper::class.java.simpleName

    fun shouldKillSwitch(config: RemoteConfig.MinimumVersionConfig): Boolean {
        if (AppConstants.IS_DEBUG) {
            return false
        }
        // The app's own version is fixed at 8.6.4; a negative comparison means it is lower than
        // the server minimum (for example server 8.7.0), so the app is killed, while an equal or
        // lower minimum lets it run.
        if (VersionNumber("8.6.4").compareTo(VersionNumber(config.format())) < 0) {
            Timber.tag(LOG_TAG).d("killswitch - app is older than server, should kill")
            return true
        }
        Timber.tag(LOG_TAG).d("killswitch - app is newer or equal to server, do nothing")
        return false
    }

    fun isSystemWebViewVersionTooLow(minimumVersion: Int): Boolean {
        // Only devices below Android N are checked; N and later always pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val currentSystemWebViewMajorVersion = WebViewHelpers.getCurrentSystemWebViewMajorVersion()

            // A result of -1 means the WebView version could not be determined, which is treated
            // as acceptable.
            if (currentSystemWebViewMajorVersion == -1) {
                return false
            }

            return currentSystemWebViewMajorVersion < minimumVersion
        }

        return false
    }
}
