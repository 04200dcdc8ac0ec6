package se.norsazo.duo.audiosync

import android.Manifest
import android.os.Looper
import org.json.JSONArray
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
import se.norsazo.duo.DebugPreferences
import se.norsazo.duo.stubs.StubServer
import se.norsazo.duo.video.PageScripts
import se.norsazo.duo.web.NavigationTest
import se.norsazo.duo.web.WebScreens
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge
import se.norsazo.duo.web.duocom.SubAppDuoComBridge
import se.norsazo.duo.web.fragments.HomeWebViewFragment
import se.norsazo.duo.web.fragments.SubAppWebViewFragment
import java.time.Duration

/** Audio sync through AudioSyncManager as a sub-app launched from Home with `audioSync` in its data sets it up. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class AudioSyncManagerTest {
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer().start(0)
        DebugPreferences.setRemoteConfigUrl(server.url("/config"))
        PageScripts.ALL.clear()
    }

    @After
    fun stop() {
        WebScreens.close()
        server.close()
    }

    /** Launches the quiz with audio sync from the given fingerprint JSON; the page is loaded and ready. */
    private fun launch(fingerprints: String): SubAppWebViewFragment {
        val main = WebScreens.startMain()
        val home: NonOverlayDuoComBridge = WebScreens.bridge(WebScreens.screen(main, HomeWebViewFragment::class.java))
        val data = NavigationTest.subApp(server, ",\"audioSync\":{\"enabled\":true,\"url\":\"$fingerprints\"}")
        home.launchSubApp("{\"duoComCallbackReference\":\"l\",\"subAppData\":$data}")
        WebScreens.idle()
        val quiz = WebScreens.screen(main, SubAppWebViewFragment::class.java)
        run { WebScreens.page(quiz).lastLoadedUrl != null }
        return quiz
    }

    /** Runs the app (clock moving) until the condition holds or the time is up. */
    private fun run(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        return condition()
    }

    private fun event(name: String): String? = PageScripts.ALL.firstOrNull { it.contains("(\"$name\", ") }

    @Test
    fun shazamKitMatchesTheSoundFedInAndTheBridgeCommandsAnswerWithTheirEvents() {
        server.useShazamKit = true
        val quiz = launch(server.audioSync.fingerprintUrl(server))
        assertEquals(server.url("/web/quiz"), WebScreens.page(quiz).lastLoadedUrl)
        WebScreens.loaded(quiz)
        val bridge: SubAppDuoComBridge = WebScreens.bridge(quiz)
        bridge.viewReady("{}")
        WebScreens.idleLong()

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val reference = server.audioSync.references["episode-1"]!!
        Microphone.hears(reference.copyOfRange(5000 * 88200 / 1000, 9000 * 88200 / 1000))
        bridge.startAudioSync("{\"duoComCallbackReference\":\"start\"}")
        assertTrue(PageScripts.ALL.toString(), run { event("audiosync:raw") != null })
        val script = event("audiosync:raw")!!
        val raw = JSONArray(script.substring(script.indexOf("["), script.lastIndexOf("]") + 1)).getJSONObject(0)
        assertEquals("episode-1", raw.getString("id"))
        assertEquals(5000 + 3075.0, raw.getDouble("timestamp"), 15.0)
        assertTrue(event("audiosync:start") != null)

        bridge.pauseAudioSync("{}")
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
    fun aFailedFingerprintDownloadLeavesThePageUnloaded() {
        server.useShazamKit = true
        val quiz = launch(server.url("/audiosync/none/fingerprints.json"))
        assertFalse(server.url("/web/quiz") == WebScreens.page(quiz).lastLoadedUrl)
    }
}
