/*
 * Builds a random 42-character identifier, returns it at once and sends it in the background as
 * the first host label of an HTTPS request, whose outcome only reaches the log.
 */
package se.norsazo.player.statistics

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * ComScore Random User IDentifier
 */
class ComscoreRandomIdService {

    fun generateAndSendID(): String {
        val ruid = getRandomString()
        sendID(ruid)

        return ruid
    }

    private fun getRandomString(): String {
        // Each position draws a character independently, so characters may repeat.
        return (1..UAID_PAYLOAD_LENGTH)
                .map { _ -> UAID_BASE62_CHARACTERS.random() }
                .joinToString("");
    }

    private fun sendID(ruid: String) {
        // Runs on AsyncTask's shared executor, keeping the network call off the calling thread.
        AsyncTask.execute(Runnable {
            try {
                val urlConnection: HttpURLConnection = URL("https://" + ruid + ".uaid.imrworldwide.com").openConnection() as HttpURLConnection
                // Reading responseCode sends the request; a non-200 status is only logged.
                if (urlConnection.responseCode != 200) {
                    Log.v(TAG, "ExoPlayer: ComScore RUID response failed")
                }
            } catch (e: MalformedURLException) {
                Log.e(TAG, Log.getStackTraceString(e))
            } catch (e: IOException) {
                Log.e(TAG, Log.getStackTraceString(e))
            }
        })
    }

    companion object {
        @JvmField
        internal val TAG = ComscoreRandomIdService::class.java.simpleName
        private const val UAID_BASE62_CHARACTERS = "0123456789abcdef"
        private const val UAID_PAYLOAD_LENGTH = 42
        const val KEY = "mms_rand"
    }
}
