/*
 * Turns Firebase data messages into Android notifications and handles token refreshes. For each
 * message it skips notification ids this service instance has already shown, logs the payload, and
 * reports receipt timing to Helix. It then copies the sender topic into the data map and posts a
 * notification whose tap intent opens the splash activity with the payload's link and metadata.
 * The list of shown ids is shared across calls and guarded by a lock. On a new token, remote
 * config is loaded first, and only then does the token go to the personal push service and to
 * getService().
 */
package se.norsazo.duo.push

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random
import se.norsazo.duo.AppConstants
import se.norsazo.duo.DuoApp
import se.norsazo.duo.DuoSplashActivity
import se.norsazo.duo.R
import se.norsazo.duo.analytics.HelixAnalytics
import se.norsazo.duo.analytics.SVTAnalyticsManager
import se.norsazo.duo.helpers.DownloadHelper
import se.norsazo.duo.helpers.PersonalPushHelpers
import se.norsazo.duo.helpers.SharedUserPrefs
import timber.log.Timber

class DuoFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private val LOG_TAG = DuoFirebaseMessagingService::class.java.simpleName
        const val ACTION_OPEN_DUOLINK = "DUO_ACTION_OPEN_DUOLINK"
    }

    //region Push notifications
    private val sentNotificationIds: MutableList<String> = mutableListOf()
    /**
     * Guards sentNotificationIds, which onMessageReceived checks before posting and appends to
     * after posting; the list lives with this service instance and grows by one per posted id.
     */
    private val sentNotificationIdsLock = Object()

    override fun onMessageReceived(message: RemoteMessage) {
        // A message without a notificationId skips the duplicate check and is never recorded, so
        // it always produces a notification.
        val msgId = message.data["notificationId"]

        if (msgId != null)
            synchronized(sentNotificationIdsLock) {
                if (sentNotificationIds.contains(msgId)) {
                    Timber.tag(LOG_TAG).d("notification for push with id notification $msgId already sent, skipping...")
                    return
                }
            }

        logIncomingMessage(message)

        val receivedAt = System.currentTimeMillis()
        val timespanEventProperties = mutableListOf(HelixAnalytics.EventValue("receivedAt", receivedAt.toString()))

        // sentAt and diff are added only when the payload carries sentAt; diff is receivedAt minus
        // sentAt, so sentAt "1000" with receivedAt 1500 gives diff "500".
        message.data["sentAt"]?.let { sentAtStr ->
            val sentAt = sentAtStr.toLong()
            val diff = (receivedAt - sentAt).toString()
            timespanEventProperties.apply {
                addAll(listOf(
                    HelixAnalytics.EventValue("sentAt", sentAtStr),
                    HelixAnalytics.EventValue("diff", diff)
                ))
            }
        }

        Timber.tag(LOG_TAG).d("Sending Push received timestamp info to Helix: %s", timespanEventProperties)
        val interactiveEvent = HelixAnalytics.NonInteractiveEvent("push-received", timespanEventProperties)
        SVTAnalyticsManager().helix.track(interactiveEvent)

        // Messages sent to a topic come from "/topics/<topicId>"
        message.from?.let { from ->
            val splits = from.split("/")
            // A sender of "/topics/news" splits into ["", "topics", "news"], giving topicId
            // "news"; this must run before createPendingIntent reads data below.
            if (splits.size == 3 && splits[1] == "topics") {
                message.data["topicId"] = splits[2]
            }
        }

        val body = message.data["body"]?.trim() ?: ""
        // A missing or blank title falls back to "Example App", while a missing body becomes an
        // empty string.
        val messageTitle = message.data["title"]?.trim()?.let { if (it.isBlank()) null else it } ?: "Example App"
        // The random id is both the notification id and the PendingIntent request code, so each
        // notification normally keeps its own intent extras rather than updating another's.
        val notificationId = Random.nextInt()
        val builder = NotificationCompat.Builder(applicationContext, "DEFAULT_NOTIFICATION_CHANNEL")
            .setContentTitle(messageTitle)
            .setContentText(body)
            .setContentIntent(createPendingIntent(message.data, notificationId))
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_duo_small)
            .setLargeIcon(getImageFromPushMessage(message.data))
            .setColor(ResourcesCompat.getColor(applicationContext.resources, R.color.darkgrey, null))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))

        // Sound, vibration and lights defaults are applied only when the user preference enables
        // notification sound.
        if (SharedUserPrefs.getInstance().isNotificationSoundEnabled)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)

        NotificationManagerCompat.from(this).notify(notificationId, builder.build())
        // The id is recorded only after notify, so a message that fails before this point is not
        // marked as sent.
        message.data["notificationId"]?.let {
            synchronized(sentNotificationIdsLock) {
                sentNotificationIds.add(it)
            }
        }
    }

    override fun onNewToken(refreshedToken: String) {
        Timber.tag(LOG_TAG).d("================= FIREBASE Refreshed token: %s", refreshedToken)
        // Remote config is loaded first, blocking this thread, before the token is passed on;
        // without it the push services read the token themselves when they start.
        try {
            initializeRemoteConfigIfNeeded()
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).e(e, "Remote config could not be loaded before passing on the token")
            // On failure neither push service receives the token from this call.
            return
        }
        PersonalPushHelpers.getService().onNewToken(refreshedToken)
        getService().withToken(refreshedToken)
    }

    private fun createPendingIntent(data: Map<String, String>, notificationId: Int): PendingIntent {
        val intent = Intent(applicationContext, DuoSplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // A non-blank link wins over duoLink; e.g. link "  " with duoLink "x" yields "x". The
        // duoLink value is not trimmed.
        val duoLink = data["link"]?.trim()?.let { if (it.isBlank()) null else it } ?: data["duoLink"]
        // Attach the id of the topic to the intent
        data["topicId"]?.let { intent.putExtra("topicId", it) }
        data["notificationId"]?.let { intent.putExtra("notificationId", it)}

        // IF the duoLink is not null (e.g. the msg contained a link or duoLink)
        // action with the duoLink should be taken and the duoLink should be added to the intent
        // and attached with a custom action
        duoLink?.let {
            intent.putExtra("link", it)

            data["type"]?.let { type ->
                intent.putExtra("type", type)
            }
            // This fixed action, together with the link extra, marks the intent as one that should
            // open a link.
            intent.action = ACTION_OPEN_DUOLINK
            data["events"]?.let {
                intent.putExtra("events", it)
            }
        } ?: run { // Else... just mark the intent differently by attaching the current timestamp to the end
            intent.action = System.currentTimeMillis().toString()
        }

        Timber.tag(LOG_TAG).d("DuoFirebaseMessagingService : new pending intent : link = ${duoLink ?: "<null>"}, data = $data")

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent only when the
        // request code matches, which here means the same notification id.
        return PendingIntent.getActivity(applicationContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Falls back to the bundled badge drawable when imageUrl is absent or the download returns
     * null.
     */
    private fun getImageFromPushMessage(data: Map<String, String>): Bitmap {
        val imageUrl = data["imageUrl"]

        imageUrl?.let {
            DownloadHelper.getBitmapFromURL(it)?.let { bitmap ->
                return bitmap
            }
        }

        return BitmapFactory.decodeResource(resources, R.drawable.ic_duo_badge)
    }

    private fun logIncomingMessage(message: RemoteMessage) {
        with(Timber.tag(LOG_TAG)) {
            message.messageId?.let {
                d("DuoFirebaseMessagingService : got push message with id $it")
            }
            message.data["notificationId"]?.let {
                d("DuoFirebaseMessagingService : got push message with notification id $it")
            }
            d("DuoFirebaseMessagingService : message = ${message.data}")
            d("DuoFirebaseMessagingService : message type = ${message.messageType ?: "<null>"}")

            // The per-key dump is written only when AppConstants.IS_DEBUG is set, while the
            // summary lines above are always logged.
            if (AppConstants.IS_DEBUG) {
                d("DuoFirebaseMessagingService : ======== LOOP OVER DATA ========")
                message.data.forEach { (key, value) ->
                    d("$key : $value")
                }
                d("DuoFirebaseMessagingService : ========    END LOOP    ========")
            }
        }
    }

    private fun initializeRemoteConfigIfNeeded() {
        // Returns at once if remote config is already initialized, so a token refresh then causes
        // no network wait.
        if (DuoApp.isRemoteConfigInitialized())
            return

        // retry(3) resubscribes after up to three failures, and blockingGet blocks the calling
        // thread until it finishes, rethrowing the final error to onNewToken.
        DuoApp.initializeRemoteConfig().retry(3).blockingGet()
    }
    //endregion
}
