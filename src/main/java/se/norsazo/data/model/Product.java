/*
 * Holds ten optional string fields, tagged 1 to 10, as an immutable protobuf message converted by
 * Wire. Values come from the ten-argument constructors or from Builder, and newBuilder copies
 * every field and the kept unknown bytes back so one field can be changed and the rest rebuilt.
 * ADAPTER writes the set fields in tag order and then the unknown bytes. When decoding, it feeds
 * each tag into a Builder, where unknown tags are also kept. equals, hashCode and toString all
 * walk the same ten fields in tag order.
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
 * The product that sends an event and the view it shows. Unset fields are null and left out of the encoding.
 */
public final class Product extends Message<Product, Product.Builder> {
    /**
     * Set before any instance can be built, because every constructor passes it to Message.
     */
    public static final ProtoAdapter<Product> ADAPTER = new ProtoAdapter_Product();

    private static final long serialVersionUID = 0L;
    /**
     * None of these constants is read by build or decode, so a field missing from the builder or
     * from the wire is null in the result.
     */
    public static final String DEFAULT_FAMILY = "";
    public static final String DEFAULT_NAME = "";
    public static final String DEFAULT_VERSION = "";
    public static final String DEFAULT_PLATFORM = "";
    public static final String DEFAULT_SDKNAME = "";
    public static final String DEFAULT_SDKVERSION = "";
    public static final String DEFAULT_VIEWID = "";
    public static final String DEFAULT_VIEWTYPE = "";
    public static final String DEFAULT_PREVIOUSVIEWID = "";
    public static final String DEFAULT_PREVIOUSVIEWTYPE = "";

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String family;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String name;

    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String version;

    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String platform;

    @WireField(
            tag = 5,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String sdkName;

    @WireField(
            tag = 6,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String sdkVersion;

    @WireField(
            tag = 7,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String viewId;

    @WireField(
            tag = 8,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String viewType;

    @WireField(
            tag = 9,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String previousViewId;

    /**
     * All ten tags are at most 15, so every field key fits in one byte; tag 10 length-delimited is
     * (10 << 3) | 2 = 82, below 128.
     */
    @WireField(
            tag = 10,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String previousViewType;

    /**
     * The arguments are positional and all String, so the compiler cannot catch two swapped
     * values; Builder names each one instead.
     */
    public Product(String family, String name, String version, String platform, String sdkName, String sdkVersion, String viewId, String viewType, String previousViewId, String previousViewType) {
        this(family, name, version, platform, sdkName, sdkVersion, viewId, viewType, previousViewId, previousViewType, ByteString.EMPTY);
    }

    public Product(String family, String name, String version, String platform, String sdkName, String sdkVersion, String viewId, String viewType, String previousViewId, String previousViewType, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.family = family;
        this.name = name;
        this.version = version;
        this.platform = platform;
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        this.viewId = viewId;
        this.viewType = viewType;
        this.previousViewId = previousViewId;
        this.previousViewType = previousViewType;
    }

    /**
     * Copies all ten fields and the unknown bytes, so build on the untouched copy gives a value
     * equal to this one.
     */
    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.family = family;
        builder.name = name;
        builder.version = version;
        builder.platform = platform;
        builder.sdkName = sdkName;
        builder.sdkVersion = sdkVersion;
        builder.viewId = viewId;
        builder.viewType = viewType;
        builder.previousViewId = previousViewId;
        builder.previousViewType = previousViewType;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Product)) return false;
        Product o = (Product) other;
        // Unknown bytes are compared before the ten fields, and each field comparison treats two
        // nulls as equal and null against a value as unequal.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(family, o.family)
                && Internal.equals(name, o.name)
                && Internal.equals(version, o.version)
                && Internal.equals(platform, o.platform)
                && Internal.equals(sdkName, o.sdkName)
                && Internal.equals(sdkVersion, o.sdkVersion)
                && Internal.equals(viewId, o.viewId)
                && Internal.equals(viewType, o.viewType)
                && Internal.equals(previousViewId, o.previousViewId)
                && Internal.equals(previousViewType, o.previousViewType);
    }

    @Override
    public int hashCode() {
        // Cached in the inherited field; since 0 stands for "not computed", a value hashing to
        // exactly 0 is recomputed on each call.
        int result = hashCode;
        if (result == 0) {
            // Each of the ten steps multiplies by 37 and adds the field's hash, or 0 for null, so
            // the field order is part of the result and int overflow simply wraps.
            result = unknownFields().hashCode();
            result = result * 37 + (family != null ? family.hashCode() : 0);
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (version != null ? version.hashCode() : 0);
            result = result * 37 + (platform != null ? platform.hashCode() : 0);
            result = result * 37 + (sdkName != null ? sdkName.hashCode() : 0);
            result = result * 37 + (sdkVersion != null ? sdkVersion.hashCode() : 0);
            result = result * 37 + (viewId != null ? viewId.hashCode() : 0);
            result = result * 37 + (viewType != null ? viewType.hashCode() : 0);
            result = result * 37 + (previousViewId != null ? previousViewId.hashCode() : 0);
            result = result * 37 + (previousViewType != null ? previousViewType.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (family != null) builder.append(", family=").append(family);
        if (name != null) builder.append(", name=").append(name);
        if (version != null) builder.append(", version=").append(version);
        if (platform != null) builder.append(", platform=").append(platform);
        if (sdkName != null) builder.append(", sdkName=").append(sdkName);
        if (sdkVersion != null) builder.append(", sdkVersion=").append(sdkVersion);
        if (viewId != null) builder.append(", viewId=").append(viewId);
        if (viewType != null) builder.append(", viewType=").append(viewType);
        if (previousViewId != null) builder.append(", previousViewId=").append(previousViewId);
        if (previousViewType != null) builder.append(", previousViewType=").append(previousViewType);
        // Only non-null fields appear, each after ", "; the replace swaps the first ", " for the
        // prefix. Name "a" and viewId "v" give "Product{name=a, viewId=v}", and no fields at all
        // give "Product{}".
        return builder.replace(0, 2, "Product{").append('}').toString();
    }

    private static final class ProtoAdapter_Product extends ProtoAdapter<Product> {
        public ProtoAdapter_Product() {
            // LENGTH_DELIMITED describes this message when it sits inside another message as a
            // field.
            super(FieldEncoding.LENGTH_DELIMITED, Product.class);
        }

        @Override
        public int encodedSize(Product value) {
            // Each set field costs one key byte, a varint length and its UTF-8 bytes: a family of
            // "ab" adds 4 bytes, a 200-byte viewId adds 203 because its length needs two varint
            // bytes, and a null field adds 0.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.family)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.name)
                    + ProtoAdapter.STRING.encodedSizeWithTag(3, value.version)
                    + ProtoAdapter.STRING.encodedSizeWithTag(4, value.platform)
                    + ProtoAdapter.STRING.encodedSizeWithTag(5, value.sdkName)
                    + ProtoAdapter.STRING.encodedSizeWithTag(6, value.sdkVersion)
                    + ProtoAdapter.STRING.encodedSizeWithTag(7, value.viewId)
                    + ProtoAdapter.STRING.encodedSizeWithTag(8, value.viewType)
                    + ProtoAdapter.STRING.encodedSizeWithTag(9, value.previousViewId)
                    + ProtoAdapter.STRING.encodedSizeWithTag(10, value.previousViewType)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, Product value) throws IOException {
            // Fields go out in tag order from 1 to 10, skipping nulls, and the retained unknown
            // bytes follow at the end regardless of their own tags.
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.family);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name);
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.version);
            ProtoAdapter.STRING.encodeWithTag(writer, 4, value.platform);
            ProtoAdapter.STRING.encodeWithTag(writer, 5, value.sdkName);
            ProtoAdapter.STRING.encodeWithTag(writer, 6, value.sdkVersion);
            ProtoAdapter.STRING.encodeWithTag(writer, 7, value.viewId);
            ProtoAdapter.STRING.encodeWithTag(writer, 8, value.viewType);
            ProtoAdapter.STRING.encodeWithTag(writer, 9, value.previousViewId);
            ProtoAdapter.STRING.encodeWithTag(writer, 10, value.previousViewType);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public Product decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // The loop runs until nextTag returns -1 at the end of the message. A repeated tag
            // calls the same setter again, so the last occurrence wins.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.family(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.name(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 3: {
                        builder.version(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 4: {
                        builder.platform(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 5: {
                        builder.sdkName(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 6: {
                        builder.sdkVersion(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 7: {
                        builder.viewId(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 8: {
                        builder.viewType(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 9: {
                        builder.previousViewId(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 10: {
                        builder.previousViewType(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    default: {
                        // The peeked wire type picks the raw adapter that consumes the unknown
                        // field, so the reader stays aligned and the value is stored for
                        // re-encoding.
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
        public Product redact(Product value) {
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    /**
     * Mutable; fields may be assigned directly or through the chaining setters, and none is
     * required.
     */
    public static final class Builder extends Message.Builder<Product, Builder> {
        public String family;

        public String name;

        public String version;

        public String platform;

        public String sdkName;

        public String sdkVersion;

        public String viewId;

        public String viewType;

        public String previousViewId;

        public String previousViewType;

        public Builder() {
        }

        public Builder family(String family) {
            this.family = family;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder platform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder sdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public Builder sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder viewId(String viewId) {
            this.viewId = viewId;
            return this;
        }

        public Builder viewType(String viewType) {
            this.viewType = viewType;
            return this;
        }

        public Builder previousViewId(String previousViewId) {
            this.previousViewId = previousViewId;
            return this;
        }

        public Builder previousViewType(String previousViewType) {
            this.previousViewType = previousViewType;
            return this;
        }

        /**
         * Passes the fields in constructor order, with the unknown fields collected through
         * addUnknownField or addUnknownFields.
         */
        @Override
        public Product build() {
            return new Product(family, name, version, platform, sdkName, sdkVersion, viewId, viewType, previousViewId, previousViewType, super.buildUnknownFields());
        }
    }
}
