package se.norsazo.duo.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the servers the app talks to, on loopback only: the remote config (whose endpoints
 * all point back at this server), the web pages and the sound files (`/sound/<name>.mp3`, the
 * app's bundled placeholder mp3s). It answers from the state it holds, which a run or a test
 * changes.
 */
public class StubServer implements Closeable {
    /** The sound files it serves: the app's bundled ones, seen from app/ (where Maven runs the tests). */
    private static final File SOUNDS = new File("../src/main/assets/sounds");
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Function<RecordedRequest, MockResponse>> routes = new ConcurrentHashMap<>();

    /** The oldest app version the config accepts, "major.minor.patch". */
    public volatile String minimumVersion = "8.6.4";
    public volatile int webViewMinimumMajorVersion = 60;
    public volatile boolean useShazamKit = false;
    public final CollectorStub collector;
    public final VideoStub video;
    public final AudioSyncStub audioSync;
    public final PushStub push;
    public final FeedbackStub feedback;
    public final AuthStub auth;
    public final ConnectStub connect;
    public final SwishStub swish;
    public final SentryStub sentry;

    public StubServer() {
        route("/config", request -> json(remoteConfig()));
        route("/web/", request -> html(request.getPath()));
        route("/sound/", request -> sound(request.getPath().replaceFirst(".*/", "")));
        collector = new CollectorStub(this);
        video = new VideoStub(this);
        audioSync = new AudioSyncStub(this);
        push = new PushStub(this);
        feedback = new FeedbackStub(this);
        auth = new AuthStub(this);
        connect = new ConnectStub(this);
        swish = new SwishStub(this);
        sentry = new SentryStub(this);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                String best = null;
                for (String prefix : routes.keySet()) {
                    if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                return best == null ? new MockResponse().setResponseCode(404) : routes.get(best).apply(request);
            }
        });
    }

    /** Answers every request whose path starts with prefix (the longest prefix wins). */
    public void route(String prefix, Function<RecordedRequest, MockResponse> handler) {
        routes.put(prefix, handler);
    }

    public StubServer start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    public String remoteConfig() {
        String[] v = minimumVersion.split("\\.");
        StringBuilder endpoints = new StringBuilder();
        for (String name : new String[]{"profile", "index", "duoConnectApi", "personalPush", "amigo", "auth", "payment", "video", "push", "feedback"}) {
            endpoints.append(endpoints.length() == 0 ? "" : ",").append('"').append(name).append("\":\"")
                    .append(url(name.equals("profile") || name.equals("index") ? "/web/" + name : "/" + name))
                    .append(name.equals("duoConnectApi") ? "/" : "").append('"'); // a Retrofit base URL ends in '/'
        }
        endpoints.append(",\"helix\":\"").append(url("/collector")).append('"');
        endpoints.append(",\"duoConnectRelay\":\"").append(url("/relay").replaceFirst("^http", "ws")).append('"');
        return "{\"minimumVersion\":{\"major\":" + v[0] + ",\"minor\":" + v[1] + ",\"patch\":" + v[2] + "},"
                + "\"webViewMinimumMajorVersion\":" + webViewMinimumMajorVersion + ","
                + "\"sentry\":{\"enabled\":" + sentry.enabled + ",\"url\":\"" + (sentry.enabled ? sentry.dsn() : "") + "\"},"
                + "\"featureToggles\":{\"useShazamKit\":" + useShazamKit + "},"
                + "\"endpoints\":{" + endpoints + "},"
                + "\"authWebTerms\":\"" + url("/web/terms") + "\"}";
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse html(String path) {
        return new MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<!doctype html><html><body><h1>" + path + "</h1></body></html>");
    }

    /** The named sound file, 404 for one it does not hold. */
    private static MockResponse sound(String name) {
        try {
            return new MockResponse().setHeader("Content-Type", "audio/mpeg")
                    .setBody(new Buffer().write(Files.readAllBytes(new File(SOUNDS, name).toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(404);
        }
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
