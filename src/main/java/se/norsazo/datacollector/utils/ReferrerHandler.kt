/*
 * Reads an activity's referrer as a collector Referrer and turns it into the data model's
 * Referrer, copying only its url.
 */
package se.norsazo.datacollector.utils

import android.app.Activity
import se.norsazo.datacollector.Referrer

class ReferrerHandler {
    /** The app or URL that started the activity, as Android reports it, or null. */
    fun getReferrer(activity: Activity): Referrer? = activity.referrer?.toString()?.let(::Referrer)

    fun converTo(referrer: Referrer): se.norsazo.data.model.Referrer =
            se.norsazo.data.model.Referrer.Builder().url(referrer.url).build()
}
