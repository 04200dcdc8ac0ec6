/*
 * Carries three optional string fields as an immutable protobuf message that Wire encodes and
 * decodes. Instances come from the constructors or from Builder.build, and newBuilder copies every
 * field and the kept unknown bytes back into a Builder for changes. ADAPTER decodes by feeding
 * each tag into a Builder and encodes the known fields in tag order, then the unknown bytes.
 * equals and hashCode cover both the fields and those bytes, so anything carried through from the
 * wire counts toward identity.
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
 * The device's maker, model and kind (phone, tablet, tv). Unset fields are null and left out of the encoding.
 */
public final class Hardware extends Message<Hardware, Hardware.Builder> {
    /**
     * Must be set before any instance exists, since every constructor passes it to Message; it
     * comes first in static initialisation for that reason.
     */
    public static final ProtoAdapter<Hardware> ADAPTER = new ProtoAdapter_Hardware();

    private static final long serialVersionUID = 0L;
    /**
     * These constants are not used by build or decode, which leave missing fields null.
     */
    public static final String DEFAULT_MANUFACTURER = "";
    public static final String DEFAULT_PLATFORM = "";
    public static final String DEFAULT_SUBTYPE = "";

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String manufacturer;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String platform;

    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String subType;

    public Hardware(String manufacturer, String platform, String subType) {
        this(manufacturer, platform, subType, ByteString.EMPTY);
    }

    public Hardware(String manufacturer, String platform, String subType, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.manufacturer = manufacturer;
        this.platform = platform;
        this.subType = subType;
    }

    /**
     * Copies the unknown fields too, so build on an unchanged copy returns a value equal to this
     * one.
     */
    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.manufacturer = manufacturer;
        builder.platform = platform;
        builder.subType = subType;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Hardware)) return false;
        Hardware o = (Hardware) other;
        // Unknown bytes are compared first, so a mismatch there ends the check before any string
        // is looked at; the string comparisons are null-safe.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(manufacturer, o.manufacturer)
                && Internal.equals(platform, o.platform)
                && Internal.equals(subType, o.subType);
    }

    @Override
    public int hashCode() {
        // The result is cached in the inherited field, with 0 meaning "not computed". A hash that
        // really comes out as 0 is therefore computed again on each call.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (manufacturer != null ? manufacturer.hashCode() : 0);
            result = result * 37 + (platform != null ? platform.hashCode() : 0);
            result = result * 37 + (subType != null ? subType.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (manufacturer != null) builder.append(", manufacturer=").append(manufacturer);
        if (platform != null) builder.append(", platform=").append(platform);
        if (subType != null) builder.append(", subType=").append(subType);
        // Strips the first ", " and adds the prefix: manufacturer "X" and subType "tv" give
        // "Hardware{manufacturer=X, subType=tv}", with null fields skipped.
        return builder.replace(0, 2, "Hardware{").append('}').toString();
    }

    private static final class ProtoAdapter_Hardware extends ProtoAdapter<Hardware> {
        public ProtoAdapter_Hardware() {
            super(FieldEncoding.LENGTH_DELIMITED, Hardware.class);
        }

        @Override
        public int encodedSize(Hardware value) {
            // Each set string costs one tag byte, a varint length and its UTF-8 bytes: a platform
            // of three ASCII characters adds 5 bytes, and a null adds nothing.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.manufacturer)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.platform)
                    + ProtoAdapter.STRING.encodedSizeWithTag(3, value.subType)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, Hardware value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.manufacturer);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.platform);
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.subType);
            // The retained unknown bytes are written unchanged after tag 3, whatever their tags.
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public Hardware decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // The loop ends when nextTag returns -1 at the message bounds. A repeated tag
            // overwrites the earlier value in the builder.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.manufacturer(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.platform(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 3: {
                        builder.subType(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    default: {
                        // The wire type of the unknown field decides which raw adapter reads it,
                        // so the bytes are consumed correctly and can be written back.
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
        public Hardware redact(Hardware value) {
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    /**
     * Its fields are public and can be set in any order; build copies them without checks.
     */
    public static final class Builder extends Message.Builder<Hardware, Builder> {
        public String manufacturer;

        public String platform;

        public String subType;

        public Builder() {
        }

        public Builder manufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder platform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder subType(String subType) {
            this.subType = subType;
            return this;
        }

        @Override
        public Hardware build() {
            return new Hardware(manufacturer, platform, subType, super.buildUnknownFields());
        }
    }
}
