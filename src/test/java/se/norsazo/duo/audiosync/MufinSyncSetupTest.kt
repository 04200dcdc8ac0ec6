/*
 * Launches the quiz with Mufin audio sync and checks fingerprint handling through the shared
 * IdentificationManager controller and through the files in the app's cache under
 * fingerprints/quiz. The controller's reference count is read before the launch because the
 * controller is shared and may already hold references; each new episode adds one. The second test
 * calls setupAppForSync directly with a missing fingerprint URL and waits for its failure
 * callback.
 */
package se.norsazo.duo.audiosync

import com.mufin.audioid.framework.IdentificationManager

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import se.norsazo.duo.AppRunner
import se.norsazo.duo.stubs.AudioSyncStub
import se.norsazo.duo.stubs.StubServer
import se.norsazo.duo.web.WebScreens
import se.norsazo.duo.web.duocom.SubAppDuoComBridge

/**
 * The Mufin backend as the sub-app screen sets it up. Its licence is always refused, so the page never
 * loads; what runs before the licence does: the fingerprints are stored and refreshed, a failed
 * download is reported.
 */
@RunWith(RobolectricTestRunner::class)
class MufinSyncSetupTest {
    private lateinit var server: StubServer
    private val cache = File(RuntimeEnvironment.getApplication().cacheDir, "fingerprints/quiz")

    @Before
    fun start() {
        server = AppRunner.server()
    }

    @After
    fun stop() {
        WebScreens.close()
        server.close()
    }

    @Test
    fun fingerprintsAreStoredAndARefreshAddsNewOnes() {
        val controller = IdentificationManager.sharedController()
        val before = controller.refDbCount
        val quiz = launchQuiz(server, server.audioSync.fingerprintUrl(server))
        // Two episodes are served, so two references are added and two .mfp files stored, while
        // the page URL stays null.
        AppRunner.waitUntil { controller.refDbCount == before + 2 }
        assertEquals(listOf("episode-1.mfp", "episode-2.mfp"), cache.list()!!.sorted())
        assertNull(WebScreens.page(quiz).lastLoadedUrl)

        // A third episode appears on the server; refreshing through the bridge adds only that one,
        // giving one more reference and one more file.
        server.audioSync.references["episode-3"] = AudioSyncStub.referenceAudio(3, 20)
        WebScreens.bridge<SubAppDuoComBridge>(quiz).refreshAudioSyncFingerprints("{}")
        AppRunner.waitUntil { controller.refDbCount == before + 3 }
        assertEquals(listOf("episode-1.mfp", "episode-2.mfp", "episode-3.mfp"), cache.list()!!.sorted())
    }

    @Test
    fun aFailedDownloadIsReported() {
        val quiz = launchQuiz(server, server.audioSync.fingerprintUrl(server))
        var reported: AudioSyncManager.ServiceError? = null
        AudioSyncManager.getInstance(RuntimeEnvironment.getApplication()).setupAppForSync(quiz, "none",
            server.url("/audiosync/none/fingerprints.json"), object : AudioSyncManager.AudiosyncSetupResult {
                override fun success() {}

                override fun failure(error: AudioSyncManager.ServiceError) {
                    // Set from the callback; waitUntil polls until it is set.
                    reported = error
                }
            })
        AppRunner.waitUntil { reported != null }
        assertEquals(AudioSyncManager.ServiceError.FAILED_TO_DOWNLOAD_FINGERPRINTS, reported)
    }
}
