/*
 * Drives the banner with Robolectric's paused main looper and advances its clock to step through
 * the manager's queue of statuses. The bar and its text view are built by hand. The text view
 * carries the id under which the manager's status text appears, since the assertions read the text
 * back from that same view.
 */
package se.norsazo.duo.audiosync.audiosyncui

import android.graphics.Color
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import se.norsazo.duo.R
import se.norsazo.duo.helpers.SysHelper

/**
 * The sync-status banner: a status slides the bar in with its text and out again; statuses queue in
 * order and one already showing is not queued again.
 */
@RunWith(RobolectricTestRunner::class)
class AudioSyncUiManagerTest {
    @Test
    fun statusesShowInTurnWithoutRepeats() {
        val app = RuntimeEnvironment.getApplication()
        val bar = FrameLayout(app)
        val text = TextView(app).apply { id = R.id.soundsync_ui_maxduo_text }
        bar.addView(text)
        val ui = AudioSyncUiManager(app, bar, Color.RED, Color.WHITE)
        // The resting position is 40 dp above the parent's top, in pixels for the test device's
        // density.
        val hiddenY = -SysHelper.convertDpToPixel(40f, app)
        assertEquals(hiddenY, bar.y, 0.1f)

        ui.processStatus(ASSTate.NEW_EPISODE)
        // The repeat is dropped, which leaves two statuses in the queue.
        ui.processStatus(ASSTate.NEW_EPISODE)
        ui.processStatus(ASSTate.NEW_TIMESTAMP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(app.getString(R.string.audio_sync_views_new_episode), text.text.toString())
        assertEquals(0f, bar.y, 0.1f)

        // At 4.5 s the first status has gone; had the repeat been queued, the text would still
        // read new-episode here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertEquals(app.getString(R.string.audio_sync_views_new_timestamp), text.text.toString())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertFalse(ui.hasRunningAnimation())
        assertEquals(hiddenY, bar.y, 0.1f)
    }
}
