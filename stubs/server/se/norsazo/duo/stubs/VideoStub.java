package se.norsazo.duo.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The video registry and the media it points at: `GET /video/<id>` answers the video's metadata
 * (404 for an id it does not hold); `/video-media/<id>/index.m3u8` is an HLS playlist of one
 * segment, `seg0.aac` that segment (silent AAC-LC in ADTS frames, made here for the video's
 * duration) and `subs.vtt` the video's subtitles as WebVTT.
 */
public class VideoStub {

    /** A video the registry holds. */
    public static class Video {
        public final String id;
        public final String title;
        public final int durationSeconds;
        public final String[] subtitles;

        /** subtitles: one cue a line, each shown for two seconds, one after the other. */
        public Video(String id, String title, int durationSeconds, String... subtitles) {
            this.id = id;
            this.title = title;
            this.durationSeconds = durationSeconds;
            this.subtitles = subtitles;
        }
    }

    private static final int SAMPLE_RATE_INDEX_8000 = 11;
    private static final int SAMPLES_PER_FRAME = 1024;

    public final Map<String, Video> videos = new ConcurrentHashMap<>();
    private final StubServer server;

    public VideoStub(StubServer server) {
        this.server = server;
        add(new Video("duo-video-1", "Duo", 4, "Hej och välkommen", "Nu börjar vi"));
        server.route("/video/", this::metadata);
        server.route("/video-media/", this::media);
    }

    public void add(Video video) {
        videos.put(video.id, video);
    }

    private MockResponse metadata(RecordedRequest request) {
        Video video = videos.get(request.getPath().substring("/video/".length()));
        if (video == null) {
            return new MockResponse().setResponseCode(404);
        }
        String base = server.url("/video-media/" + video.id + "/");
        return StubServer.json("{\"id\":\"" + video.id + "\",\"programVersionId\":\"" + video.id + "\","
                + "\"programTitle\":\"" + video.title + "\",\"episodeTitle\":\"" + video.title + "\","
                + "\"live\":false,\"simulcast\":false,\"duration\":" + video.durationSeconds + ","
                + "\"videoReferences\":[{\"format\":\"hls\",\"url\":\"" + base + "index.m3u8\"}],"
                + "\"subtitleReferences\":[{\"format\":\"webvtt\",\"url\":\"" + base + "subs.vtt\"}]}");
    }

    private MockResponse media(RecordedRequest request) {
        String[] parts = request.getPath().substring("/video-media/".length()).split("/");
        Video video = parts.length == 2 ? videos.get(parts[0]) : null;
        if (video == null) {
            return new MockResponse().setResponseCode(404);
        }
        switch (parts[1]) {
            case "index.m3u8":
                return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                        .setBody("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + video.durationSeconds + "\n"
                                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                                + "#EXTINF:" + video.durationSeconds + ".0,\nseg0.aac\n#EXT-X-ENDLIST\n");
            case "seg0.aac":
                return new MockResponse().setHeader("Content-Type", "audio/aac")
                        .setBody(new Buffer().write(silentAdts(video.durationSeconds)));
            case "subs.vtt":
                StringBuilder vtt = new StringBuilder("WEBVTT\n");
                for (int i = 0; i < video.subtitles.length; i++) {
                    vtt.append('\n').append(time(2 * i)).append(" --> ").append(time(2 * i + 2)).append('\n')
                            .append(video.subtitles[i]).append('\n');
                }
                return new MockResponse().setHeader("Content-Type", "text/vtt").setBody(vtt.toString());
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private static String time(int seconds) {
        return String.format("00:%02d:%02d.000", seconds / 60, seconds % 60);
    }

    /** ADTS frames (AAC-LC, 8 kHz, mono) whose raw block is one silent channel element. */
    static byte[] silentAdts(int seconds) {
        // SCE, tag 0, global gain 100, long window, max_sfb 0, no pulse/tns/gain control, END
        byte[] raw = bits("000" + "0000" + "01100100" + "0" + "00" + "0" + "000000" + "0" + "000" + "111");
        int length = 7 + raw.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int frames = (seconds * 8000 + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        for (int i = 0; i < frames; i++) {
            out.write(0xFF);
            out.write(0xF1);                                        // MPEG-4, layer 0, no CRC
            out.write((1 << 6) | (SAMPLE_RATE_INDEX_8000 << 2));    // profile LC, 8 kHz, channels 1 (high bit 0)
            out.write((1 << 6) | ((length >> 11) & 0x3));           // channels 1 (low bits), frame length
            out.write((length >> 3) & 0xFF);
            out.write(((length & 0x7) << 5) | 0x1F);                // buffer fullness 0x7FF
            out.write(0xFC);                                        // one raw data block
            out.write(raw, 0, raw.length);
        }
        return out.toByteArray();
    }

    private static byte[] bits(String bits) {
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') {
                bytes[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return bytes;
    }
}
