/*
 * Defines a top-level Wire protobuf message: name and type strings plus nested Client, Product,
 * Timestamp, Content, Referrer and a repeated EventValue list. Its adapter writes each nested
 * message through that type's ADAPTER, so an Event's bytes include a Client with its Device
 * inside. Code builds one with Builder and build, edits one through newBuilder, and turns it into
 * bytes or back through ADAPTER; redact walks the same nesting. Tag numbers in the WireField
 * annotations and in the adapter must agree, and unknown tags survive a decode and re-encode.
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
 * Protocol Buffers message for a tracked event (view, click, heartbeat, ...). Unset fields are null and left out of the encoding.
 */
public final class Event extends Message<Event, Event.Builder> {
    /**
     * Both constructors give this adapter to Message, so every Event encodes and decodes through
     * ProtoAdapter_Event.
     */
    public static final ProtoAdapter<Event> ADAPTER = new ProtoAdapter_Event();

    private static final long serialVersionUID = 0L;
    public static final String DEFAULT_NAME = "";
    public static final String DEFAULT_TYPE = "";

    /**
     * Tags 1 to 8 are the wire field numbers; changing one here without the same change in
     * encodedSize, encode and decode makes decoded values go to another field or into unknown
     * fields.
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String name;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String type;

    @WireField(
            tag = 3,
            adapter = "se.norsazo.data.model.Client#ADAPTER"
    )
    public final Client client;

    @WireField(
            tag = 4,
            adapter = "se.norsazo.data.model.Product#ADAPTER"
    )
    public final Product product;

    @WireField(
            tag = 5,
            adapter = "se.norsazo.data.model.Timestamp#ADAPTER"
    )
    public final Timestamp time;

    @WireField(
            tag = 6,
            adapter = "se.norsazo.data.model.Content#ADAPTER"
    )
    public final Content content;

    /**
     * REPEATED means each element is its own tag 7 record, so an empty list writes nothing for
     * this field and decode rebuilds the list one record at a time.
     */
    @WireField(
            tag = 7,
            adapter = "se.norsazo.data.model.EventValue#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<EventValue> eventValues;

    @WireField(
            tag = 8,
            adapter = "se.norsazo.data.model.Referrer#ADAPTER"
    )
    public final Referrer referrer;

    public Event(String name, String type, Client client, Product product, Timestamp time, Content content, List<EventValue> eventValues, Referrer referrer) {
        this(name, type, client, product, time, content, eventValues, referrer, ByteString.EMPTY);
    }

    public Event(String name, String type, Client client, Product product, Timestamp time, Content content, List<EventValue> eventValues, Referrer referrer, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.name = name;
        this.type = type;
        this.client = client;
        this.product = product;
        this.time = time;
        this.content = content;
        // eventValues holds what Internal.immutableCopyOf returns, so it isn't edited in place; to
        // change the list, go through newBuilder and build.
        this.eventValues = Internal.immutableCopyOf("eventValues", eventValues);
        this.referrer = referrer;
    }

    @Override
    public Builder newBuilder() {
        // Copies all eight fields and the unknown-field bytes into a fresh Builder, with
        // eventValues back in a list from Internal.copyOf, so changes to the Builder leave this
        // Event as it is.
        Builder builder = new Builder();
        builder.name = name;
        builder.type = type;
        builder.client = client;
        builder.product = product;
        builder.time = time;
        builder.content = content;
        builder.eventValues = Internal.copyOf("eventValues", eventValues);
        builder.referrer = referrer;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Event)) return false;
        Event o = (Event) other;
        // Compares unknown-field bytes first, then each field; nested messages use their own
        // equals, and eventValues must hold equal elements in the same order.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(name, o.name)
                && Internal.equals(type, o.type)
                && Internal.equals(client, o.client)
                && Internal.equals(product, o.product)
                && Internal.equals(time, o.time)
                && Internal.equals(content, o.content)
                && eventValues.equals(o.eventValues)
                && Internal.equals(referrer, o.referrer);
    }

    @Override
    public int hashCode() {
        // Cached in the inherited hashCode field, 0 meaning not yet computed; each field
        // multiplies the running value by 37 and adds its hash, null adding 0. With unknown-field
        // hash u, only name set with hash n and an eventValues hash e, the result is (u*37 +
        // n)*37^7 + e*37, wrapped to int.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (type != null ? type.hashCode() : 0);
            result = result * 37 + (client != null ? client.hashCode() : 0);
            result = result * 37 + (product != null ? product.hashCode() : 0);
            result = result * 37 + (time != null ? time.hashCode() : 0);
            result = result * 37 + (content != null ? content.hashCode() : 0);
            result = result * 37 + eventValues.hashCode();
            result = result * 37 + (referrer != null ? referrer.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Name v and type c give ", name=v, type=c", which replace turns into Event{name=v,
        // type=c}; eventValues appears only when the list is non-empty.
        if (name != null) builder.append(", name=").append(name);
        if (type != null) builder.append(", type=").append(type);
        if (client != null) builder.append(", client=").append(client);
        if (product != null) builder.append(", product=").append(product);
        if (time != null) builder.append(", time=").append(time);
        if (content != null) builder.append(", content=").append(content);
        if (!eventValues.isEmpty()) builder.append(", eventValues=").append(eventValues);
        if (referrer != null) builder.append(", referrer=").append(referrer);
        return builder.replace(0, 2, "Event{").append('}').toString();
    }

    private static final class ProtoAdapter_Event extends ProtoAdapter<Event> {
        public ProtoAdapter_Event() {
            super(FieldEncoding.LENGTH_DELIMITED, Event.class);
        }

        @Override
        public int encodedSize(Event value) {
            // Adds each field's tagged size, the size of the whole eventValues list through the
            // repeated adapter, and the unknown-field bytes; it must match encode exactly, since
            // that total is the length written before a nested Event.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.type)
                    + Client.ADAPTER.encodedSizeWithTag(3, value.client)
                    + Product.ADAPTER.encodedSizeWithTag(4, value.product)
                    + Timestamp.ADAPTER.encodedSizeWithTag(5, value.time)
                    + Content.ADAPTER.encodedSizeWithTag(6, value.content)
                    + EventValue.ADAPTER.asRepeated().encodedSizeWithTag(7, value.eventValues)
                    + Referrer.ADAPTER.encodedSizeWithTag(8, value.referrer)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, Event value) throws IOException {
            // Writes tags 1 to 8 in order, each nested message through its own adapter, then the
            // unknown-field bytes as they are.
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.type);
            Client.ADAPTER.encodeWithTag(writer, 3, value.client);
            Product.ADAPTER.encodeWithTag(writer, 4, value.product);
            Timestamp.ADAPTER.encodeWithTag(writer, 5, value.time);
            Content.ADAPTER.encodeWithTag(writer, 6, value.content);
            EventValue.ADAPTER.asRepeated().encodeWithTag(writer, 7, value.eventValues);
            Referrer.ADAPTER.encodeWithTag(writer, 8, value.referrer);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public Event decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            // beginMessage returns a token that endMessage must get back; between them nextTag
            // yields tags until -1 marks the end of this Event's bytes.
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        // A string tag seen twice keeps the last value, as the setter overwrites:
                        // name x then name y decodes as name y.
                        builder.name(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.type(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 3: {
                        // The nested adapter reads only this field's bytes and returns a Client,
                        // which in turn decodes its own Device.
                        builder.client(Client.ADAPTER.decode(reader));
                        break;
                    }
                    case 4: {
                        builder.product(Product.ADAPTER.decode(reader));
                        break;
                    }
                    case 5: {
                        builder.time(Timestamp.ADAPTER.decode(reader));
                        break;
                    }
                    case 6: {
                        builder.content(Content.ADAPTER.decode(reader));
                        break;
                    }
                    case 7: {
                        // Adds one EventValue per tag 7 record, so two records with a tag 2 record
                        // between them still give a two-element list in the order read.
                        builder.eventValues.add(EventValue.ADAPTER.decode(reader));
                        break;
                    }
                    case 8: {
                        builder.referrer(Referrer.ADAPTER.decode(reader));
                        break;
                    }
                    default: {
                        // Unrecognized tags are decoded raw for their wire encoding and stored
                        // with their tag, so build returns them as unknown fields and encode
                        // writes them back.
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
        public Event redact(Event value) {
            // Works on a copy from newBuilder: each non-null nested message is replaced by its
            // adapter's redact result, each element of the copy's eventValues list is redacted,
            // and unknown fields are dropped. The name and type strings stay unchanged, and the
            // call for client goes on into that Client's Device.
            Builder builder = value.newBuilder();
            if (builder.client != null) builder.client = Client.ADAPTER.redact(builder.client);
            if (builder.product != null) builder.product = Product.ADAPTER.redact(builder.product);
            if (builder.time != null) builder.time = Timestamp.ADAPTER.redact(builder.time);
            if (builder.content != null) builder.content = Content.ADAPTER.redact(builder.content);
            Internal.redactElements(builder.eventValues, EventValue.ADAPTER);
            if (builder.referrer != null) builder.referrer = Referrer.ADAPTER.redact(builder.referrer);
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<Event, Builder> {
        public String name;

        public String type;

        public Client client;

        public Product product;

        public Timestamp time;

        public Content content;

        public List<EventValue> eventValues;

        public Referrer referrer;

        public Builder() {
            // Starts with a mutable list so decode's tag 7 case can add to it directly.
            eventValues = Internal.newMutableList();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder client(Client client) {
            this.client = client;
            return this;
        }

        public Builder product(Product product) {
            this.product = product;
            return this;
        }

        public Builder time(Timestamp time) {
            this.time = time;
            return this;
        }

        public Builder content(Content content) {
            this.content = content;
            return this;
        }

        public Builder eventValues(List<EventValue> eventValues) {
            // Checks the elements with Internal.checkElementsNotNull and keeps this same list;
            // build turns it into the Event's own list through the constructor.
            Internal.checkElementsNotNull(eventValues);
            this.eventValues = eventValues;
            return this;
        }

        public Builder referrer(Referrer referrer) {
            this.referrer = referrer;
            return this;
        }

        @Override
        public Event build() {
            // Builds from the Builder's current fields and the unknown fields it gathered through
            // addUnknownField or addUnknownFields.
            return new Event(name, type, client, product, time, content, eventValues, referrer, super.buildUnknownFields());
        }
    }
}
