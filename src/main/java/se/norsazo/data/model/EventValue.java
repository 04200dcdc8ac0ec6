/*
 * Holds an immutable protobuf message with three optional fields and converts it to and from the
 * wire format through the Wire library. Values are made with the constructors or by filling a
 * Builder, whose build call attaches any unknown fields it collected. newBuilder goes the other
 * way, so a copy can be changed and rebuilt. ADAPTER does all the encoding and decoding: it reads
 * tags into a fresh Builder and writes the known fields in tag order, followed by any unknown
 * field bytes kept from decoding.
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

import okio.ByteString;

/**
 * One custom value of an event: a key with a string or a numeric value. Unset fields are null and left out of the encoding.
 */
public final class EventValue extends Message<EventValue, EventValue.Builder> {
    /**
     * Declared first among the statics, so it is set before the constructor hands it to Message.
     */
    public static final ProtoAdapter<EventValue> ADAPTER = new ProtoAdapter_EventValue();

    private static final long serialVersionUID = 0L;
    public static final String DEFAULT_KEY = "";
    public static final String DEFAULT_STRINGVALUE = "";
    /**
     * Neither build nor decode applies these defaults: a field that was never set, or was absent
     * on the wire, stays null.
     */
    public static final Double DEFAULT_NUMERICVALUE = 0.0d;

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String key;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String stringValue;

    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE"
    )
    public final Double numericValue;

    public EventValue(String key, String stringValue, Double numericValue) {
        this(key, stringValue, numericValue, ByteString.EMPTY);
    }

    public EventValue(String key, String stringValue, Double numericValue, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.key = key;
        this.stringValue = stringValue;
        this.numericValue = numericValue;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.key = key;
        builder.stringValue = stringValue;
        builder.numericValue = numericValue;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    /**
     * Each field is compared null-safely. numericValue goes through Double.equals, so two NaN
     * values are equal while 0.0 and -0.0 are not. Differing unknown field bytes alone make two
     * values unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof EventValue)) return false;
        EventValue o = (EventValue) other;
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(key, o.key)
                && Internal.equals(stringValue, o.stringValue)
                && Internal.equals(numericValue, o.numericValue);
    }

    @Override
    public int hashCode() {
        // The inherited hashCode field caches the result, and 0 means it is not yet computed, so a
        // value whose hash really is 0 is recomputed on every call.
        int result = hashCode;
        if (result == 0) {
            // Folds as ((unknown * 37 + key) * 37 + stringValue) * 37 + numericValue, with null
            // fields counting as 0 and int overflow wrapping.
            result = unknownFields().hashCode();
            result = result * 37 + (key != null ? key.hashCode() : 0);
            result = result * 37 + (stringValue != null ? stringValue.hashCode() : 0);
            result = result * 37 + (numericValue != null ? numericValue.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (key != null) builder.append(", key=").append(key);
        if (stringValue != null) builder.append(", stringValue=").append(stringValue);
        if (numericValue != null) builder.append(", numericValue=").append(numericValue);
        // Each present field adds a leading ", ", and replacing the first two characters swaps
        // that for the prefix: key "a" alone gives "EventValue{key=a}". With every field null the
        // builder is empty, the end index is clamped, and the result is "EventValue{}".
        return builder.replace(0, 2, "EventValue{").append('}').toString();
    }

    private static final class ProtoAdapter_EventValue extends ProtoAdapter<EventValue> {
        public ProtoAdapter_EventValue() {
            // LENGTH_DELIMITED is how this message is written when it is nested as a field of
            // another message.
            super(FieldEncoding.LENGTH_DELIMITED, EventValue.class);
        }

        @Override
        public int encodedSize(EventValue value) {
            // Null fields add 0 bytes. A key of "ab" counts 4 bytes (tag byte, length byte, two
            // characters), and a set numericValue always counts 9 (tag byte plus eight fixed
            // bytes).
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.key)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.stringValue)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.numericValue)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, EventValue value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.key);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.stringValue);
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.numericValue);
            // Unknown fields are written after the known ones, so decoding and re-encoding can
            // move them from where they first appeared.
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public EventValue decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // nextTag returns -1 once the bounds opened by beginMessage are used up. A tag seen
            // twice calls the setter again, so the last value read wins.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.key(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.stringValue(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 3: {
                        builder.numericValue(ProtoAdapter.DOUBLE.decode(reader));
                        break;
                    }
                    default: {
                        // Unrecognised tags are read by their wire encoding and kept in the
                        // builder, so re-encoding keeps them instead of dropping them.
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
        public EventValue redact(EventValue value) {
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    /**
     * Mutable holder whose public fields can be set directly or through the chaining setters;
     * nothing is checked before build.
     */
    public static final class Builder extends Message.Builder<EventValue, Builder> {
        public String key;

        public String stringValue;

        public Double numericValue;

        public Builder() {
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder stringValue(String stringValue) {
            this.stringValue = stringValue;
            return this;
        }

        public Builder numericValue(Double numericValue) {
            this.numericValue = numericValue;
            return this;
        }

        @Override
        public EventValue build() {
            return new EventValue(key, stringValue, numericValue, super.buildUnknownFields());
        }
    }
}
