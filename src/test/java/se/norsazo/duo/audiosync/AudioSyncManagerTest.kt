/*
 * Drives audio sync end to end under Robolectric: Home launches the quiz sub-app with audioSync
 * data, the scripts sent to the page are captured in PageScripts.ALL, and the Microphone object
 * feeds chosen PCM to the app's recorder. Helpers run the main looper until a script shows up,
 * then read event names and the match JSON out of those scripts. Tests call SubAppDuoComBridge
 * commands as the page would and check which audiosync events reach the page and in what order,
 * along with the dialogs, status bar, background handling and a failed fingerprint download.
 * PageScripts.ALL is cleared before each test, and some tests clear or prune it so later checks
 * see only new scripts.
 */
package se.norsazo.duo.audiosync

import android.Manifest
import android.app.Dialog
import android.media.AudioRecord
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import se.norsazo.duo.AppRunner
import se.norsazo.duo.R
import se.norsazo.duo.stubs.AudioSyncStub
import se.norsazo.duo.stubs.StubServer
import se.norsazo.duo.video.PageScripts
import se.norsazo.duo.web.NavigationTest
import se.norsazo.duo.web.WebScreens
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge
import se.norsazo.duo.web.duocom.SubAppDuoComBridge
import se.norsazo.duo.web.fragments.HomeWebViewFragment
import se.norsazo.duo.web.fragments.SubAppWebViewFragment
import java.time.Duration

/** Launches the quiz from Home with audio sync from the given fingerprint JSON, as its user does. */
internal fun launchQuiz(server: StubServer, fingerprints: String): SubAppWebViewFragment {
    // Starts the main activity and takes the Home screen's bridge, so the launch goes through the
    // same path as a launch from Home.
    val main = WebScreens.startMain()
    val home: NonOverlayDuoComBridge = WebScreens.bridge(WebScreens.screen(main, HomeWebViewFragment::class.java))
    // Sub-app data from NavigationTest with an audioSync block appended; the fingerprint URL is
    // inserted into the JSON as it is.
    val data = NavigationTest.subApp(server, ",\"audioSync\":{\"enabled\":true,\"url\":\"$fingerprints\"}")
    home.launchSubApp("{\"duoComCallbackReference\":\"l\",\"subAppData\":$data}")
    WebScreens.idle()
    return WebScreens.screen(main, SubAppWebViewFragment::class.java)
}

/** Audio sync through AudioSyncManager as a sub-app launched from Home with `audioSync` in its data sets it up. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class AudioSyncManagerTest {
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = AppRunner.server()
        PageScripts.ALL.clear()
    }

    @After
    fun stop() {
        WebScreens.close()
        server.close()
    }

    /** Runs the app (clock moving) until the condition holds or the time is up. */
    private fun run(condition: () -> Boolean): Boolean {
        // Wall-clock deadline of 30 s. Each round advances the main looper by 20 ms and sleeps 5
        // ms, so work on other threads gets time to run. After the deadline the condition is tried
        // once more and that result is returned.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        return condition()
    }

    /** Launches the quiz with audio sync from the given fingerprint JSON; the page is loaded and ready. */
    private fun launch(fingerprints: String): SubAppWebViewFragment {
        val quiz = launchQuiz(server, fingerprints)
        run { WebScreens.page(quiz).lastLoadedUrl != null }
        return quiz
    }

    /**
     * A page event shows up in a script as its quoted name followed by a comma; the first such
     * script is returned, or null if there is none.
     */
    private fun event(name: String): String? = PageScripts.ALL.firstOrNull { it.contains("(\"$name\", ") }

    /** The audiosync events but the matches that the page got, in order. */
    private fun commandEvents(): List<String> =
        PageScripts.ALL.mapNotNull { Regex("\"(audiosync:[a-z]+)\", ").find(it)?.groupValues?.get(1) }.filter { it != "audiosync:raw" }

    private fun raw(): JSONObject {
        val script = event("audiosync:raw")!!
        // The match list sits between the first '[' and the last ']' of the script, and its first
        // entry is the match checked. This fails if no raw event has come yet.
        return JSONArray(script.substring(script.indexOf("["), script.lastIndexOf("]") + 1)).getJSONObject(0)
    }

    /** The stretch of the first episode's sound between the given positions. */
    private fun episode(fromMs: Int, toMs: Int): ByteArray =
        server.audioSync.references["episode-1"]!!.copyOfRange(fromMs * 88200 / 1000, toMs * 88200 / 1000)

    /** The quiz with ShazamKit sync, its page ready, the microphone hearing the given sound and listening started. */
    private fun listen(pcm: ByteArray): SubAppDuoComBridge {
        // Set before launch so the sub-app is set up with the ShazamKit backend.
        server.useShazamKit = true
        val quiz = launch(server.audioSync.fingerprintUrl(server))
        assertEquals(server.url("/web/quiz"), WebScreens.page(quiz).lastLoadedUrl)
        WebScreens.loaded(quiz)
        val bridge: SubAppDuoComBridge = WebScreens.bridge(quiz)
        bridge.viewReady("{}")
        WebScreens.idleLong()
        // The permission is granted and the sound set before startAudioSync, so the recorder
        // opened by the start reads this PCM.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Microphone.hears(pcm)
        bridge.startAudioSync("{\"duoComCallbackReference\":\"start\"}")
        // Setup is finished only once the page has received audiosync:start; the failure message
        // lists every script seen.
        assertTrue(PageScripts.ALL.toString(), run { event("audiosync:start") != null })
        return bridge
    }

    /** The page shows the listening overlay; the user taps its cancel button. */
    private fun cancelFromTheListeningOverlay(bridge: SubAppDuoComBridge) {
        bridge.showAudioSyncListening("{}")
        val overlay = latestDialog()
        assertTrue(overlay.isShowing)
        overlay.findViewById<Button>(R.id.cancel).performClick()
        // Called only to idle the looper again so the dismissal is processed.
        latestDialog()
        assertFalse(overlay.isShowing)
    }

    private fun latestDialog(): Dialog {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun shazamKitMatchesTheSoundFedInAndTheBridgeCommandsAnswerWithTheirEvents() {
        val bridge = listen(episode(5000, 9000))
        assertTrue(PageScripts.ALL.toString(), run { event("audiosync:raw") != null })
        assertEquals("episode-1", raw().getString("id"))
        // The match timestamp follows where the fed stretch starts in the episode: 5000 plus a
        // fixed 3075, within 15.
        assertEquals(5000 + 3075.0, raw().getDouble("timestamp"), 15.0)

        bridge.pauseAudioSync("{}")
        // These waits are not asserted one by one; the loop below checks that every event arrived.
        run { event("audiosync:pause") != null }
        bridge.resumeAudioSync("{}")
        run { event("audiosync:resume") != null }
        bridge.stopAudioSync("{\"duoComCallbackReference\":\"stop\"}")
        run { event("audiosync:stop") != null }
        for (name in listOf("audiosync:pause", "audiosync:resume", "audiosync:stop")) {
            assertTrue(name + " in " + PageScripts.ALL, event(name) != null)
        }
    }

    @Test
    fun soundThatMatchesNothingSendsNoEvent() {
        // The first raw event names episode-1, so the unrelated audio in front produced no match
        // event of its own.
        listen(AudioSyncStub.referenceAudio(99, 3) + episode(5000, 9000))
        assertTrue(PageScripts.ALL.toString(), run { event("audiosync:raw") != null })
        assertEquals("episode-1", raw().getString("id"))
    }

    @Test
    fun silentStopResyncAndCancelFromTheListeningOverlay() {
        val bridge = listen(episode(5000, 9000))
        assertTrue(run { event("audiosync:raw") != null })
        // Drops the first match so the checks below see only the match after resync.
        PageScripts.ALL.removeIf { it.contains("audiosync:raw") }
        bridge.silentStopAudioSync("{\"duoComCallbackReference\":\"silent\"}")
        // silentStop answers on its callback reference without an error and adds no audiosync
        // event for the page; the command list below has no entry for it.
        assertTrue(PageScripts.ALL.toString(), run { event("silent") != null })
        assertFalse(event("silent")!!.contains("error"))
        // New sound from 12 s in; after resync the match timestamp moves to 12000 plus the same
        // 3075.
        Microphone.hears(episode(12000, 16000))
        bridge.resyncAudioSync("{}")
        assertTrue(run { event("audiosync:resync") != null })
        assertTrue(run { event("audiosync:raw") != null })
        assertEquals(12000 + 3075.0, raw().getDouble("timestamp"), 15.0)

        bridge.showAudioSyncListening("{}")
        val overlay = latestDialog()
        assertTrue(overlay.isShowing)
        // Hiding through the bridge closes the overlay as well.
        bridge.hideAudioSyncListening("{}")
        latestDialog()
        assertFalse(overlay.isShowing)
        // Cancelling while listening after resync ends listening with audiosync:stop, the third
        // command event.
        cancelFromTheListeningOverlay(bridge)
        assertTrue(run { event("audiosync:stop") != null })

        bridge.startAudioSync("{}")
        assertTrue(run { commandEvents().size == 4 })
        bridge.pauseAudioSync("{}")
        bridge.resumeAudioSync("{}")
        assertTrue(run { commandEvents().size == 6 })
        // Cancelling after a pause and resume sends audiosync:pause, not stop, as the last entry
        // of the list shows.
        cancelFromTheListeningOverlay(bridge)
        assertTrue(run { commandEvents().size == 7 })
        assertEquals(listOf("audiosync:start", "audiosync:resync", "audiosync:stop", "audiosync:start",
            "audiosync:pause", "audiosync:resume", "audiosync:pause"), commandEvents())
    }

    @Test
    fun theOverlayCancelEndsASessionStartedAfterAResumedOneWasStopped() {
        val bridge = listen(episode(5000, 9000))
        bridge.pauseAudioSync("{}")
        bridge.resumeAudioSync("{}")
        assertTrue(run { commandEvents().size == 3 })
        // A stop and a new start follow the resume, and the overlay cancel now sends
        // audiosync:stop, so the earlier resume no longer decides which event the cancel sends.
        bridge.stopAudioSync("{}")
        bridge.startAudioSync("{}")
        assertTrue(run { commandEvents().size == 5 })
        cancelFromTheListeningOverlay(bridge)
        assertTrue(run { commandEvents().size == 6 })
        assertEquals("audiosync:stop", commandEvents().last())
    }

    @Test
    fun listeningStopsInTheBackgroundAndStartsAgainInTheForeground() {
        listen(episode(5000, 9000))
        assertTrue(run { event("audiosync:raw") != null })
        // Moving the main activity to the background stops the recorder within the following
        // second of looper time.
        WebScreens.mainController.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, Microphone.record!!.recordingState)

        // Cleared so the raw check finds only a match heard after coming back.
        PageScripts.ALL.clear()
        Microphone.hears(episode(12000, 16000))
        // Back in the foreground the app listens again and matches the new sound at 12 s;
        // Microphone.record holds the recorder opened last.
        WebScreens.mainController.start().resume()
        assertTrue(PageScripts.ALL.toString(), run { event("audiosync:raw") != null })
        assertEquals(12000 + 3075.0, raw().getDouble("timestamp"), 15.0)
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, Microphone.record!!.recordingState)
    }

    @Test
    fun helpOverlayAndStatusBannerShowOnThePagesCall() {
        server.useShazamKit = true
        val quiz = launch(server.audioSync.fingerprintUrl(server))
        WebScreens.loaded(quiz)
        val bridge: SubAppDuoComBridge = WebScreens.bridge(quiz)
        val app = RuntimeEnvironment.getApplication()

        bridge.showAudioSyncHelp("{\"duoComCallbackReference\":\"help\"}")
        val help = latestDialog()
        // The help overlay's bullet list includes the volume instruction.
        val bullets = help.findViewById<TextView>(R.id.bullet_list).text.toString()
        assertTrue(bullets, bullets.contains(app.getString(R.string.overlay_audiosync_listening_instructions_list_volume)))
        help.findViewById<Button>(R.id.cancel).performClick()
        latestDialog()
        assertFalse(help.isShowing)
        // Closing help answers the page on its callback reference, help.
        assertTrue(PageScripts.ALL.toString(), PageScripts.ALL.any { it.contains("(\"help\", ") })

        val bar = quiz.requireView().findViewById<FrameLayout>(R.id.soundSyncStatusBarMaxiDuo)
        val text = bar.findViewById<TextView>(R.id.soundsync_ui_maxduo_text)
        bridge.setAudioSyncStatus("{\"status\":\"new-episode\"}")
        // Two statuses in a row: after 500 ms the first is shown with the bar at y 0, and after 4
        // s more the second has replaced it.
        bridge.setAudioSyncStatus("{\"status\":\"new-timestamp\"}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(app.getString(R.string.audio_sync_views_new_episode), text.text.toString())
        assertEquals(0f, bar.y, 0.1f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertEquals(app.getString(R.string.audio_sync_views_new_timestamp), text.text.toString())
    }

    @Test
    fun aFailedFingerprintDownloadLeavesThePageUnloaded() {
        server.useShazamKit = true
        // Sentry capture on the server is turned on so the failure report can be seen.
        server.sentry.enabled = true
        val quiz = launchQuiz(server, server.url("/audiosync/none/fingerprints.json"))
        // The failed setup is reported as it is handed to the screen; after it the page stays unloaded.
        assertTrue(run { server.sentry.events.any { it.toString().contains("ShazamService failed to get catalog.") } })
        // Lets any pending page load run before checking that the quiz URL was never loaded.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(server.url("/web/quiz") == WebScreens.page(quiz).lastLoadedUrl)
    }
}
