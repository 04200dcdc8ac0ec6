package se.norsazo.duo.helpers

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.SparseArray
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.net.toUri

import java.io.File

import org.json.JSONObject

import se.norsazo.duo.R
import se.norsazo.duo.analytics.HelixAnalytics
import se.norsazo.duo.helpers.file.FileHelper
import se.norsazo.duo.web.duocom.DuoComCallbackResponse
import se.norsazo.duo.web.interfaces.IDuoComBridge

import timber.log.Timber

object ShareHelper {
    private const val LOG_ID = "ShareHelper"

    data class ShareData(
        val text: String? = null,
        val url: String? = null,
        val imageDataAsBase64: String? = null
    ) {
        /**
         * True as soon as any one field is non-null. An empty string still counts as set.
         */
        val isSet get() = (text != null || url != null || imageDataAsBase64 != null)
    }

    enum class ShareStatus(val value: String) {
        Completed("completed"),
        Canceled("canceled"),
        Unknown("unknown");

        override fun toString() = value

        fun toJSONObject(): JSONObject {
            return JSONHelper().putKey("status", value).rootJsonObject
        }
    }

    // keep track of requestCode to callbacks
    private val callbackReferenceMapping = SparseArray<IDuoComBridge.CallbackReference>()
    /**
     * Probes upward from a fixed base until it hits a code with no pending callback. Shares
     * started without a callback are never stored, so they can reuse a code that is in flight,
     * which leaves onShareResult unable to tell the two apart.
     */
    private fun getRequestCode() = 25282.let {
        var code = it
        while(callbackReferenceMapping.get(code) != null) {
            code += 1
        }
        code
    }

    /**
     * ShareHelper.shareToMisc
     * @param ctx activity context
     * @param data values to share
     * @param helix Helix analytics, chooser results will be recorded (can't get share-status, only chosen component)
     * @param callbackReference duo callback json representation of the share status
     */
    fun shareToMisc(ctx: Activity, data: ShareData, callbackReference: IDuoComBridge.CallbackReference? = null, helix: HelixAnalytics? = null) {
        // A null intent means either nothing was set or the image could not be decoded.
        val sendIntent = constructShareIntent(ctx, data)
        if (sendIntent == null) {
            callbackReference?.call(DuoComCallbackResponse.INVALID_INPUT_ERROR)
            return
        }

        try {
            doShare(ctx, wrapInChooser(ctx, sendIntent, helix), callbackReference)
        } catch(e: Exception) {
            Timber.tag(LOG_ID).e(e, "failed to share to misc")
            callbackReference?.call(DuoComCallbackResponse.UNKNOWN_ERROR)
            Toast.makeText(ctx, R.string.share_data_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ShareHelper.shareToSMS
     * @param ctx activity context
     * @param data values to share
     * @param recipients List of recipient phone numbers, can be empty.
     * @param callbackReference duo callback json representation of the share status
     */
    fun shareToSMS(ctx: Activity, data: ShareData, recipients: List<String>, callbackReference: IDuoComBridge.CallbackReference? = null) {
        Timber.tag(LOG_ID).d("Share to SMS : data = %s", data)

        // ACTION_VIEW on an sms: uri opens the messaging app. Several recipients are joined with
        // ';' inside the uri.
        var sendIntent = Intent(Intent.ACTION_VIEW).apply {
            this.data = when {
                recipients.isNotEmpty() -> "sms:${recipients.joinToString(";")}".toUri()
                else                    -> "sms:".toUri()
            }
            data.text?.let { putExtra("sms_body", it) }
        }

        try {
            doShare(ctx, sendIntent, callbackReference)
        } catch(e: Exception) {
            Timber.tag(LOG_ID).e(e, "failed to share to sms")
            callbackReference?.call(DuoComCallbackResponse.UNKNOWN_ERROR)
            Toast.makeText(ctx, R.string.share_data_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Delivers the share result to the callback registered for requestCode
     */
    fun onShareResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with no registered callback are ignored here, including shares that were started
        // with a null callbackReference.
        val callbackReference = callbackReferenceMapping.get(requestCode) ?: return

        when(resultCode) {
            // The chooser and the SMS view do not report whether anything was actually sent.
            // Because of that, OK and CANCELED are both reported as Unknown rather than Completed
            // or Canceled.
            Activity.RESULT_OK,
            Activity.RESULT_CANCELED -> {
                Timber.tag(LOG_ID).d("Got result OK or CANCELED")
                callbackReference.call(DuoComCallbackResponse.dataWith(ShareStatus.Unknown.toJSONObject()))
            }
            else -> {
                Timber.tag(LOG_ID).d("Got unknown result: $resultCode")
                callbackReference.call(DuoComCallbackResponse.UNKNOWN_ERROR)
            }
        }
        // Removing the entry frees the request code, so getRequestCode can hand it out again.
        callbackReferenceMapping.remove(requestCode)
    }

    private class ChooserBroadcastReceiver(private val helix: HelixAnalytics) : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // The receiver is unregistered on its first delivery, so each registration records
            // only one chosen component.
            ctx?.unregisterReceiver(this)
            val chosenComponent: ComponentName? = intent?.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
            Timber.tag(LOG_ID).d("got chosen component: %s", chosenComponent)

            val values = listOf<HelixAnalytics.EventValue>(
                HelixAnalytics.EventValue("target", chosenComponent?.packageName ?: "unknown"),
                HelixAnalytics.EventValue("status", ShareStatus.Unknown.toString()),
            )

            helix.track(
                HelixAnalytics.CustomEvent("share", "misc", eventValues = values)
            )
        }
    }

    private fun doShare(ctx: Activity, shareIntent: Intent, callbackReference: IDuoComBridge.CallbackReference?) {
        val reqCode = getRequestCode()
        if (callbackReference != null) {
            // The callback must be stored before the activity starts, so that onShareResult can
            // find it.
            callbackReferenceMapping.put(reqCode, callbackReference)
        }
        ctx.startActivityForResult(shareIntent, reqCode)
    }

    private fun constructShareIntent(ctx: Activity, data: ShareData): Intent? {
        if (!data.isSet) {
            return null
        }

        var text: String? = null
        if (data.text != null || data.url != null) {
            // The newline goes in only when both parts exist. For example, text "Hi" and url "x"
            // become "Hi\nx", while a url alone is sent without a leading newline.
            val prefix = if (data.text != null && data.url != null) "\n" else ""
            text = "${data.text ?: ""}$prefix${data.url ?: ""}"
        }

        val shareIntent = Intent(Intent.ACTION_SEND)
        if (text != null) {
            // text & url
            with(shareIntent) {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
        }

        // When an image is present, the type is replaced by image/jpeg, and any EXTRA_TEXT built
        // above stays on the intent as an extra.
        data.imageDataAsBase64?.let {
            // 1. decode base64 to byte array
            val imageBytes = try {
                Base64.decode(it, 0)
            } catch (e: IllegalArgumentException) {
                return null
            }

            // 2. decode byte-array to an image-object
            val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null

            // 3. fileprovider: save image on disk to get an uri to be used for sharing
            val imageUri: Uri = saveBitmapForFileProvider(ctx, bmp)

            // 4. share
            with(shareIntent) {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, imageUri)
            }
        }

        return shareIntent
    }

    private fun wrapInChooser(ctx: Context, intent: Intent, helix: HelixAnalytics? = null): Intent {
        val intentChooserTitle = ctx.resources.getString(R.string.result_share_where)

        return if(helix != null) {
            // since we need a pendingintent with a callback, we need a target do call the intent
            // that we use as the chooser callback, so we register a broadcast receiver for this.

            val targetIntentAction = "se.norsazo.duo.share.SHARE_ACTION"

            val broadcastReceiver = ChooserBroadcastReceiver(helix)
            // Every share uses request code 0 with the same action, so FLAG_UPDATE_CURRENT reuses
            // a single PendingIntent. FLAG_MUTABLE is needed because the system adds
            // EXTRA_CHOSEN_COMPONENT through fill-in extras.
            val targetIntent = PendingIntent.getBroadcast(
                ctx,
                0,
                Intent(targetIntentAction).setPackage(ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

            // If the user dismisses the chooser without picking a target, no broadcast arrives and
            // the receiver stays registered.
            Intent.createChooser(intent, intentChooserTitle, targetIntent.intentSender).also {
                ctx.registerReceiver(
                    broadcastReceiver,
                    IntentFilter(targetIntentAction)
                )
            }
        } else {
            Intent.createChooser(intent, intentChooserTitle)
        }
    }

    /**
     *  save bitmap to filesystem in cache dir
     */
    fun saveBitmapForFileProvider(ctx: Activity, bitmap: Bitmap, filename: String = "shareimage.jpeg"): Uri {
        // The images subfolder of the cache dir has to match a path that the FileProvider
        // declares, otherwise getUriForFile throws.
        val directoryName = "${ctx.cacheDir.absolutePath}${File.separator}images"
        val mediaStorageDir = File(directoryName)
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir()
        }

        FileHelper(ctx).apply {
            // The default filename is fixed, so every share overwrites the previous image.
            savebitmap(mediaStorageDir, filename, bitmap)
            destroy()
        }

        val path = File(mediaStorageDir, filename)
        Timber.tag(LOG_ID).d("saved share image to ${path.absoluteFile}")

        // The authority string has to equal the provider authority declared for this app.
        return FileProvider.getUriForFile(ctx, ctx.resources.getString(R.string.file_provider_id), path)
    }
}
