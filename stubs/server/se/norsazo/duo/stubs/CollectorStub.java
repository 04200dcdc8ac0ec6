package se.norsazo.duo.stubs;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import se.norsazo.data.model.Event;
import se.norsazo.data.model.VideoEvent;

/**
 * Stand-in for the analytics data collector: POST /collector/events and /collector/video-events
 * take a batch (the messages in repeated field 1), decode it with the app's own message types and
 * keep every message, so a run can read back what was sent. An undecodable body is answered 400.
 */
public class CollectorStub {
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<VideoEvent> videoEvents = new CopyOnWriteArrayList<>();
    /** How many batches (requests) came in. */
    public volatile int batches;

    public CollectorStub(StubServer server) {
        server.route("/collector/events", request -> receive(request, Event.ADAPTER, events));
        server.route("/collector/video-events", request -> receive(request, VideoEvent.ADAPTER, videoEvents));
    }

    private <M> MockResponse receive(RecordedRequest request, ProtoAdapter<M> adapter, List<M> into) {
        if (!"POST".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(405);
        }
        try {
            ProtoReader reader = new ProtoReader(request.getBody());
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                if (tag == 1) {
                    into.add(adapter.decode(reader));
                } else {
                    reader.skip();
                }
            }
            reader.endMessage(token);
        } catch (IOException | RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
        batches++;
        return new MockResponse().setResponseCode(204);
    }

    /** The events of this name, in the order they came. */
    public List<Event> named(String name) {
        List<Event> result = new java.util.ArrayList<>();
        for (Event event : events) {
            if (name.equals(event.name)) {
                result.add(event);
            }
        }
        return result;
    }

    /** The string value of key in event, or null. */
    public static String value(Event event, String key) {
        for (se.norsazo.data.model.EventValue value : event.eventValues) {
            if (key.equals(value.key)) {
                return value.stringValue != null ? value.stringValue : String.valueOf(value.numericValue);
            }
        }
        return null;
    }
}
