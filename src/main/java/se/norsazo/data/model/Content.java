/*
 * Defines an immutable Wire protobuf message with two string fields, id at tag 1 and type at tag
 * 2. Callers fill a Builder and call build, and ProtoAdapter_Content converts to and from protobuf
 * bytes using the same tags; bytes under any other tag are kept as unknown fields and written back
 * on encode. Event nests a Content under its tag 6.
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
 * The content an event is about: its id and type. Unset fields are null and left out of the encoding.
 */
public final class Content extends Message<Content, Content.Builder> {
    public static final ProtoAdapter<Content> ADAPTER = new ProtoAdapter_Content();

    private static final long serialVersionUID = 0L;
    public static final String DEFAULT_ID = "";
    public static final String DEFAULT_TYPE = "";

    /**
     * Tag numbers here and in the adapter below must agree, or decoded strings land in the wrong
     * field.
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
    public final String type;

    public Content(String id, String type) {
        this(id, type, ByteString.EMPTY);
    }

    public Content(String id, String type, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.id = id;
        this.type = type;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.id = id;
        builder.type = type;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Content)) return false;
        Content o = (Content) other;
        // Equal only when unknown-field bytes, id and type all match, with null matching only
        // null.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(id, o.id)
                && Internal.equals(type, o.type);
    }

    @Override
    public int hashCode() {
        // Cached in the inherited hashCode field; with unknown-field hash u and id and type hashes
        // a and b, the result is (u*37 + a)*37 + b, wrapped to int, and a null field adds 0.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (id != null ? id.hashCode() : 0);
            result = result * 37 + (type != null ? type.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Type t alone gives ", type=t", which replace turns into Content{type=t}.
        if (id != null) builder.append(", id=").append(id);
        if (type != null) builder.append(", type=").append(type);
        return builder.replace(0, 2, "Content{").append('}').toString();
    }

    private static final class ProtoAdapter_Content extends ProtoAdapter<Content> {
        public ProtoAdapter_Content() {
            super(FieldEncoding.LENGTH_DELIMITED, Content.class);
        }

        @Override
        public int encodedSize(Content value) {
            // Must count exactly the bytes encode writes, because a nested Content is written as
            // this length followed by its bytes.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.type)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, Content value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.type);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public Content decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // Reads tags until nextTag returns -1; a repeated id or type keeps the last value
            // read.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.id(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.type(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    default: {
                        // Unrecognized tags are decoded with the raw adapter for their wire
                        // encoding and kept, so build carries them as unknown fields.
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
        public Content redact(Content value) {
            // With no nested messages, redaction only drops unknown fields; id and type are
            // returned unchanged.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<Content, Builder> {
        public String id;

        public String type;

        public Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        @Override
        public Content build() {
            return new Content(id, type, super.buildUnknownFields());
        }
    }
}
