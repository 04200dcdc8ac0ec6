/*
 * Stores a moment as whole seconds plus nanoseconds in an immutable protobuf message, with both
 * parts optional and boxed so that null differs from 0. The nested adapter reads and writes the
 * fields as tag 1 (int64) and tag 2 (int32), followed by any unknown fields. Builder creates
 * instances, and newBuilder copies one, unknown fields included, so it can be changed. Neither the
 * constructors nor build check ranges, so negative values and nanos above one second are kept as
 * given.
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
 * Seconds and nanoseconds since the epoch. Unset fields are null and left out of the encoding.
 */
public final class Timestamp extends Message<Timestamp, Timestamp.Builder> {
    /**
     * The constructors pass this to Message, so it is set up at class initialization, before any
     * Timestamp.
     */
    public static final ProtoAdapter<Timestamp> ADAPTER = new ProtoAdapter_Timestamp();

    private static final long serialVersionUID = 0L;
    public static final Long DEFAULT_SECONDS = 0L;
    public static final Integer DEFAULT_NANOS = 0;

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public final Long seconds;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#INT32"
    )
    public final Integer nanos;

    public Timestamp(Long seconds, Integer nanos) {
        this(seconds, nanos, ByteString.EMPTY);
    }

    /**
     * Values are stored exactly as given, and null parts stay null.
     */
    public Timestamp(Long seconds, Integer nanos, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.seconds = seconds;
        this.nanos = nanos;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.seconds = seconds;
        builder.nanos = nanos;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Timestamp)) return false;
        Timestamp o = (Timestamp) other;
        // Equality needs the unknown fields, seconds and nanos all to match; a null part equals
        // only another null part.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(seconds, o.seconds)
                && Internal.equals(nanos, o.nanos);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // The hash is built as ((unknown * 37) + seconds) * 37 + nanos, with 0 for a null
            // part. It is cached in Message's hashCode field, where 0 means not yet computed.
            result = unknownFields().hashCode();
            result = result * 37 + (seconds != null ? seconds.hashCode() : 0);
            result = result * 37 + (nanos != null ? nanos.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (seconds != null) builder.append(", seconds=").append(seconds);
        if (nanos != null) builder.append(", nanos=").append(nanos);
        // Null parts are skipped. For example, seconds 5 with nanos null gives ", seconds=5", and
        // replacing its first two characters yields "Timestamp{seconds=5}".
        return builder.replace(0, 2, "Timestamp{").append('}').toString();
    }

    private static final class ProtoAdapter_Timestamp extends ProtoAdapter<Timestamp> {
        public ProtoAdapter_Timestamp() {
            super(FieldEncoding.LENGTH_DELIMITED, Timestamp.class);
        }

        @Override
        public int encodedSize(Timestamp value) {
            // Only null is left out, and 0 is still written. For example, seconds 1 is a tag byte
            // plus a one-byte varint, 2 bytes. nanos 300 is a tag byte plus a two-byte varint, 3
            // bytes. The total is 5. A negative value takes a ten-byte varint. The sum must match
            // encode, because nesting uses it as the length prefix.
            return ProtoAdapter.INT64.encodedSizeWithTag(1, value.seconds)
                    + ProtoAdapter.INT32.encodedSizeWithTag(2, value.nanos)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, Timestamp value) throws IOException {
            // Writes seconds, then nanos, then the unknown fields. A decoded message whose unknown
            // tags came first is therefore written in a different order.
            ProtoAdapter.INT64.encodeWithTag(writer, 1, value.seconds);
            ProtoAdapter.INT32.encodeWithTag(writer, 2, value.nanos);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public Timestamp decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // Reads fields in any order until nextTag returns -1. A repeated tag overwrites the
            // earlier value.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.seconds(ProtoAdapter.INT64.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.nanos(ProtoAdapter.INT32.decode(reader));
                        break;
                    }
                    default: {
                        // Unknown tags are decoded by their wire type and kept on the builder, so
                        // they are written again.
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
        public Timestamp redact(Timestamp value) {
            // Both time fields are kept; only the unknown fields are dropped.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<Timestamp, Builder> {
        public Long seconds;

        public Integer nanos;

        public Builder() {
        }

        public Builder seconds(Long seconds) {
            this.seconds = seconds;
            return this;
        }

        public Builder nanos(Integer nanos) {
            this.nanos = nanos;
            return this;
        }

        @Override
        public Timestamp build() {
            // Takes the fields as they are, with null allowed.
            return new Timestamp(seconds, nanos, super.buildUnknownFields());
        }
    }
}
