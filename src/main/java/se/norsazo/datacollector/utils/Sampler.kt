/*
 * The bucket is read, or drawn, on the first check that needs it and is saved under sampler_bucket
 * in Preferences.
 */
package se.norsazo.datacollector.utils

import kotlin.random.Random
import se.norsazo.datacollector.model.Preferences

/**
 * Decides whether this client reports what is sampled "one client in n": each client draws a bucket
 * once and keeps it, so the answer for a given n stays the same for it. In debug everything is
 * reported.
 */
class Sampler(private val preferences: Preferences, private val debug: Boolean, private val log: Logger) {
    private val bucket: Int by lazy {
        var value = preferences.getInt(BUCKET_KEY, -1)
        if (value < 0) {
            // nextInt(0, Int.MAX_VALUE) is never negative, so the saved value passes the check on
            // later reads.
            value = Random.nextInt(0, Int.MAX_VALUE)
            preferences.saveInt(BUCKET_KEY, value)
        }
        value
    }

    fun isEnabled(oneIn: Int): Boolean {
        // A oneIn of 1 or less is always on and never reaches the modulo, so there is no division
        // by 0. Bucket 1234 with oneIn 10 leaves 4, so that client is off.
        val enabled = debug || oneIn <= 1 || bucket % oneIn == 0
        log.debug(TAG, "sampling 1/$oneIn: $enabled")
        return enabled
    }

    companion object {
        private const val TAG = "Sampler"
        private const val BUCKET_KEY = "sampler_bucket"
    }
}
