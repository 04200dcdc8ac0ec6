/*
 * Builds a data-model device description from the Android build constants and a device type, and
 * reports the app's install and update times. The type is worked out at most once per stored
 * value: the first read measures the screen or checks the configured platform, then saves the
 * result in preferences. Later reads, even in new instances, reuse that saved value. The install
 * and update times come from the package manager and are 0 if the lookup fails.
 */
package se.norsazo.datacollector.model

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import se.norsazo.data.model.Hardware
import se.norsazo.data.model.OperatingSystem
import se.norsazo.data.model.Software
import se.norsazo.datacollector.TrackerConfig

class Device(private val config: TrackerConfig, val preferences: Preferences) {

    /**
     * Computed once per Device instance on first access. Reading it may trigger the preferences
     * read and write done by the type getter.
     */
    val model : se.norsazo.data.model.Device by lazy {
        // Reads the getter once into a local so the preferences lookup runs a single time. The OS
        // name is "android" for release builds, whose codename starts with "REL"; otherwise it is
        // the codename itself.
        val type = type
        se.norsazo.data.model.Device.Builder()
            .hardware(Hardware.Builder()
                .manufacturer(Build.MANUFACTURER)
                .platform(Build.MODEL)
                .subType(type)
                .build())
            .os(OperatingSystem.Builder()
                .name(if(Build.VERSION.CODENAME.startsWith("REL")) "android" else Build.VERSION.CODENAME)
                .version(Build.VERSION.RELEASE)
                .build())
            .software(Software.Builder()
                .type("svt-application")
                .build())
            .build()
    }

    private val type: String
        get() {
            // An empty stored value means no type has been saved yet.
            var type = preferences.getString(DEVICE_TYPE_KEY, "")
            if (type.isEmpty()) {
                type = "unknown"
                // If measuring throws, "unknown" is kept. It is still saved below, so later reads
                // return it without retrying.
                try {
                    type = calculateType(config.context)
                } catch (e: Exception) {
                }
                preferences.saveString(DEVICE_TYPE_KEY, type)
            }
            return type
        }

    private fun calculateType(context: Context): String {
        // A configured platform of "androidtv" wins outright; no display is measured.
        if(config.productPlatform == "androidtv"){
            return "tv"
        } else {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            // Uses the real pixel size, including system bars, with the system's physical dpi. For
            // example, 1080x1920 px at 400 dpi gives 2.7 in and 4.8 in. That is sqrt(7.29 + 23.04)
            // ≈ 5.5 in, which counts as "phone".
            display.getRealMetrics(metrics)
            val systemMetrics = Resources.getSystem().displayMetrics
            val x = Math.pow((metrics.widthPixels / systemMetrics.xdpi).toDouble(), 2.0)
            val y = Math.pow((metrics.heightPixels / systemMetrics.ydpi).toDouble(), 2.0)
            val screenInches = Math.sqrt(x + y) // Screen size
            return if (screenInches < 7) "phone" else "tablet"
        }
    }

    /**
     * Returns 0 if the package info cannot be read.
     */
    val firstInstall: Long
        get() {
            var result: Long = 0
            try {
                val context = config.context
                result = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            } catch (e: Exception) {
            }

            return result
        }

    val lastUpdate: Long
        get() {
            var result: Long = 0
            try {
                val context = config.context
                result = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
            } catch (e: Exception) {
            }

            return result
        }

    companion object {

        private val DEVICE_TYPE_KEY = "device_type_key"
    }
}
