/*
 * Asks for the microphone from a real DuoMainActivity, answers the request through
 * onRequestPermissionsResult and counts how often the success callback runs.
 */
package se.norsazo.duo.audiosync

import android.Manifest
import android.content.pm.PackageManager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import se.norsazo.duo.DuoMainActivity

/**
 * The microphone permission asked from DuoMainActivity: the caller goes on once the user grants it,
 * and not when the user denies it.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {
    private fun answer(result: Int): Int {
        // A new activity on each call, so each answer starts with no earlier request and its own
        // count.
        val activity = Robolectric.buildActivity(DuoMainActivity::class.java).setup().get()
        var successes = 0
        PermissionHelper.askMicrophonePermission(activity, { successes++ })
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Answers with the recorded request's code and permissions, as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        return successes
    }

    @Test
    fun onlyAGrantedPermissionStartsTheCaller() {
        // Granting runs the callback once; denying never runs it.
        assertEquals(1, answer(PackageManager.PERMISSION_GRANTED))
        assertEquals(0, answer(PackageManager.PERMISSION_DENIED))
    }
}
