package se.norsazo.duo.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

/**
 * Stand-in for the feedback service: POST /feedback with a JSON body
 * {email, title, message, properties} is kept, in the order received, and answered 201 with its
 * number; a body without a message is refused with 400.
 */
public class FeedbackStub {
    /** The JSON bodies received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    FeedbackStub(StubServer server) {
        server.route("/feedback", request -> {
            if (!"POST".equals(request.getMethod())) {
                return new MockResponse().setResponseCode(405);
            }
            String body = request.getBody().readUtf8();
            if (!body.matches("(?s).*\"message\"\\s*:\\s*\"[^\"]+\".*")) {
                return new MockResponse().setResponseCode(400);
            }
            received.add(body);
            return StubServer.json("{\"id\":" + received.size() + "}").setResponseCode(201);
        });
    }
}
