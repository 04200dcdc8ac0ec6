/*
 * Wraps two optional string fields in an immutable protobuf message that Wire reads and writes.
 * ADAPTER decodes tags into a Builder and builds the result, and it encodes name, then version,
 * then any unknown bytes kept from decoding. newBuilder and Builder.build move the values and
 * those bytes back and forth, so a value can be copied, changed and rebuilt.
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
 * The device's operating system. Unset fields are null and left out of the encoding.
 */
public final class OperatingSystem extends Message<OperatingSystem, OperatingSystem.Builder> {
    /**
     * Every constructor gives this to Message, so it is initialised ahead of any instance.
     */
    public static final ProtoAdapter<OperatingSystem> ADAPTER = new ProtoAdapter_OperatingSystem();

    private static final long serialVersionUID = 0L;
    /**
     * Not applied by build or decode; an absent name or version stays null.
     */
    public static final String DEFAULT_NAME = "";
    public static final String DEFAULT_VERSION = "";

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String name;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String version;

    /**
     * Uses ByteString.EMPTY, so the new value carries no unknown fields.
     */
    public OperatingSystem(String name, String version) {
        this(name, version, ByteString.EMPTY);
    }

    public OperatingSystem(String name, String version, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.name = name;
        this.version = version;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.name = name;
        builder.version = version;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof OperatingSystem)) return false;
        OperatingSystem o = (OperatingSystem) other;
        // Two values with the same name and version still differ if their kept unknown bytes
        // differ. Null fields compare equal only to null.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(name, o.name)
                && Internal.equals(version, o.version);
    }

    @Override
    public int hashCode() {
        // 0 in the cached field means "not computed", so a value whose hash truly works out to 0
        // pays for the computation on every call.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (version != null ? version.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (name != null) builder.append(", name=").append(name);
        if (version != null) builder.append(", version=").append(version);
        // Name "x" and version "1" give "OperatingSystem{name=x, version=1}"; with both null,
        // replace clamps its end index to the empty builder and yields "OperatingSystem{}".
        return builder.replace(0, 2, "OperatingSystem{").append('}').toString();
    }

    private static final class ProtoAdapter_OperatingSystem extends ProtoAdapter<OperatingSystem> {
        public ProtoAdapter_OperatingSystem() {
            super(FieldEncoding.LENGTH_DELIMITED, OperatingSystem.class);
        }

        @Override
        public int encodedSize(OperatingSystem value) {
            // With both fields null the size is just the unknown byte count; a seven-character
            // ASCII name alone adds 9 bytes (tag, length, seven characters).
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.version)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, OperatingSystem value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.version);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public OperatingSystem decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // Stops at -1 from nextTag. When a tag appears more than once, the later value
            // replaces the earlier one.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.name(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.version(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    default: {
                        // Keeps fields from unknown tags so they are written back after the known
                        // ones on the next encode.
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
        public OperatingSystem redact(OperatingSystem value) {
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    /**
     * Public fields plus chaining setters; build reads whatever they hold, nulls included.
     */
    public static final class Builder extends Message.Builder<OperatingSystem, Builder> {
        public String name;

        public String version;

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        @Override
        public OperatingSystem build() {
            return new OperatingSystem(name, version, super.buildUnknownFields());
        }
    }
}
