/*
 * Tracks one session's times in milliseconds. Activity only ever moves lastActiveAt forward, and
 * keep-alives count as activity too. The heartbeat checks compare the latest keep-alive with the
 * last heartbeat granted, and each true answer moves that mark, so every heartbeat is granted only
 * once.
 */
package se.norsazo.datacollector.session

/**
 * One session: its number, when it started, when it was last active and its keep-alives. A
 * heartbeat is due once HEARTBEAT_INTERVAL_MS of keep-alives have passed since the last one (or
 * the start).
 */
class Session(val number: Int, val start: Long) {
    private var lastActiveAt: Long = start
    private var lastHeartbeat: Long = start

    var lastKeepAlive: Long? = null
        private set

    fun active(now: Long) {
        if (now > lastActiveAt) lastActiveAt = now
    }

    fun keepAlive(now: Long) {
        lastKeepAlive = now
        active(now)
    }

    /** True once per heartbeat interval; the heartbeat it announces counts as sent. */
    fun pendingHeartbeat(): Boolean {
        val keepAlive = lastKeepAlive ?: return false
        // Example: with start 0, a keep-alive at 65 000 gives true and moves the mark to 65 000; a
        // keep-alive at 100 000 then gives false, as 35 000 is short of the interval.
        if (keepAlive - lastHeartbeat < HEARTBEAT_INTERVAL_MS) return false
        lastHeartbeat = keepAlive
        return true
    }

    /** At the end: whether keep-alives came after the last heartbeat, so a last one is owed. */
    fun backfillHeartbeat(): Boolean {
        val keepAlive = lastKeepAlive ?: return false
        if (keepAlive <= lastHeartbeat) return false
        lastHeartbeat = keepAlive
        return true
    }

    fun sessionLength(): Long = lastActiveAt - start

    fun lastActive(): Long = lastActiveAt

    companion object {
        const val HEARTBEAT_INTERVAL_MS = 60_000L
    }
}
