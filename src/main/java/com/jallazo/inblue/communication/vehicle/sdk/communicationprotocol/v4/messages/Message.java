package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.messages;

/**
 * Contain payload bytes as a byte array.
 */
public class Message {

    // message payload types
    public enum PayloadType {
        RESERVED ((byte) 0x00),
        TRANS ((byte) 0x01),
        CHALLENGE ((byte) 0x02),
        RESPONSE((byte) 0x03),
        APPLICATION ((byte) 0x04);

        private byte value;

        PayloadType(byte value) {
            this.value = value;
        }

        public byte toByte () {
            return value;
        }

        /**
         * Maps a wire value to a constant by ordinal position, so the declaration order must match
         * the byte values 0x00 to 0x04. Negative or out-of-range input gives null.
         */
        public static PayloadType get(int value) {
            if (value >= 0 && value < PayloadType.values().length)
                return PayloadType.values()[value];
            else
                return null;
        }
    }

    // index of the payload type byte
    private static final int typeIndex = 0;

    protected byte[] payload;

    public static class Builder {

        protected byte[] mMessageBytes;

        /**
         * Build a new message object.
         * @return the built message object.
         */
        public Message build() {
            return new Message(this);
        }

        /**
         * Copy the given bytes into the message buffer.
         * @param msgBytes the incoming message bytes
         * @return this builder.
         */
        protected Builder setMessageBytes(byte[] msgBytes) {
            // The buffer must already be allocated by the subclass builder and be at least
            // msgBytes.length long, or arraycopy throws.
            System.arraycopy(msgBytes, 0, mMessageBytes, 0, msgBytes.length);
            return this;
        }

        protected Builder() {}
    }

    protected Message(Builder builder) {
        this(builder.mMessageBytes);
    }

    /**
     * The payload is a private copy, so later changes to the caller's array do not affect this
     * message.
     */
    public Message(byte[] msgBytes) {
        payload = new byte[msgBytes.length];
        System.arraycopy(msgBytes, 0, payload, 0, msgBytes.length);
    }

    /**
     * The size is checked only against the array length, so a mismatch throws before anything is
     * allocated.
     */
    public Message(byte[] msgBytes, int msgSize) throws IllegalArgumentException {
        if (msgSize != msgBytes.length) throw new IllegalArgumentException("message size mismatch");

        payload = new byte[msgBytes.length];
        System.arraycopy(msgBytes, 0, payload, 0, msgBytes.length);
    }

    /**
     * Returns the internal array itself, so a caller that writes to it changes this message.
     */
    public byte[] getPayloadBytes() {
        return payload;
    }

    /**
     * Throws on an empty payload, because index 0 must exist.
     */
    public byte getPayloadType() {
        return payload[typeIndex];
    }
}
