/*
 * Keeps one queue for Event messages and one for VideoEvent messages, each with its own path and
 * adapter. add runs on the caller's thread and only queues or schedules; encoding and POSTing
 * happen on one background thread.
 */
package se.norsazo.datacollector.connector

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import se.norsazo.data.model.Event
import se.norsazo.data.model.VideoEvent
import se.norsazo.datacollector.utils.Logger
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter

/**
 * POSTs the encoded messages to <base url>/events (Event) and <base url>/video-events
 * (VideoEvent), each batch as one protobuf body with the messages in repeated field 1, off the caller's thread. With
 * batching, messages wait until MAX_BATCH of a kind are queued or BATCH_DELAY_MS have passed since
 * the first; without it, each is sent at once. An empty base URL is a dry run: nothing is sent.
 * A batch that fails to send is logged and dropped.
 */
internal class HttpConnector(@Volatile private var baseUrl: String, private val batching: Boolean, private val log: Logger) : Connector {
    private val client = OkHttpClient()
    /**
     * One daemon thread runs all posts in submission order, so batches never overlap and it does
     * not keep the process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "datacollector").apply { isDaemon = true } }
    private val events = Queue(EVENTS_PATH, Event.ADAPTER)
    private val videoEvents = Queue(VIDEO_EVENTS_PATH, VideoEvent.ADAPTER)

    /**
     * baseUrl is volatile so the sending thread sees a new value. It is read both when a message
     * is added and when a batch is built.
     */
    override fun updateUrl(baseUrl: String) {
        this.baseUrl = baseUrl
    }

    override fun sendEvent(event: Event) = events.add(event)

    override fun sendVideoEvent(event: VideoEvent) = videoEvents.add(event)

    private inner class Queue<M : Message<M, *>>(private val path: String, private val adapter: ProtoAdapter<M>) {
        private val pending = ArrayList<M>()

        @Synchronized
        fun add(message: M) {
            // The URL is checked when a message is added. A message queued earlier is still posted
            // later.
            if (baseUrl.isEmpty()) {
                log.debug(TAG, "dry run, not sent: $message")
                return
            }
            if (!batching) {
                executor.execute { post(listOf(message)) }
                return
            }
            pending.add(message)
            // Example: the first message schedules a flush in 3_000 ms. A tenth message before
            // then flushes at once, and the later scheduled flush finds fewer or no messages.
            if (pending.size >= MAX_BATCH) {
                executor.execute(::flush)
            } else if (pending.size == 1) {
                executor.schedule(::flush, BATCH_DELAY_MS, TimeUnit.MILLISECONDS)
            }
        }

        private fun flush() {
            // Copying and clearing under the lock sends each message once, and messages added
            // during the post wait for the next batch.
            val batch = synchronized(this) { ArrayList(pending).also { pending.clear() } }
            if (batch.isNotEmpty()) post(batch)
        }

        private fun post(batch: List<M>) {
            val body = Buffer()
            val writer = ProtoWriter(body)
            // Each message is written as length-delimited field 1, so the body is a repeated field
            // 1 with one entry per message.
            batch.forEach { adapter.encodeWithTag(writer, 1, it) }
            // trimEnd avoids a double slash when the base URL ends with "/", for example "…/api/"
            // becomes "…/api/events".
            val request = Request.Builder().url(baseUrl.trimEnd('/') + path)
                    .post(body.readByteArray().toRequestBody(MEDIA_TYPE)).build()
            try {
                // use closes the response. A status outside 2xx is logged but not retried.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) log.error(TAG, "collector answered ${response.code}", IllegalStateException(path))
                }
            } catch (e: Exception) {
                log.error(TAG, "failed to send ${batch.size} messages to $path", e)
            }
        }
    }

    companion object {
        private const val TAG = "HttpConnector"
        const val EVENTS_PATH = "/events"
        const val VIDEO_EVENTS_PATH = "/video-events"
        const val MAX_BATCH = 10
        const val BATCH_DELAY_MS = 3_000L
        private val MEDIA_TYPE = "application/x-protobuf".toMediaType()
    }
}
