/*
 * Holds the SDK settings and builds an AppSdk from a JSON config made from them.
 */
package se.norsazo.player.model

import android.content.Context
import com.nielsen.app.sdk.AppSdk
import org.json.JSONObject

/** What the Nielsen SDK is configured with. */
class NielsenAppInfo(
    val appId: String,
    val version: String,
    val name: String,
    val helixClientId: String,
    val debug: Boolean
)

/**
 * The debug flag picks the nol_devDebug value, DEBUG when true and INFO otherwise; only appId,
 * version, name and debug go into the config.
 */
fun createAppSdk(context: Context, info: NielsenAppInfo): AppSdk =
    AppSdk(
        context,
        JSONObject()
            .put("appid", info.appId)
            .put("appversion", info.version)
            .put("appname", info.name)
            .put("nol_devDebug", if (info.debug) "DEBUG" else "INFO")
    )
