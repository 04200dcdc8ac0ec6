package se.norsazo.datacollector.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import se.norsazo.datacollector.events.Dispatcher
import se.norsazo.datacollector.events.ScreenOffEvent
import se.norsazo.datacollector.events.TakeSnapshotRequest
import se.norsazo.datacollector.model.Preferences
import se.norsazo.datacollector.utils.Logger

/**
 * When the screen goes off, the process may be ended without warning: the current view is then
 * stored as a snapshot and the session as it is now, as when the app goes to the background.
 */
class ScreenOffDetector(private val context: Context, private val dispatcher: Dispatcher, private val log: Logger) {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            log.debug(TAG, "screen off")
            val snapshot = HashMap<String, String>()
            dispatcher.publish(SessionHandler.TAKE_SNAPSHOT, TakeSnapshotRequest(snapshot))
            Preferences(this@ScreenOffDetector.context).saveSnapshot(snapshot)
            dispatcher.publish(SessionHandler.SCREEN_OFF, ScreenOffEvent())
        }
    }

    fun register() {
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    companion object {
        private const val TAG = "ScreenOffDetector"
    }
}
