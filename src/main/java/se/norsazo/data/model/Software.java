/*
 * Holds the sending software's type as one optional string in an immutable protobuf message. The
 * nested adapter turns it into bytes and back, and the Builder, reached through its constructor or
 * newBuilder, is the way to make or change one. Tags this code does not know survive a decode and
 * re-encode as unknown fields, written after type. They also make otherwise equal messages
 * unequal.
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
 * The kind of software that sends the events. Unset fields are null and left out of the encoding.
 */
public final class Software extends Message<Software, Software.Builder> {
    /**
     * Both constructors hand this to Message, so it has to exist before any Software is made.
     */
    public static final ProtoAdapter<Software> ADAPTER = new ProtoAdapter_Software();

    private static final long serialVersionUID = 0L;
    public static final String DEFAULT_TYPE = "";

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String type;

    public Software(String type) {
        this(type, ByteString.EMPTY);
    }

    public Software(String type, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.type = type;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.type = type;
        // Without this, a rebuilt copy would lose the unknown fields and no longer equal the
        // original.
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Software)) return false;
        Software o = (Software) other;
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(type, o.type);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // The hash combines the unknown fields first and then type, times 37. It is cached in
            // the inherited hashCode field, where 0 stands for not yet computed.
            result = unknownFields().hashCode();
            result = result * 37 + (type != null ? type.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null type is left out, so the buffer may be empty. replace(0, 2, …) then just inserts
        // the prefix, giving "Software{}". With type "tv" it turns ", type=tv" into
        // "Software{type=tv}".
        if (type != null) builder.append(", type=").append(type);
        return builder.replace(0, 2, "Software{").append('}').toString();
    }

    private static final class ProtoAdapter_Software extends ProtoAdapter<Software> {
        public ProtoAdapter_Software() {
            super(FieldEncoding.LENGTH_DELIMITED, Software.class);
        }

        @Override
        public int encodedSize(Software value) {
            // This has to match what encode writes, because it becomes the length prefix when this
            // message is nested. For example, type "tv" takes 1 tag byte, 1 length byte and 2
            // bytes, 4 in all.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.type)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, Software value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.type);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public Software decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // The loop runs until nextTag returns -1 at the message end. A repeated tag 1
            // overwrites the earlier value.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.type(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    default: {
                        // Unknown tags are decoded raw by their wire type and added to the
                        // builder, so no bytes are lost.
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
        public Software redact(Software value) {
            // type is kept, and only the unknown fields are cleared.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<Software, Builder> {
        public String type;

        public Builder() {
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        @Override
        public Software build() {
            return new Software(type, super.buildUnknownFields());
        }
    }
}
