package se.norsazo.duo.stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the topic push API (under /push): it registers devices by their Firebase token,
 * keeps the topics it offers and each device's subscriptions.
 * POST /push/v1/devices {"token","id"?} -> {"id","firstTime"}; GET /push/v1/devices/{id}/topics ->
 * {"topics":[{"id","name","subscribed"}]}; PUT / DELETE /push/v1/devices/{id}/topics/{topicId}.
 * Also personal push (under /personalPush): PUT /personalPush/v1/users/me/devices {"token"} and
 * DELETE /personalPush/v1/users/me/devices/{token}, for the user of the bearer token.
 */
public class PushStub {
    /** topic id -> name, in the order added. */
    public final Map<String, String> topics = new LinkedHashMap<>();
    /** device id -> its Firebase token. */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    /** device id -> the topic ids it subscribes to. */
    public final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

    /** bearer token of a user -> the Firebase tokens of the devices that get the user's pushes. */
    public final Map<String, Set<String>> personalDevices = new ConcurrentHashMap<>();
    /** So many registrations are answered 503 (the service out of reach) before one is taken. */
    public volatile int refusedRegistrations;

    public PushStub(StubServer server) {
        topics.put("duo", "Duo");
        topics.put("news", "Nyheter");
        server.route("/push/", this::handle);
        server.route("/personalPush/v1/users/me/devices", this::handlePersonal);
    }

    private MockResponse handlePersonal(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return new MockResponse().setResponseCode(401);
        }
        Set<String> devices = personalDevices.computeIfAbsent(authorization.substring(7), t -> ConcurrentHashMap.newKeySet());
        String rest = request.getPath().substring("/personalPush/v1/users/me/devices".length());
        try {
            if (rest.isEmpty() && "PUT".equals(request.getMethod())) {
                devices.add(new JSONObject(request.getBody().readUtf8()).getString("token"));
                return StubServer.json("{}");
            }
            if (rest.startsWith("/") && "DELETE".equals(request.getMethod())) {
                return devices.remove(rest.substring(1)) ? StubServer.json("{}") : new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setResponseCode(404);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        String[] parts = request.getPath().split("\\?")[0].split("/");
        // "", "push", "v1", "devices"[, id, "topics"[, topicId]]
        try {
            if (parts.length == 4 && "POST".equals(request.getMethod())) {
                if (refusedRegistrations > 0) {
                    refusedRegistrations--;
                    return new MockResponse().setResponseCode(503);
                }
                return register(new JSONObject(request.getBody().readUtf8()));
            }
            if (parts.length < 6 || !subscriptions.containsKey(parts[4])) {
                return new MockResponse().setResponseCode(404);
            }
            Set<String> subscribed = subscriptions.get(parts[4]);
            if (parts.length == 6 && "GET".equals(request.getMethod())) {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> topic : topics.entrySet()) {
                    list.put(new JSONObject().put("id", topic.getKey()).put("name", topic.getValue())
                            .put("subscribed", subscribed.contains(topic.getKey())));
                }
                return StubServer.json(new JSONObject().put("topics", list).toString());
            }
            if (parts.length == 7 && topics.containsKey(parts[6])) {
                if ("PUT".equals(request.getMethod())) {
                    subscribed.add(parts[6]);
                } else if ("DELETE".equals(request.getMethod())) {
                    subscribed.remove(parts[6]);
                } else {
                    return new MockResponse().setResponseCode(405);
                }
                return new MockResponse().setResponseCode(204);
            }
            return new MockResponse().setResponseCode(404);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private MockResponse register(JSONObject body) throws JSONException {
        String token = body.getString("token");
        String id = body.optString("id", null);
        boolean firstTime = false;
        if (id == null || !subscriptions.containsKey(id)) {
            id = null;
            for (Map.Entry<String, String> device : deviceTokens.entrySet()) {
                if (device.getValue().equals(token)) {
                    id = device.getKey();
                }
            }
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
            subscriptions.put(id, ConcurrentHashMap.newKeySet());
            firstTime = true;
        }
        deviceTokens.put(id, token);
        return StubServer.json(new JSONObject().put("id", id).put("firstTime", firstTime).toString());
    }
}
