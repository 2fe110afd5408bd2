/*
 * Wraps a byte array as a protocol message whose first byte is its type. The public constructors
 * copy their input, so later changes to the caller's array do not reach the message. Subclass
 * builders fill a protected buffer and pass themselves to the protected constructor, which copies
 * that buffer.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.message.payload;

public class Message {

    private static final int DEFAULT_SIZE = 0;
    protected byte[] data;

    /**
     * The builder must already have allocated data; subclass builders do this in their
     * constructors.
     */
    protected Message(MessageBuilder builder) {
        this(builder.data);
    }

    public Message(byte[] data) {
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    /**
     * Rejects data whose length differs from size; for example, a 61-byte array with size 62
     * throws before anything is copied.
     */
    public Message(byte[] data, int size) throws IllegalArgumentException {
        if (size != data.length) {
            throw new IllegalArgumentException("message size mismatch");
        }
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    /**
     * Returns the internal array itself, so writes by callers change this message.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * An empty message throws ArrayIndexOutOfBoundsException here.
     */
    public byte getType() {
        return data[0];
    }

    public enum PayloadType {
        RESERVED((byte) 0x00),
        VIRTUAL_KEY_INFORMATION_13((byte) 0x0D),
        VIRTUAL_KEY_INFORMATION((byte) 0x0E);

        private byte value;

        PayloadType(byte value) {
            this.value = value;
        }

        // Looks up by ordinal position, not by the type byte.
        public static PayloadType fromIndex(int index) {
            if (index < 0 || index >= PayloadType.values().length)
                return null;

            return PayloadType.values()[index];
        }

        public byte getValue() {
            return value;
        }
    }

    public static class MessageBuilder {
        protected byte[] data;

        protected MessageBuilder() {

        }

        /**
         * Copies into the existing buffer from offset 0, so data must fit within the buffer's
         * allocated length.
         */
        protected MessageBuilder withData(byte[] data) {
            System.arraycopy(data, 0, this.data, 0, data.length);
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }
}
