/*
 * Defines an immutable Wire protobuf message for a client: two ids, a session count, minutes since
 * the last session, a nested Device and a repeated list of EventValue experiments. Callers set
 * fields on a Builder and call build, and newBuilder turns an existing Client back into a Builder
 * for edits. ProtoAdapter_Client converts between Client and protobuf bytes with the same tag
 * numbers as the WireField annotations, and bytes under tags it doesn't know are kept through
 * decode and written back by encode.
 */
package se.norsazo.data.model;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

/**
 * The client (app install) that sends an event, with its session and experiments. Unset fields are null and left out of the encoding.
 */
public final class Client extends Message<Client, Client.Builder> {
    /**
     * Both constructors hand this adapter to Message, and Event nests a Client by naming this
     * field in its WireField adapter string.
     */
    public static final ProtoAdapter<Client> ADAPTER = new ProtoAdapter_Client();

    private static final long serialVersionUID = 0L;
    public static final String DEFAULT_ID = "";
    public static final String DEFAULT_USERID = "";
    public static final Integer DEFAULT_SESSIONCOUNT = 0;
    public static final Long DEFAULT_MINUTESSINCELASTSESSION = 0L;

    /**
     * Each tag is the field number on the wire and must match the number used for the same field
     * in encodedSize, encode and decode; a mismatch sends values to the wrong field or into
     * unknown fields.
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String id;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String userId;

    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#INT32"
    )
    public final Integer sessionCount;

    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public final Long minutesSinceLastSession;

    @WireField(
            tag = 5,
            adapter = "se.norsazo.data.model.Device#ADAPTER"
    )
    public final Device device;

    /**
     * REPEATED writes each element as its own tag 6 record, so decode adds one element per record.
     */
    @WireField(
            tag = 6,
            adapter = "se.norsazo.data.model.EventValue#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<EventValue> experiments;

    public Client(String id, String userId, Integer sessionCount, Long minutesSinceLastSession, Device device, List<EventValue> experiments) {
        this(id, userId, sessionCount, minutesSinceLastSession, device, experiments, ByteString.EMPTY);
    }

    public Client(String id, String userId, Integer sessionCount, Long minutesSinceLastSession, Device device, List<EventValue> experiments, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.id = id;
        this.userId = userId;
        this.sessionCount = sessionCount;
        this.minutesSinceLastSession = minutesSinceLastSession;
        this.device = device;
        // Holds what Internal.immutableCopyOf returns, so experiments isn't edited through this
        // field; changes go through newBuilder and build.
        this.experiments = Internal.immutableCopyOf("experiments", experiments);
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.id = id;
        builder.userId = userId;
        builder.sessionCount = sessionCount;
        builder.minutesSinceLastSession = minutesSinceLastSession;
        builder.device = device;
        builder.experiments = Internal.copyOf("experiments", experiments);
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Client)) return false;
        Client o = (Client) other;
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(id, o.id)
                && Internal.equals(userId, o.userId)
                && Internal.equals(sessionCount, o.sessionCount)
                && Internal.equals(minutesSinceLastSession, o.minutesSinceLastSession)
                && Internal.equals(device, o.device)
                && experiments.equals(o.experiments);
    }

    @Override
    public int hashCode() {
        // The result is cached in the inherited hashCode field, with 0 meaning not yet computed,
        // so a hash that works out to 0 is recomputed on each call. Each step is result*37 plus
        // the next field's hash, null adding 0, and overflow wraps: with unknown-field hash u,
        // every field null and an experiments hash e, the result is u*37^6 + e.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (id != null ? id.hashCode() : 0);
            result = result * 37 + (userId != null ? userId.hashCode() : 0);
            result = result * 37 + (sessionCount != null ? sessionCount.hashCode() : 0);
            result = result * 37 + (minutesSinceLastSession != null ? minutesSinceLastSession.hashCode() : 0);
            result = result * 37 + (device != null ? device.hashCode() : 0);
            result = result * 37 + experiments.hashCode();
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Each present field is appended with a leading comma and space, and replace turns the
        // first two characters into the opening: id a and sessionCount 3 give ", id=a,
        // sessionCount=3", then Client{id=a, sessionCount=3}. With nothing set, replace inserts
        // into an empty builder and gives Client{}.
        if (id != null) builder.append(", id=").append(id);
        if (userId != null) builder.append(", userId=").append(userId);
        if (sessionCount != null) builder.append(", sessionCount=").append(sessionCount);
        if (minutesSinceLastSession != null) builder.append(", minutesSinceLastSession=").append(minutesSinceLastSession);
        if (device != null) builder.append(", device=").append(device);
        if (!experiments.isEmpty()) builder.append(", experiments=").append(experiments);
        return builder.replace(0, 2, "Client{").append('}').toString();
    }

    private static final class ProtoAdapter_Client extends ProtoAdapter<Client> {
        public ProtoAdapter_Client() {
            super(FieldEncoding.LENGTH_DELIMITED, Client.class);
        }

        @Override
        public int encodedSize(Client value) {
            // The sum must match what encode writes, field by field, since a Client nested in
            // another message is written as this length followed by its bytes; a field added to
            // encode but not here leaves that length wrong.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.userId)
                    + ProtoAdapter.INT32.encodedSizeWithTag(3, value.sessionCount)
                    + ProtoAdapter.INT64.encodedSizeWithTag(4, value.minutesSinceLastSession)
                    + Device.ADAPTER.encodedSizeWithTag(5, value.device)
                    + EventValue.ADAPTER.asRepeated().encodedSizeWithTag(6, value.experiments)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, Client value) throws IOException {
            // Fields go out in tag order, then the unknown-field bytes are appended as they are,
            // so tags this class doesn't know survive a decode and re-encode.
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.userId);
            ProtoAdapter.INT32.encodeWithTag(writer, 3, value.sessionCount);
            ProtoAdapter.INT64.encodeWithTag(writer, 4, value.minutesSinceLastSession);
            Device.ADAPTER.encodeWithTag(writer, 5, value.device);
            EventValue.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.experiments);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public Client decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            // The token from beginMessage goes back to endMessage, and nextTag returns -1 at the
            // end of this message's bytes, so a nested Client stops at its own end.
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        // A tag seen twice keeps its last value, since the setter overwrites: id a
                        // then id b decodes as id b.
                        builder.id(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.userId(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 3: {
                        builder.sessionCount(ProtoAdapter.INT32.decode(reader));
                        break;
                    }
                    case 4: {
                        builder.minutesSinceLastSession(ProtoAdapter.INT64.decode(reader));
                        break;
                    }
                    case 5: {
                        builder.device(Device.ADAPTER.decode(reader));
                        break;
                    }
                    case 6: {
                        // Each tag 6 record appends one EventValue, so three records decode as a
                        // three-element list in wire order.
                        builder.experiments.add(EventValue.ADAPTER.decode(reader));
                        break;
                    }
                    default: {
                        // A tag with no case is read by the raw adapter for its wire encoding and
                        // kept on the Builder, and build passes it on as unknown fields.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            reader.endMessage(token);
            return builder.build();
        }

        @Override
        public Client redact(Client value) {
            // Redacts the nested Device and each experiment through their own adapters and drops
            // unknown fields; the two ids and the two counters come back unchanged.
            Builder builder = value.newBuilder();
            if (builder.device != null) builder.device = Device.ADAPTER.redact(builder.device);
            Internal.redactElements(builder.experiments, EventValue.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<Client, Builder> {
        public String id;

        public String userId;

        public Integer sessionCount;

        public Long minutesSinceLastSession;

        public Device device;

        public List<EventValue> experiments;

        public Builder() {
            experiments = Internal.newMutableList();
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder sessionCount(Integer sessionCount) {
            this.sessionCount = sessionCount;
            return this;
        }

        public Builder minutesSinceLastSession(Long minutesSinceLastSession) {
            this.minutesSinceLastSession = minutesSinceLastSession;
            return this;
        }

        public Builder device(Device device) {
            this.device = device;
            return this;
        }

        public Builder experiments(List<EventValue> experiments) {
            // Runs Internal.checkElementsNotNull on the list, then keeps that same list; build
            // makes the message's own list from it.
            Internal.checkElementsNotNull(experiments);
            this.experiments = experiments;
            return this;
        }

        @Override
        public Client build() {
            return new Client(id, userId, sessionCount, minutesSinceLastSession, device, experiments, super.buildUnknownFields());
        }
    }
}
