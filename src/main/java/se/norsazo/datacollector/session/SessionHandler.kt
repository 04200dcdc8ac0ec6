/*
 * Keeps one analytics session alive across foreground and background switches and process
 * restarts. It is driven by sessionUpdate calls and by a screen_off message from the Dispatcher.
 * Going to the background stores the session's number, start and end in Preferences and publishes
 * TAKE_SNAPSHOT, so subscribers can fill a map that is then persisted. Coming back compares the
 * time away with sessionLength and publishes either SESSION_ENDED followed by NEW_SESSION, or
 * SESSION_RESTORED. sessionUpdate and screenOff share one lock, so the session, backgroundSince
 * and appStarted fields change under it.
 */
package se.norsazo.datacollector.session

import se.norsazo.datacollector.InternalConstants
import se.norsazo.datacollector.events.Dispatcher
import se.norsazo.datacollector.events.NewSessionEvent
import se.norsazo.datacollector.events.RestoreSnapshotRequest
import se.norsazo.datacollector.events.SessionEndedEvent
import se.norsazo.datacollector.events.SessionRestoredEvent
import se.norsazo.datacollector.events.TakeSnapshotRequest
import se.norsazo.datacollector.model.Preferences
import se.norsazo.datacollector.utils.Logger
import se.norsazo.datacollector.utils.TimeSource

/**
 * Keeps the current session. At start it restores the session that went to the background less
 * than sessionLength seconds ago (with the snapshot taken then), else it starts a new one. Back in
 * the foreground after more than sessionLength seconds the session ends and a new one starts;
 * after a shorter time it is restored.
 */
class SessionHandler(private val preferences: Preferences, private val dispatcher: Dispatcher, private val log: Logger,
                     private val sessionLength: Int, private val timeSource: TimeSource) {
    /**
     * Volatile so that readers calling the getter on other threads see the latest session without
     * taking the lock; it is only assigned inside restoreOrStart and startNew, both reached from
     * the synchronized sessionUpdate.
     */
    @Volatile
    var session: Session? = null
        private set
    /**
     * Null while in the foreground, set by InBackground and cleared by InForeground; screenOff
     * also reads it to tell whether a background record already exists.
     */
    private var backgroundSince: Long? = null
    /**
     * Stays 0 until the Init event arrives.
     */
    private var appStarted: Long = 0

    fun getAppStartedTimestamp(): Long = appStarted

    init {
        // The subscription is made during construction, so screen-off messages reach this handler
        // from the moment it exists.
        dispatcher.subscribe(listOf(SCREEN_OFF)) { screenOff() }
    }

    /**
     * The process may end unseen once the screen is off: a session in the foreground is stored as
     * it is now, as in the background, so that a restart within sessionLength restores it.
     */
    @Synchronized
    private fun screenOff() {
        // Before Init there is no session, so there is nothing to store.
        val current = session ?: return
        // In the background, InBackground has already stored end = backgroundSince; overwriting it
        // here would push the end later and shorten the time a restart measures as away.
        if (backgroundSince == null) {
            saveLastSession(current, timeSource.currentTimeMillis())
        }
    }

    /** What restoreOrStart reads back at the next start. */
    private fun saveLastSession(session: Session, end: Long) {
        // Every value is stored as a string; restoreOrStart parses them with
        // toLongOrNull/toIntOrNull, so a missing or malformed entry leads to a new session rather
        // than an exception.
        preferences.saveLastSession(hashMapOf(NUMBER to session.number.toString(), START to session.start.toString(), END to end.toString()))
    }

    @Synchronized
    fun sessionUpdate(event: InternalConstants.Event) {
        // One timestamp serves every branch, so the stored end, backgroundSince and the published
        // durations agree to the millisecond.
        val now = timeSource.currentTimeMillis()
        when (event) {
            InternalConstants.Event.Init -> {
                appStarted = now
                restoreOrStart(now)
            }
            InternalConstants.Event.InForeground -> {
                // An InForeground with no preceding InBackground, such as the first one after
                // Init, changes nothing.
                val since = backgroundSince ?: return
                backgroundSince = null
                val current = session ?: return startNew(now)
                val timeInBackground = now - since
                // sessionLength is in seconds and is widened to Long before multiplying, so large
                // values cannot overflow Int. With sessionLength 1800, 1,800,000 ms away restores
                // the session and 1,800,001 ms ends it; restoreOrStart uses the same boundary.
                if (timeInBackground > sessionLength * 1000L) {
                    // The ended event goes out before startNew, so subscribers see the old session
                    // close before NEW_SESSION arrives.
                    dispatcher.publish(SESSION_ENDED, SessionEndedEvent(current, timeInBackground))
                    startNew(now)
                } else {
                    dispatcher.publish(SESSION_RESTORED, SessionRestoredEvent(current.number, timeInBackground))
                }
                // The process survived the background, so the snapshot taken at InBackground is
                // dropped; a later Init then finds none and does not restore from it.
                preferences.clearSnapshot()
            }
            InternalConstants.Event.InBackground -> {
                val current = session ?: return
                current.active(now)
                backgroundSince = now
                // The record is written before the snapshot, so restoreOrStart can trust END even
                // if the snapshot step fails.
                saveLastSession(current, now)
                val snapshot = HashMap<String, String>()
                dispatcher.publish(TAKE_SNAPSHOT, TakeSnapshotRequest(snapshot))
                // Whatever the TAKE_SNAPSHOT handlers put into the map by the time publish returns
                // is what gets stored.
                preferences.saveSnapshot(snapshot)
            }
            InternalConstants.Event.KeepAlive -> session?.keepAlive(now)
            InternalConstants.Event.Track -> session?.active(now)
            // Listed so that the when stays exhaustive; non-interactive events do not count as
            // activity.
            InternalConstants.Event.NonInteractive -> {}
        }
    }

    /**
     * Restores only if a snapshot exists, END and NUMBER both parse, and the time since END is at
     * most sessionLength. For example, with END 10,000 and sessionLength 1800, now 1,810,000
     * restores and now 1,810,001 starts a new session.
     */
    private fun restoreOrStart(now: Long) {
        val last = preferences.lastSession
        val end = last[END]?.toLongOrNull()
        val number = last[NUMBER]?.toIntOrNull()
        if (preferences.hasSnapshot() && end != null && number != null && now - end <= sessionLength * 1000L) {
            // If START is missing or unreadable, the session is taken to have started at its
            // stored end.
            val restored = Session(number, last[START]?.toLongOrNull() ?: end)
            // Last activity is set to the stored end, not to now, because nothing happened while
            // the process was gone.
            restored.active(end)
            session = restored
            log.debug(TAG, "restoring session $number")
            dispatcher.publish(SESSION_RESTORED, SessionRestoredEvent(number, now - end))
            // The snapshot is read here before clearSnapshot runs in the next step; the restored
            // event goes out first, and both events carry the same now - end.
            dispatcher.publish(RESTORE_SNAPSHOT, RestoreSnapshotRequest(preferences.snapshot, number, now - end))
            preferences.clearSnapshot()
        } else {
            startNew(now)
        }
    }

    private fun startNew(now: Long) {
        // This read happens before the session is replaced, so timeSinceLastSession measures from
        // the last stored end; for example, end 5,000 and now 65,000 gives 60,000. It is 0 when no
        // record exists. startNew itself leaves that record unchanged.
        val end = preferences.lastSession[END]?.toLongOrNull()
        // Numbering lives in Preferences, so it continues across process restarts.
        val number = preferences.getAndIncrementSessionNumber()
        session = Session(number, now)
        log.debug(TAG, "new session $number")
        dispatcher.publish(NEW_SESSION, NewSessionEvent(number, if (end != null) now - end else 0))
    }

    companion object {
        private const val TAG = "SessionHandler"
        /**
         * Topic names used with the Dispatcher for publish and subscribe.
         */
        const val NEW_SESSION = "new_session"
        const val SESSION_RESTORED = "session_restored"
        const val SESSION_ENDED = "session_ended"
        const val TAKE_SNAPSHOT = "take_snapshot"
        const val RESTORE_SNAPSHOT = "restore_snapshot"
        const val SCREEN_OFF = "screen_off"
        /**
         * Keys of the map that saveLastSession writes and restoreOrStart and startNew read back.
         */
        private const val NUMBER = "number"
        private const val START = "start"
        private const val END = "end"
    }
}
