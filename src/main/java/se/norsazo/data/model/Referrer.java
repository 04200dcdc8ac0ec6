/*
 * Holds one optional referrer URL as an immutable protobuf message and converts it to and from
 * bytes. ADAPTER does the encoding, decoding and redaction. Instances come from Builder, and
 * newBuilder copies a message back into a Builder so it can be changed and rebuilt. Tags the
 * decoder does not know are kept as unknown fields, count in equals and hashCode, and are written
 * again after url.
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
 * Where the user came from to the tracked view. Unset fields are null and left out of the encoding.
 */
public final class Referrer extends Message<Referrer, Referrer.Builder> {
    /**
     * Both constructors pass this to Message, so it is created when the class is initialized,
     * before any instance exists.
     */
    public static final ProtoAdapter<Referrer> ADAPTER = new ProtoAdapter_Referrer();

    private static final long serialVersionUID = 0L;
    public static final String DEFAULT_URL = "";

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String url;

    public Referrer(String url) {
        this(url, ByteString.EMPTY);
    }

    public Referrer(String url, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.url = url;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.url = url;
        // Copying the unknown fields makes build() return a message equal to this one, because
        // equals also compares them.
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Referrer)) return false;
        Referrer o = (Referrer) other;
        // Two referrers with the same url but different unknown fields are not equal.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(url, o.url);
    }

    @Override
    public int hashCode() {
        // The result is cached in Message's hashCode field, where 0 means not yet computed. A
        // message whose hash works out to exactly 0 is recomputed on every call.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (url != null ? url.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (url != null) builder.append(", url=").append(url);
        // Each present field appends a leading ", ", and replacing the first two characters swaps
        // it for the prefix. For example, url "a" gives ", url=a" and then "Referrer{url=a}". With
        // url null, the empty buffer becomes "Referrer{}".
        return builder.replace(0, 2, "Referrer{").append('}').toString();
    }

    private static final class ProtoAdapter_Referrer extends ProtoAdapter<Referrer> {
        public ProtoAdapter_Referrer() {
            super(FieldEncoding.LENGTH_DELIMITED, Referrer.class);
        }

        @Override
        public int encodedSize(Referrer value) {
            // This must equal the number of bytes encode writes, because a parent message uses it
            // as the length prefix. For example, url "abc" is one tag byte, one length byte and
            // three bytes, 5 in all; a null url adds 0.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.url)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, Referrer value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.url);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public Referrer decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // nextTag returns -1 at the end of this message. If tag 1 appears twice, the later
            // value wins.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.url(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    default: {
                        // Any other tag is read raw with its wire type and kept, so encoding the
                        // result writes it back.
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
        public Referrer redact(Referrer value) {
            // url is kept; only the unknown fields are dropped.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<Referrer, Builder> {
        public String url;

        public Builder() {
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        @Override
        public Referrer build() {
            return new Referrer(url, super.buildUnknownFields());
        }
    }
}
