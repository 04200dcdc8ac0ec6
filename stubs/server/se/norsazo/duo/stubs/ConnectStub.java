package se.norsazo.duo.stubs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Duo Connect: the REST API (at the server's root, where the app's absolute paths
 * land) GET/PATCH /v1/users/me/settings and PUT /v1/users/me/subAppLocation, and the WebSocket relay
 * at /relay, which passes on the messages a run sends to a user with relay(). A user is known by
 * the bearer token of the request (on REST, as the sign-in service's user behind it); a token in
 * rejectedTokens gets 401.
 */
public class ConnectStub {
    /** user (the sign-in service's user id of the token, else the token) -> {"userId","shareLocation"} */
    public final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    /** user (as in settings) -> the last {"subApp","path","displayName"} (all null once cleared) */
    public final Map<String, JSONObject> locations = new ConcurrentHashMap<>();
    /** the open sockets of each token */
    public final Map<String, Set<WebSocket>> sockets = new ConcurrentHashMap<>();
    public final Set<String> rejectedTokens = ConcurrentHashMap.newKeySet();

    private final StubServer server;

    public ConnectStub(StubServer server) {
        this.server = server;
        server.route("/v1/users/me/", this::handleRest);
        server.route("/relay", this::handleRelay);
    }

    /** Sends {"type","data"} to every open socket of the token's user; the number reached. */
    public int relay(String token, String type, JSONObject data) throws JSONException {
        String text = new JSONObject().put("type", type).put("data", data).toString();
        int sent = 0;
        for (WebSocket socket : sockets.getOrDefault(token, Set.of())) {
            sent += socket.send(text) ? 1 : 0;
        }
        return sent;
    }

    /** Drops every open socket (as a relay restart would). */
    public void dropAll() {
        for (Set<WebSocket> open : sockets.values()) {
            for (WebSocket socket : open) {
                // MockWebServer's side has no call to cancel: its connection is closed under it.
                try {
                    Field streams = RealWebSocket.class.getDeclaredField("streams");
                    streams.setAccessible(true);
                    ((RealWebSocket.Streams) streams.get(socket)).getSource().close();
                } catch (ReflectiveOperationException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            open.clear();
        }
    }

    private static String token(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private MockResponse handleRest(RecordedRequest request) {
        String token = token(request);
        if (token == null || rejectedTokens.contains(token)) {
            return new MockResponse().setResponseCode(401);
        }
        AuthStub.User user = server.auth.userOf(token);
        String key = user == null ? token : user.id;
        try {
            JSONObject userSettings = settings.computeIfAbsent(key, t -> new JSONObject());
            String path = request.getPath();
            if (path.equals("/v1/users/me/settings") && "GET".equals(request.getMethod())) {
                return StubServer.json(new JSONObject().put("settings", userSettings).toString());
            }
            if (path.equals("/v1/users/me/settings") && "PATCH".equals(request.getMethod())) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                if (body.has("shareLocation")) {
                    userSettings.put("shareLocation", body.getBoolean("shareLocation"));
                }
                return new MockResponse().setResponseCode(204);
            }
            if (path.equals("/v1/users/me/subAppLocation") && "PUT".equals(request.getMethod())) {
                locations.put(key, new JSONObject(request.getBody().readUtf8()));
                return new MockResponse().setResponseCode(204);
            }
            return new MockResponse().setResponseCode(404);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private MockResponse handleRelay(RecordedRequest request) {
        String token = token(request);
        if (token == null || rejectedTokens.contains(token)) {
            return new MockResponse().setResponseCode(401);
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sockets.computeIfAbsent(token, t -> ConcurrentHashMap.newKeySet()).add(webSocket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
                sockets.getOrDefault(token, Set.of()).remove(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.getOrDefault(token, Set.of()).remove(webSocket);
            }
        });
    }
}
