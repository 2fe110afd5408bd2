/*
 * Base for the protocol's messages, each holding a byte array whose first byte is a MessageType
 * code. Subclasses either parse received bytes through the array constructors or fill a
 * MessageBuilder buffer and pass the builder to the protected constructor, which copies that
 * buffer.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol.message2;

@SuppressWarnings("unused")
public class Message {

    private static final int PROTOCOL_VERSION = 0;
    protected byte[] payload;

    protected Message(MessageBuilder builder) {
        this(builder.buffer);
    }

    public Message(byte[] payload) {
        // Copies the input, so later changes to the caller's array do not reach the message.
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    public Message(byte[] payload, int length) throws IllegalArgumentException {
        if (length != payload.length) {
            throw new IllegalArgumentException("message size mismatch");
        }
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    public byte[] getPayload() {
        // Returns the internal array itself, not a copy.
        return payload;
    }

    public byte getType() {
        return payload[PROTOCOL_VERSION];
    }

    public static class MessageBuilder {
        protected byte[] buffer;

        protected MessageBuilder() {
        }

        protected MessageBuilder withPayload(byte[] payload) {
            // The buffer must already exist and be at least as long as payload.
            System.arraycopy(payload, 0, buffer, 0, payload.length);
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }

    public enum MessageType {
        RESERVED(0),
        TRANS(1),
        CHALLENGE(2),
        RESPONSE(3),
        APPLICATION(4);

        private byte code;

        MessageType(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static MessageType fromCode(int code) {
            // Indexes values() by position, which matches each constant's code, so fromCode(2)
            // gives CHALLENGE and anything outside 0 to 4 gives null.
            return (code >= 0 && code < MessageType.values().length) ? MessageType.values()[code] : null;
        }
    }

}
