/*
 * Defines an immutable Wire protobuf message that only nests three other messages: Hardware at tag
 * 1, OperatingSystem at tag 2 and Software at tag 3, each read and written through that type's own
 * ADAPTER. Client nests a Device under its tag 5, so changes here alter every Client and Event
 * encoding that carries one. Unknown tags are kept through decode and written back by encode.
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
 * The device an event is sent from. Unset fields are null and left out of the encoding.
 */
public final class Device extends Message<Device, Device.Builder> {
    public static final ProtoAdapter<Device> ADAPTER = new ProtoAdapter_Device();

    private static final long serialVersionUID = 0L;

    /**
     * The adapter string names the nested type's ADAPTER field, and the tag must match the number
     * the adapter below uses for hardware.
     */
    @WireField(
            tag = 1,
            adapter = "se.norsazo.data.model.Hardware#ADAPTER"
    )
    public final Hardware hardware;

    @WireField(
            tag = 2,
            adapter = "se.norsazo.data.model.OperatingSystem#ADAPTER"
    )
    public final OperatingSystem os;

    @WireField(
            tag = 3,
            adapter = "se.norsazo.data.model.Software#ADAPTER"
    )
    public final Software software;

    /**
     * Passes an empty unknown-field set, so a Device made in code carries only these three fields.
     */
    public Device(Hardware hardware, OperatingSystem os, Software software) {
        this(hardware, os, software, ByteString.EMPTY);
    }

    public Device(Hardware hardware, OperatingSystem os, Software software, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.hardware = hardware;
        this.os = os;
        this.software = software;
    }

    @Override
    public Builder newBuilder() {
        // Copies the three nested message references plus the unknown-field bytes; redact replaces
        // those references on the copy, not on this Device.
        Builder builder = new Builder();
        builder.hardware = hardware;
        builder.os = os;
        builder.software = software;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Device)) return false;
        Device o = (Device) other;
        // Nested messages are compared with their own equals, null matching only null, after the
        // unknown-field bytes.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(hardware, o.hardware)
                && Internal.equals(os, o.os)
                && Internal.equals(software, o.software);
    }

    @Override
    public int hashCode() {
        // Cached in the inherited hashCode field, 0 meaning not yet computed; with unknown-field
        // hash u and only software set with hash s, the result is u*37^3 + s, wrapped to int.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (hardware != null ? hardware.hashCode() : 0);
            result = result * 37 + (os != null ? os.hashCode() : 0);
            result = result * 37 + (software != null ? software.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // With hardware H and software S set this gives ", hardware=H, software=S" using their own
        // toString text, then Device{hardware=H, software=S}; with none set it gives Device{}.
        if (hardware != null) builder.append(", hardware=").append(hardware);
        if (os != null) builder.append(", os=").append(os);
        if (software != null) builder.append(", software=").append(software);
        return builder.replace(0, 2, "Device{").append('}').toString();
    }

    private static final class ProtoAdapter_Device extends ProtoAdapter<Device> {
        public ProtoAdapter_Device() {
            super(FieldEncoding.LENGTH_DELIMITED, Device.class);
        }

        @Override
        public int encodedSize(Device value) {
            // Each nested message counts its tag, its length and its bytes; the total must equal
            // what encode writes, since it becomes the length in front of a nested Device.
            return Hardware.ADAPTER.encodedSizeWithTag(1, value.hardware)
                    + OperatingSystem.ADAPTER.encodedSizeWithTag(2, value.os)
                    + Software.ADAPTER.encodedSizeWithTag(3, value.software)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, Device value) throws IOException {
            Hardware.ADAPTER.encodeWithTag(writer, 1, value.hardware);
            OperatingSystem.ADAPTER.encodeWithTag(writer, 2, value.os);
            Software.ADAPTER.encodeWithTag(writer, 3, value.software);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public Device decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // Each case hands the reader to the nested type's adapter, which reads just that
            // field's bytes; nextTag returning -1 ends this Device.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.hardware(Hardware.ADAPTER.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.os(OperatingSystem.ADAPTER.decode(reader));
                        break;
                    }
                    case 3: {
                        builder.software(Software.ADAPTER.decode(reader));
                        break;
                    }
                    default: {
                        // Other tags are decoded raw by wire encoding and kept on the Builder, so
                        // build returns them as unknown fields.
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
        public Device redact(Device value) {
            // Each non-null nested message is replaced by its own adapter's redacted copy, and
            // unknown fields are dropped. Client's redact calls this for its device, so redacting
            // an Event reaches here too.
            Builder builder = value.newBuilder();
            if (builder.hardware != null) builder.hardware = Hardware.ADAPTER.redact(builder.hardware);
            if (builder.os != null) builder.os = OperatingSystem.ADAPTER.redact(builder.os);
            if (builder.software != null) builder.software = Software.ADAPTER.redact(builder.software);
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<Device, Builder> {
        public Hardware hardware;

        public OperatingSystem os;

        public Software software;

        public Builder() {
        }

        public Builder hardware(Hardware hardware) {
            this.hardware = hardware;
            return this;
        }

        public Builder os(OperatingSystem os) {
            this.os = os;
            return this;
        }

        public Builder software(Software software) {
            this.software = software;
            return this;
        }

        @Override
        public Device build() {
            return new Device(hardware, os, software, super.buildUnknownFields());
        }
    }
}
