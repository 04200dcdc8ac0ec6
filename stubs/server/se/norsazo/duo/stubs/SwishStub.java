package se.norsazo.duo.stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Swish payment backend (endpoint "payment"): POST /payment
 * {"amount","currency","message"} creates a payment in status CREATED and answers {"token","id"};
 * GET /payment{id} answers {"status"[,"errorCode"]}. The outcome comes from the Swish app (see
 * SwishAppStandIn), which reports it here by the payment's token.
 */
public class SwishStub {
    /** id -> the payment: amount, currency, message, token, status[, errorCode] */
    public final Map<String, JSONObject> payments = new ConcurrentHashMap<>();

    public SwishStub(StubServer server) {
        server.route("/payment", this::handle);
    }

    /** What the Swish app reports for the payment request with this token: PAID, DECLINED or ERROR. */
    public void complete(String token, String status, String errorCode) throws JSONException {
        for (JSONObject payment : payments.values()) {
            if (payment.getString("token").equals(token) && "CREATED".equals(payment.getString("status"))) {
                payment.put("status", status).put("errorCode", errorCode);
            }
        }
    }

    private MockResponse handle(RecordedRequest request) {
        try {
            String id = request.getPath().substring("/payment".length()).replaceFirst("^/", "");
            if (id.isEmpty() && "POST".equals(request.getMethod())) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                if (body.optString("amount").isEmpty() || !"SEK".equals(body.optString("currency"))) {
                    return new MockResponse().setResponseCode(400);
                }
                String newId = UUID.randomUUID().toString().replace("-", "");
                String token = UUID.randomUUID().toString();
                payments.put(newId, body.put("token", token).put("status", "CREATED"));
                return StubServer.json(new JSONObject().put("token", token).put("id", newId).toString());
            }
            JSONObject payment = payments.get(id);
            if (payment == null || !"GET".equals(request.getMethod())) {
                return new MockResponse().setResponseCode(404);
            }
            JSONObject status = new JSONObject().put("status", payment.getString("status"));
            if (payment.has("errorCode")) {
                status.put("errorCode", payment.getString("errorCode"));
            }
            return StubServer.json(status.toString());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }
}
