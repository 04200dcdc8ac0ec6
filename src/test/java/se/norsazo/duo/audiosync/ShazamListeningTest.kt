/*
 * Runs the ShazamKit path step by step without the UI. ShazamRepository fetches the fingerprint
 * JSON from the local server and stores its entries, loadFile opens the catalog file for an entry,
 * and a streaming session matches the sound that Microphone feeds to AudioRecording. listen chains
 * these steps and returns the first recognition result; the other tests check a download cut off
 * midway and a missing fingerprint JSON. The recorder is stopped after each test.
 */
package se.norsazo.duo.audiosync

import org.robolectric.RuntimeEnvironment
import android.app.Application

import com.shazam.shazamkit.AudioSampleRateInHz
import com.shazam.shazamkit.MatchResult
import com.shazam.shazamkit.ShazamKit
import com.shazam.shazamkit.ShazamKitResult
import com.shazam.shazamkit.StreamingSession

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import se.norsazo.duo.db.Database
import se.norsazo.duo.http.client.ShazamClient
import se.norsazo.duo.repository.ShazamRepository
import se.norsazo.duo.repository.networkboundresource.Status
import se.norsazo.duo.stubs.AudioSyncStub
import se.norsazo.duo.stubs.StubServer

/**
 * The ShazamKit backend as ShazamService runs it: the sub-app's catalog fetched and stored, its file
 * loaded into a custom catalog, and the microphone's sound matched in a streaming session.
 */
@RunWith(RobolectricTestRunner::class)
class ShazamListeningTest {
    private lateinit var server: StubServer
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var recorder: AudioRecording
    /**
     * Built on first use, with the database of this test's application.
     */
    private val repository by lazy { ShazamRepository(ShazamClient.instance, Database.getInstance(app).fingerprintDao()) }

    @Before
    fun startServer() {
        server = StubServer().start(0)
        recorder = AudioRecording(app)
    }

    @After
    fun stop() {
        recorder.stopRecording()
        server.close()
    }

    private fun listen(pcm: ByteArray): MatchResult = runBlocking {
        val url = server.audioSync.fingerprintUrl(server)
        // The catalog flow emits LOADING first; the first state after it holds the stored entries,
        // and the entry for this URL is used.
        val stored = repository.getCatalog(url).first { it.status != Status.LOADING }
        val source = stored.data!!.first { it.parentUrl == url }
        val catalog = ShazamKit.createCustomCatalog()
        // The catalog must load from the stored file before a session is built on it.
        assertTrue(repository.loadFile(app, source)!!.use { catalog.addFromCatalog(it) } is ShazamKitResult.Success)
        val session = (ShazamKit.createStreamingSession(catalog, AudioSampleRateInHz.SAMPLE_RATE_44100, 3840)
                as ShazamKitResult.Success<StreamingSession>).data
        // The sound is set before recording starts, so the recorder opened next reads it.
        Microphone.hears(pcm)
        var listening = false
        // Each buffer the recorder reads is passed whole to matchStream; the listening callback
        // has already reported true by the time startRecording returns.
        recorder.startRecording({ session.matchStream(it, it.size, 0) }, { listening = it })
        assertTrue(listening)
        // Fails after 20 s if no result, match or no match, arrives.
        withTimeout(20_000) { session.recognitionResults().first() }
    }

    @Test
    fun soundOfAnEpisodeMatchesItsTitleAndPosition() {
        val reference = server.audioSync.references["episode-2"]!!
        val startMs = 7_250
        // Divides before doubling, so the offset is always even: 7_250 ms gives 319_725 * 2 =
        // 639_450 bytes, and four seconds is 352_800 bytes.
        val from = startMs * 44100 / 1000 * 2
        val result = listen(reference.copyOfRange(from, from + 4 * 44100 * 2))

        // Exactly one item, matched within 15 ms of where the stretch was cut.
        val item = (result as MatchResult.Match).matchedMediaItems.single()
        assertEquals("episode-2", item.title)
        assertEquals(startMs.toDouble(), item.matchOffsetInMs!!.toDouble(), 15.0)
    }

    @Test
    fun unknownSoundIsNoMatch() {
        // Reference audio that no served episode uses gives NoMatch.
        assertTrue(listen(AudioSyncStub.referenceAudio(99, 4)) is MatchResult.NoMatch)
    }

    @Test
    fun aCatalogDownloadCutOffMidwayKeepsTheEarlierFile() = runBlocking {
        val url = server.audioSync.fingerprintUrl(server)
        val source = repository.getCatalog(url).first { it.status != Status.LOADING }.data!!.first { it.parentUrl == url }
        // Loads and stores the file once; after this, the server's route for the catalog sends
        // 100_000 bytes and drops the connection midway.
        repository.loadFile(app, source)!!.close()
        server.route("/audiosync/catalog/quiz.ctlg") {
            MockResponse().setBody(Buffer().write(ByteArray(100_000))).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        }
        // The file still loads into a catalog, so the earlier copy survives the failed download.
        assertTrue(repository.loadFile(app, source)!!.use { ShazamKit.createCustomCatalog().addFromCatalog(it) } is ShazamKitResult.Success)
    }

    @Test
    fun missingFingerprintJsonIsAnError() = runBlocking {
        val states = repository.getCatalog(server.url("/audiosync/none/fingerprints.json")).toList()
        // For a URL the server does not serve, the flow completes after two states, LOADING then
        // ERROR.
        assertEquals(listOf(Status.LOADING, Status.ERROR), states.map { it.status })
    }
}
