/*
 * Builds the product descriptor sent with tracking data, and copies it when the current view
 * changes. The first getModel fills each field from the config, falling back to package-manager
 * values. It returns null if the package lookup fails. The second getModel takes such a product
 * and returns either the same object or a copy carrying a new view and the previous one.
 */
package se.norsazo.datacollector.model

import se.norsazo.datacollector.TrackerConfig
import se.norsazo.datacollector.utils.Logger

class Product(private val config: TrackerConfig, private val log: Logger) {
    fun getModel(): se.norsazo.data.model.Product? {
        return try {
            val info = config.context.packageManager.getPackageInfo(config.context.packageName, 0)
            // Fallbacks: family becomes empty, name becomes the package name, and version is
            // versionName plus "." plus versionCode. For example, "1.4" and 12 give "1.4.12".
            prepareProduct(config.productFamily ?: "", config.productName ?: info.packageName, config.productVersion ?: info.versionName + "." + info.versionCode, config.productPlatform)
        } catch (e: Exception) {
            log.error(TAG, "Failed to extract product info from package manager", e)
            null
        }
    }

    fun getModel(base: se.norsazo.data.model.Product?, viewId: String, viewType: String, prevViewId: String? = null, prevViewType: String? = null): se.norsazo.data.model.Product? {
        // A copy is made only when the view id or view type differs; a null base or an unchanged
        // view returns base as is. The previous view defaults to base's current view, or "" if
        // that is null. For example, moving from ("a", "page") to ("b", "page") yields
        // previousViewId "a".
        if (base != null && (base.viewId != viewId || base.viewType != viewType)) {
            base.let{
                return se.norsazo.data.model.Product.Builder()
                    .family(it.family)
                    .name(it.name)
                    .version(it.version)
                    .platform(it.platform)
                    .sdkName(it.sdkName)
                    .sdkVersion(it.sdkVersion)
                    .viewId(viewId)
                    .viewType(viewType)
                    .previousViewId(prevViewId ?: base.viewId ?: "")
                    .previousViewType(prevViewType ?: base.viewType ?: "")
                    .build()
            }
        } else {
            return base
        }
    }

    /**
     * SDK name and version are fixed strings; only the four parameters vary.
     */
    private fun prepareProduct(family: String, name: String, version: String, platform: String): se.norsazo.data.model.Product {
        return se.norsazo.data.model.Product.Builder()
            .family(family)
            .name(name)
            .version(version)
            .platform(platform)
            .sdkName("data-android")
            .sdkVersion("2.0.6.459")
            .build()
    }

    companion object {
        private val TAG = "Product"
    }
}
