/*
 * Runs the fingerprint download against a local StubServer while Robolectric reports the active
 * network as internet-capable. download() turns the service's callback into a return value by
 * polling until either callback has fired. The identification controller is shared by the whole
 * process, so its reference count is checked against the value read before the download, and
 * destroy() must bring it back to that value.
 */
package se.norsazo.duo.audiosync.mufin

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.mufin.audioid.framework.IdentificationManager

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

import se.norsazo.duo.AppRunner
import se.norsazo.duo.stubs.StubServer

/**
 * The Mufin backend's fingerprints: the sub-app's JSON fetched, each .mfp file stored in the cache and
 * added to the identification controller's reference DB under its position in the JSON.
 */
@RunWith(RobolectricTestRunner::class)
class FingerprintServiceTest {
    private lateinit var server: StubServer

    @Before
    fun startServerOnline() {
        server = StubServer().start(0)
        // The active network gets the internet capability, so any connectivity check in the
        // service sees the device online.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun stopServer() {
        server.close()
    }

    private fun download(service: FingerprintService): Any {
        // Stays null until a callback fires; holding either "success" or the error in one Any lets
        // a test compare the outcome with a single assertEquals.
        var result: Any? = null
        service.downloadFingerPrints(object : FingerprintService.FingerprintResult {
            override fun success() {
                result = "success"
            }

            override fun failure(fingerPrintError: FingerprintService.FingerPrintError) {
                result = fingerPrintError
            }
        })
        AppRunner.waitUntil { result != null }
        return result!!
    }

    @Test
    fun fingerprintsAreDownloadedStoredAndAdded() {
        val controller = IdentificationManager.sharedController()
        val before = controller.refDbCount
        val service = FingerprintService("quiz", server.audioSync.fingerprintUrl(server))

        assertEquals("success", download(service))
        val cache = RuntimeEnvironment.getApplication().cacheDir
        assertTrue(File(cache, "fingerprints/quiz/episode-2.mfp").exists())
        // Two references were added, one per entry of the quiz JSON; id 2 maps back to episode-2,
        // both as its id and as the JSON entry whose title is read.
        assertEquals(before + 2, controller.refDbCount)
        assertEquals("episode-2", service.getIdForMufinId(2))
        assertEquals("episode-2", service.getDataForMufinId(2).getString("title"))

        service.destroy()
        assertEquals(before, controller.refDbCount)
    }

    @Test
    fun missingJsonIsALoadError() {
        // No JSON is served under "none", so the fetch fails and the failure callback fires
        // instead of success.
        val service = FingerprintService("none", server.url("/audiosync/none/fingerprints.json"))
        assertEquals(FingerprintService.FingerPrintError.FP_JSON_LOAD_ERROR, download(service))
    }
}
