/*
 * Checks and requests the microphone permission before a feature that needs it starts, and reports
 * the push notification permission state. askMicrophonePermission gets the current state from
 * checkMicPermission and clears a first-run preference flag. It then either calls onSuccess at
 * once or starts a permission request. The notification check only queries the system from Android
 * 13 on.
 */
package se.norsazo.duo.audiosync

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlin.jvm.JvmStatic
import se.norsazo.duo.DuoMainActivity
import se.norsazo.duo.helpers.SharedUserPrefs
import timber.log.Timber

object PermissionHelper {

    private val LOG_TAG = PermissionHelper::class.java.simpleName
    private val LOG_TAG_AUDIO_SYNC = "$LOG_TAG | AUDIO SYNC"

    enum class MicPermissionResponse {
        MICROPHONE_ASK_FOR_PERMISSION,
        MICROPHONE_ACCESS_GRANTED_CONTINUE_SUB_APP_LAUNCH,
    }

    @JvmStatic
    fun askMicrophonePermission(
        callingActivity: AppCompatActivity, onSuccess: () -> Unit, onRequestingPermission: (() -> Unit)? = null
    ) {
        val response = checkMicPermission(callingActivity)

        // The flag is cleared on every call, whether or not a prompt follows.
        SharedUserPrefs.getInstance().putBoolean("microphonePermissionFirstRun", false)
        when (response) {
            // DuoMainActivity hands the result back, and onSuccess runs once it is granted. Other
            // activities get it in their own permission callback under request code 1.
            MicPermissionResponse.MICROPHONE_ASK_FOR_PERMISSION -> {
                // Fires before the request starts, and only when a request is actually made.
                onRequestingPermission?.invoke()
                if (callingActivity is DuoMainActivity) {
                    callingActivity.handlePermissionRequest(arrayOf(Manifest.permission.RECORD_AUDIO)) { granted ->
                        if (granted) onSuccess()
                    }
                } else ActivityCompat.requestPermissions(
                    callingActivity, arrayOf(Manifest.permission.RECORD_AUDIO), 1
                )
            }
            MicPermissionResponse.MICROPHONE_ACCESS_GRANTED_CONTINUE_SUB_APP_LAUNCH -> {
                // The permission is already held, so onSuccess runs synchronously with no prompt.
                onSuccess()
            }
        }
    }

    @JvmStatic
    fun checkMicPermission(
        callingActivity: AppCompatActivity
    ): MicPermissionResponse {
        return when {
            // Any result other than PERMISSION_GRANTED, denied included, leads to asking the user.
            ContextCompat.checkSelfPermission(
                callingActivity, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED -> {
                Timber.tag(LOG_TAG_AUDIO_SYNC).d("permission is already granted")
                MicPermissionResponse.MICROPHONE_ACCESS_GRANTED_CONTINUE_SUB_APP_LAUNCH
            }
            else -> {
                Timber.tag(LOG_TAG_AUDIO_SYNC)
                    .d("should show permission rationale = false, asking user for permission without showing info")
                MicPermissionResponse.MICROPHONE_ASK_FOR_PERMISSION
            }
        }
    }

    /**
     * Checks if push notification permission is granted.
     * Permission is needed for Android 13 and up
     *
     * @param callingActivity Activity to check permission for
     * @return permission state as PERMISSION_GRANTED/PERMISSION_DENIED
     */
    @JvmStatic
    fun checkPushNotificationPermission(callingActivity: Activity): Int {
        return when {
            // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so the else branch
            // reports it as granted unconditionally.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                ContextCompat.checkSelfPermission(
                    callingActivity, Manifest.permission.POST_NOTIFICATIONS
                )
            }
            else -> {
                PackageManager.PERMISSION_GRANTED
            }
        }
    }
}
