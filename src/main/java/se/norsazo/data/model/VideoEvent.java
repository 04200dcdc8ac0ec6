/*
 * Defines an immutable protobuf message for one video playback event and converts it to and from
 * the wire format with the Wire library. A Builder collects field values, and build() turns them
 * into a VideoEvent through the full constructor. The nested adapter writes each field under a
 * fixed tag, reads tags back into a fresh Builder, and keeps any unrecognised tags as unknown
 * fields so that they are written out again on re-encode. newBuilder() and redact() go the other
 * way, copying a message back into a Builder so that a changed or redacted copy can be built.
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
 * Instances cannot change after construction: every field is final and the repeated field holds an
 * immutable copy, so changes go through newBuilder() and a rebuild.
 */
public final class VideoEvent extends Message<VideoEvent, VideoEvent.Builder> {
    /**
     * Shared adapter used by the constructor, by encoding and decoding, and by other messages that
     * embed a VideoEvent.
     */
    public static final ProtoAdapter<VideoEvent> ADAPTER = new ProtoAdapter_VideoEvent();

    private static final long serialVersionUID = 0L;
    /**
     * Fields left unset stay null on the message; these constants hold the protobuf defaults
     * (empty string, zero and false) that a reader can substitute for null.
     */
    public static final String DEFAULT_TYPE = "";
    public static final String DEFAULT_SUBTYPE = "";
    public static final String DEFAULT_PRODUCTNAME = "";
    public static final String DEFAULT_PRODUCTPLATFORM = "";
    public static final String DEFAULT_USERID = "";
    public static final String DEFAULT_CLIENTID = "";
    public static final String DEFAULT_PLAYBACKID = "";
    public static final String DEFAULT_CONTENTID = "";

    public static final Long DEFAULT_CURRENTPOSITION = 0L;

    public static final Boolean DEFAULT_ISLIVE = false;

    /**
     * The tag numbers below form the wire format, and the same numbers appear in encodedSize,
     * encode and decode. Changing one in only some of those places, or renumbering a field, breaks
     * decoding of data that was already encoded.
     */
    @WireField(
            tag = 1,
            adapter = "se.norsazo.data.model.Timestamp#ADAPTER"
    )
    public final Timestamp time;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String type;

    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String subtype;

    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String productName;

    @WireField(
            tag = 5,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String productPlatform;

    @WireField(
            tag = 6,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String userId;

    @WireField(
            tag = 10,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String clientId;

    @WireField(
            tag = 11,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String playbackId;

    /**
     * Id of the current content
     */
    @WireField(
            tag = 12,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String contentId;

    /**
     * Encoded as a plain INT64 varint, so a negative position takes the full ten bytes on the
     * wire.
     */
    @WireField(
            tag = 20,
            adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public final Long currentPosition;

    /**
     * Whether the current stream is live or not
     */
    @WireField(
            tag = 30,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL"
    )
    public final Boolean isLive;

    /**
     * Repeated field: each element is written as its own tag-100 record, and an empty list writes
     * nothing.
     */
    @WireField(
            tag = 100,
            adapter = "se.norsazo.data.model.EventValue#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<EventValue> eventValues;

    /**
     * Convenience form for messages created in code, which have no unknown fields to carry.
     */
    public VideoEvent(Timestamp time, String type, String subtype, String productName, String productPlatform, String userId, String clientId, String playbackId, String contentId, Long currentPosition, Boolean isLive, List<EventValue> eventValues) {
        this(time, type, subtype, productName, productPlatform, userId, clientId, playbackId, contentId, currentPosition, isLive, eventValues, ByteString.EMPTY);
    }

    /**
     * The unknownFields bytes hold tags that decode did not recognise, and encode writes them back
     * unchanged.
     */
    public VideoEvent(Timestamp time, String type, String subtype, String productName, String productPlatform, String userId, String clientId, String playbackId, String contentId, Long currentPosition, Boolean isLive, List<EventValue> eventValues, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.time = time;
        this.type = type;
        this.subtype = subtype;
        this.productName = productName;
        this.productPlatform = productPlatform;
        this.userId = userId;
        this.clientId = clientId;
        this.playbackId = playbackId;
        this.contentId = contentId;
        this.currentPosition = currentPosition;
        this.isLive = isLive;
        // The list is copied into an immutable one here, so the caller's list can change later
        // without affecting this message. equals and hashCode use the field with no null check,
        // relying on this copy.
        this.eventValues = Internal.immutableCopyOf("eventValues", eventValues);
    }

    @Override
    public Builder newBuilder() {
        VideoEvent.Builder builder = new Builder();
        builder.time = time;
        builder.type = type;
        builder.subtype = subtype;
        builder.productName = productName;
        builder.productPlatform = productPlatform;
        builder.userId = userId;
        builder.clientId = clientId;
        builder.playbackId = playbackId;
        builder.contentId = contentId;
        builder.currentPosition = currentPosition;
        builder.isLive = isLive;
        // Gives the builder a mutable copy, so adding to builder.eventValues leaves this message's
        // immutable list alone.
        builder.eventValues = Internal.copyOf("eventValues", eventValues);
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof VideoEvent)) return false;
        VideoEvent o = (VideoEvent) other;
        // Unknown fields are compared first, so two events whose known fields match but which came
        // from bytes with different extra tags are not equal.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(time, o.time)
                && Internal.equals(type, o.type)
                && Internal.equals(subtype, o.subtype)
                && Internal.equals(productName, o.productName)
                && Internal.equals(productPlatform, o.productPlatform)
                && Internal.equals(userId, o.userId)
                && Internal.equals(clientId, o.clientId)
                && Internal.equals(playbackId, o.playbackId)
                && Internal.equals(contentId, o.contentId)
                && Internal.equals(currentPosition, o.currentPosition)
                && Internal.equals(isLive, o.isLive)
                && eventValues.equals(o.eventValues);
    }

    @Override
    public int hashCode() {
        // The hash is cached in the inherited hashCode field, with 0 meaning "not computed yet". A
        // message whose hash really works out to 0 is recomputed on every call, which is still
        // correct, only slower.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            // Each step multiplies the running value by 37 and adds the next field's hash, with
            // null counting as 0. Swapping the order of two fields would change the results, but
            // they would stay consistent with equals.
            result = result * 37 + (time != null ? time.hashCode() : 0);
            result = result * 37 + (type != null ? type.hashCode() : 0);
            result = result * 37 + (subtype != null ? subtype.hashCode() : 0);
            result = result * 37 + (productName != null ? productName.hashCode() : 0);
            result = result * 37 + (productPlatform != null ? productPlatform.hashCode() : 0);
            result = result * 37 + (userId != null ? userId.hashCode() : 0);
            result = result * 37 + (clientId != null ? clientId.hashCode() : 0);
            result = result * 37 + (playbackId != null ? playbackId.hashCode() : 0);
            result = result * 37 + (contentId != null ? contentId.hashCode() : 0);
            result = result * 37 + (currentPosition != null ? currentPosition.hashCode() : 0);
            result = result * 37 + (isLive != null ? isLive.hashCode() : 0);
            result = result * 37 + eventValues.hashCode();
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        // Each present field is appended with a leading ", ". Null fields and an empty eventValues
        // list are left out.
        StringBuilder builder = new StringBuilder();
        if (time != null) builder.append(", time=").append(time);
        if (type != null) builder.append(", type=").append(type);
        if (subtype != null) builder.append(", subtype=").append(subtype);
        if (productName != null) builder.append(", productName=").append(productName);
        if (productPlatform != null) builder.append(", productPlatform=").append(productPlatform);
        if (userId != null) builder.append(", userId=").append(userId);
        if (clientId != null) builder.append(", clientId=").append(clientId);
        if (playbackId != null) builder.append(", playbackId=").append(playbackId);
        if (contentId != null) builder.append(", contentId=").append(contentId);
        if (currentPosition != null) builder.append(", currentPosition=").append(currentPosition);
        if (isLive != null) builder.append(", isLive=").append(isLive);
        if (!eventValues.isEmpty()) builder.append(", eventValues=").append(eventValues);
        // Replaces the first two characters, the leading ", ", with the type name. For example,
        // with only type "play" set, ", type=play" becomes "VideoEvent{type=play}". With nothing
        // set the builder is empty, replace() on the empty range just inserts the prefix, and the
        // result is "VideoEvent{}".
        return builder.replace(0, 2, "VideoEvent{").append('}').toString();
    }

    private static final class ProtoAdapter_VideoEvent extends ProtoAdapter<VideoEvent> {
        public ProtoAdapter_VideoEvent() {
            // LENGTH_DELIMITED is the encoding used when a VideoEvent is embedded inside another
            // message.
            super(FieldEncoding.LENGTH_DELIMITED, VideoEvent.class);
        }

        @Override
        public int encodedSize(VideoEvent value) {
            // The sum must match exactly what encode() writes, because a parent message writes
            // this size as the length prefix before the bytes. A null field adds 0, just as
            // encode() skips it.
            return Timestamp.ADAPTER.encodedSizeWithTag(1, value.time)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.type)
                    + ProtoAdapter.STRING.encodedSizeWithTag(3, value.subtype)
                    + ProtoAdapter.STRING.encodedSizeWithTag(4, value.productName)
                    + ProtoAdapter.STRING.encodedSizeWithTag(5, value.productPlatform)
                    + ProtoAdapter.STRING.encodedSizeWithTag(6, value.userId)
                    + ProtoAdapter.STRING.encodedSizeWithTag(10, value.clientId)
                    + ProtoAdapter.STRING.encodedSizeWithTag(11, value.playbackId)
                    + ProtoAdapter.STRING.encodedSizeWithTag(12, value.contentId)
                    + ProtoAdapter.INT64.encodedSizeWithTag(20, value.currentPosition)
                    + ProtoAdapter.BOOL.encodedSizeWithTag(30, value.isLive)
                    + EventValue.ADAPTER.asRepeated().encodedSizeWithTag(100, value.eventValues)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, VideoEvent value) throws IOException {
            // Fields are written in ascending tag order, and the unknown bytes are appended last.
            Timestamp.ADAPTER.encodeWithTag(writer, 1, value.time);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.type);
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.subtype);
            ProtoAdapter.STRING.encodeWithTag(writer, 4, value.productName);
            ProtoAdapter.STRING.encodeWithTag(writer, 5, value.productPlatform);
            ProtoAdapter.STRING.encodeWithTag(writer, 6, value.userId);
            ProtoAdapter.STRING.encodeWithTag(writer, 10, value.clientId);
            ProtoAdapter.STRING.encodeWithTag(writer, 11, value.playbackId);
            ProtoAdapter.STRING.encodeWithTag(writer, 12, value.contentId);
            ProtoAdapter.INT64.encodeWithTag(writer, 20, value.currentPosition);
            ProtoAdapter.BOOL.encodeWithTag(writer, 30, value.isLive);
            EventValue.ADAPTER.asRepeated().encodeWithTag(writer, 100, value.eventValues);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public VideoEvent decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            // The token from beginMessage must be handed to endMessage after the loop, so the
            // reader can check that it consumed exactly this message's bytes.
            long token = reader.beginMessage();
            // nextTag() returns -1 at the end of the message. Tags may arrive in any order.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    // When a singular field's tag appears more than once, each decode overwrites
                    // the builder value, so the last occurrence wins.
                    case 1: {
                        builder.time(Timestamp.ADAPTER.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.type(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 3: {
                        builder.subtype(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 4: {
                        builder.productName(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 5: {
                        builder.productPlatform(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 6: {
                        builder.userId(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 10: {
                        builder.clientId(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 11: {
                        builder.playbackId(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 12: {
                        builder.contentId(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 20: {
                        builder.currentPosition(ProtoAdapter.INT64.decode(reader));
                        break;
                    }
                    case 30: {
                        builder.isLive(ProtoAdapter.BOOL.decode(reader));
                        break;
                    }
                    case 100: {
                        // Each tag-100 record appends one element, so the elements keep the order
                        // in which they appear on the wire.
                        builder.eventValues.add(EventValue.ADAPTER.decode(reader));
                        break;
                    }
                    default: {
                        // An unrecognised tag is decoded with the raw adapter for its wire type
                        // and kept as an unknown field. Without this step the reader would not
                        // skip the field's bytes, and the value would be lost on re-encode.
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
        public VideoEvent redact(VideoEvent value) {
            // Only the nested time message and the eventValues elements are passed through their
            // own redact(). The string, position and live fields are copied as they are, and the
            // unknown fields are dropped.
            Builder builder = value.newBuilder();
            if (builder.time != null) builder.time = Timestamp.ADAPTER.redact(builder.time);
            // Redacts the elements of the builder's own copy of the list, so the original message
            // is left untouched.
            Internal.redactElements(builder.eventValues, EventValue.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    /**
     * Not thread-safe: every field is public and mutable. Fields left null are still null on the
     * built message.
     */
    public static final class Builder extends Message.Builder<VideoEvent, Builder> {
        public Timestamp time;

        public String type;

        public String subtype;

        public String productName;

        public String productPlatform;

        public String userId;

        public String clientId;

        public String playbackId;

        public String contentId;

        public Long currentPosition;

        public Boolean isLive;

        public List<EventValue> eventValues;

        public Builder() {
            // Starts with an empty mutable list, so decode and callers can append to eventValues
            // without setting it first.
            eventValues = Internal.newMutableList();
        }

        public Builder time(Timestamp time) {
            this.time = time;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder subtype(String subtype) {
            this.subtype = subtype;
            return this;
        }

        public Builder productName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder productPlatform(String productPlatform) {
            this.productPlatform = productPlatform;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder playbackId(String playbackId) {
            this.playbackId = playbackId;
            return this;
        }

        public Builder contentId(String contentId) {
            this.contentId = contentId;
            return this;
        }

        public Builder currentPosition(Long currentPosition) {
            this.currentPosition = currentPosition;
            return this;
        }

        public Builder isLive(Boolean isLive) {
            this.isLive = isLive;
            return this;
        }

        /**
         * Rejects a list that holds null elements, but keeps the caller's list itself. Changes the
         * caller makes to that list before build() therefore still reach the message, while
         * changes made after build() do not.
         */
        public Builder eventValues(List<EventValue> eventValues) {
            Internal.checkElementsNotNull(eventValues);
            this.eventValues = eventValues;
            return this;
        }

        @Override
        public VideoEvent build() {
            // Hands the current values to the full constructor, which makes the immutable copy of
            // eventValues, together with any unknown fields gathered through addUnknownField.
            return new VideoEvent(time, type, subtype, productName, productPlatform, userId, clientId, playbackId, contentId, currentPosition, isLive, eventValues, super.buildUnknownFields());
        }
    }
}
