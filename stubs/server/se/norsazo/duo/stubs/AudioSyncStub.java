package se.norsazo.duo.stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Stand-in for the audio-sync file servers: a sub-app's fingerprint JSON
 * (/audiosync/<app>/fingerprints.json, read by both backends), the Mufin fingerprint files
 * (/audiosync/files/<id>.mfp) and the ShazamKit-style catalog (/audiosync/catalog/<app>.ctlg), all
 * made by FingerprintTool from the reference audio this stub holds. Other apps' JSON is a 404.
 */
public class AudioSyncStub {
    /** The reference audio of each show, PCM 16-bit mono 44.1 kHz, by fingerprint id. */
    public final Map<String, byte[]> references = new LinkedHashMap<>();
    public final String appId = "quiz";

    public AudioSyncStub(StubServer server) {
        references.put("episode-1", referenceAudio(1, 20));
        references.put("episode-2", referenceAudio(2, 20));
        server.route("/audiosync/" + appId + "/fingerprints.json", request -> StubServer.json(fingerprintJson(server)));
        server.route("/audiosync/files/", request -> {
            String id = request.getPath().replaceFirst(".*/", "").replace(".mfp", "");
            byte[] reference = references.get(id);
            return reference == null ? new MockResponse().setResponseCode(404) : binary(FingerprintTool.fingerprint(reference));
        });
        server.route("/audiosync/catalog/" + appId + ".ctlg", request -> binary(FingerprintTool.catalog(references)));
    }

    public String fingerprintUrl(StubServer server) {
        return server.url("/audiosync/" + appId + "/fingerprints.json");
    }

    private String fingerprintJson(StubServer server) {
        StringBuilder list = new StringBuilder();
        for (String id : references.keySet()) {
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"url\":\"")
                    .append(server.url("/audiosync/files/" + id + ".mfp")).append("\",\"data\":{\"title\":\"").append(id).append("\"}}");
        }
        return "{\"fingerprints\":{\"v1\":[" + list + "]},\"shazam\":{\"v1\":[]},"
                + "\"catalog\":{\"v1\":{\"id\":\"" + appId + "\",\"url\":\"" + server.url("/audiosync/catalog/" + appId + ".ctlg") + "\"}}}";
    }

    private static MockResponse binary(byte[] body) {
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(body));
    }

    /**
     * A show's sound: a tune of 150 ms notes between 400 Hz and 4 kHz, chosen by seed.
     */
    public static byte[] referenceAudio(long seed, int seconds) {
        Random random = new Random(seed);
        int noteSamples = FingerprintTool.SAMPLE_RATE * 150 / 1000;
        byte[] pcm = new byte[FingerprintTool.SAMPLE_RATE * seconds * 2];
        double frequency = 0;
        for (int i = 0; i < pcm.length / 2; i++) {
            if (i % noteSamples == 0) {
                frequency = 400 + random.nextInt(3600);
            }
            short sample = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / FingerprintTool.SAMPLE_RATE));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
