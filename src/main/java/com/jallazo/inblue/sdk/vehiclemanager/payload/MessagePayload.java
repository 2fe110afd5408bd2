/*
 * Base holder for a typed packet, where byte 0 is the message type and the rest is type-specific.
 * Each constructor copies its input, so later writes to the caller's array do not reach the
 * payload. Subclasses pass their fixed size to the size-checked constructor, and builders fill a
 * buffer that the subclass allocates.
 */
package com.jallazo.inblue.sdk.vehiclemanager.payload;

public class MessagePayload {
    private static final int DEFAULT_SIZE = 0;
    protected byte[] payload;

    public enum MessageType {
        RESERVED((byte) 0),
        RESULT((byte) 4),
        INSYNC((byte) 5),
        VIRTUAL_KEY_INFORMATION_13((byte) 13),
        VIRTUAL_KEY_INFORMATION((byte) 14),
        PAIRED_LIST_INFORMATION((byte) 15);

        private byte value;

        private MessageType(byte value) {
            this.value = value;
        }

        /**
         * Indexes by declaration order, not by type byte: fromIndex(1) is RESULT, whose value is
         * 4, and an out-of-range index gives null.
         */
        public static MessageType fromIndex(int index) {
            if (index >= 0 && index < values().length) {
                return values()[index];
            } else {
                return null;
            }
        }

        public byte getValue() {
            return this.value;
        }
    }

    protected MessagePayload(PayloadBuilder builder) {
        this(builder.payload);
    }

    public MessagePayload(byte[] actualPayload) {
        this.payload = new byte[actualPayload.length];
        System.arraycopy(actualPayload, 0, this.payload, 0, actualPayload.length);
    }

    /**
     * Throws before copying when the length differs, for example a 21-byte array with wantedSize
     * 22.
     */
    public MessagePayload(byte[] compactPayload, int wantedSize) throws IllegalArgumentException {
        if (wantedSize != compactPayload.length) {
            throw new IllegalArgumentException("message size mismatch");
        } else {
            this.payload = new byte[compactPayload.length];
            System.arraycopy(compactPayload, 0, this.payload, 0, compactPayload.length);
        }
    }

    /**
     * Returns the stored array itself, so a caller's writes change this payload.
     */
    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * Reads byte 0, so an empty payload throws ArrayIndexOutOfBoundsException.
     */
    public byte getType() {
        return this.payload[0];
    }

    public static class PayloadBuilder {
        /**
         * Left null here; a subclass builder allocates it at its fixed size before withPayload or
         * build runs.
         */
        protected byte[] payload;

        protected PayloadBuilder() {
        }

        /**
         * Copies into the existing buffer from index 0, so the input must fit within its length.
         */
        protected MessagePayload.PayloadBuilder withPayload(byte[] payload) {
            System.arraycopy(payload, 0, this.payload, 0, payload.length);
            return this;
        }

        public MessagePayload build() {
            return new MessagePayload(this);
        }
    }
}
