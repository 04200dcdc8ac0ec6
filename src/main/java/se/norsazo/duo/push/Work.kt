/*
 * Each Work is due from the moment it is constructed unless withDelay copies it with a later due
 * time. getDelay and compareTo both measure from the current clock, so the queue hands out the
 * soonest-due change first.
 */
package se.norsazo.duo.push

import java.util.concurrent.Delayed
import java.util.concurrent.TimeUnit
import se.norsazo.duo.web.interfaces.IDuoComBridge

/**
 * One subscription change waiting in PushStatus's queue; it is due once its delay has passed.
 */
class Work internal constructor(
    val topicId: String,
    internal val workType: WorkType,
    val callbackReference: IDuoComBridge.CallbackReference? = null
) : Delayed {
    private var dueAtMillis = System.currentTimeMillis()

    /**
     * The same change, due after delayMillis from now.
     */
    fun withDelay(delayMillis: Long): Work =
        Work(topicId, workType, callbackReference).also { it.dueAtMillis = System.currentTimeMillis() + delayMillis }

    /**
     * Negative once due; e.g. withDelay(2500) read in SECONDS gives 2, because convert truncates.
     */
    override fun getDelay(unit: TimeUnit): Long =
        unit.convert(dueAtMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS)

    override fun compareTo(other: Delayed): Int =
        getDelay(TimeUnit.MILLISECONDS).compareTo(other.getDelay(TimeUnit.MILLISECONDS))
}
