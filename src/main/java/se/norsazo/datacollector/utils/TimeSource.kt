/*
 * Supplies the current time in milliseconds; SystemTime reads the system clock.
 */
package se.norsazo.datacollector.utils

interface TimeSource {
    fun currentTimeMillis(): Long
}

class SystemTime : TimeSource {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
