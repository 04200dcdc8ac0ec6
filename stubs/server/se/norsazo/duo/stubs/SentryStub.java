/*
 * Keeps only items of type "event" and checks no DSN key or auth header, unlike Sentry, which also
 * takes other item types such as transactions and sessions and refuses envelopes whose key it does
 * not know.
 */
package se.norsazo.duo.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the Sentry error-reporting service: POST /api/&lt;project&gt;/envelope/ takes an envelope
 * (gzipped or not: a header line, then per item a header line with its "type" and "length" and the
 * item), and keeps the items of type "event", so a run can read back what was reported.
 */
public class SentryStub {
    /** When set, the remote config enables Sentry with this server's DSN. */
    public volatile boolean enabled;
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final StubServer server;

    public SentryStub(StubServer server) {
        this.server = server;
        server.route("/api/", this::receive);
    }

    /** The DSN that points the app's Sentry client at this server (project 1). */
    public String dsn() {
        return server.url("/1").replaceFirst("^http://", "http://key@");
    }

    private MockResponse receive(RecordedRequest request) {
        if (!"POST".equals(request.getMethod()) || !request.getPath().endsWith("/envelope/")) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            InputStream in = request.getBody().inputStream();
            if ("gzip".equals(request.getHeader("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            byte[] bytes = body.toByteArray();
            int at = next(bytes, 0);
            while (at < bytes.length) {
                int end = next(bytes, at);
                JsonObject header = JsonParser.parseString(new String(bytes, at, end - at - 1, StandardCharsets.UTF_8)).getAsJsonObject();
                int length = header.has("length") ? header.get("length").getAsInt() : next(bytes, end) - end - 1;
                if ("event".equals(header.get("type").getAsString())) {
                    events.add(JsonParser.parseString(new String(bytes, end, length, StandardCharsets.UTF_8)).getAsJsonObject());
                }
                at = Math.min(bytes.length, end + length + 1);
            }
        } catch (IOException | RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(200).setBody("{}");
    }

    /** The index after the next newline from index from (or the end). */
    private static int next(byte[] bytes, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == '\n') {
                return i + 1;
            }
        }
        return bytes.length + 1;
    }
}
