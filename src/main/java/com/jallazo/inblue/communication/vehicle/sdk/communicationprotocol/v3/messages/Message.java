/*
 * Models a protocol message as one raw byte array whose first byte is the payload type, with no
 * separate header. The constructors copy the caller's bytes. Subclass builders fill mMessageBytes
 * and pass themselves to the protected constructor, which copies those bytes again, so a built
 * message does not change if the builder's array is later changed.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages;

public class Message
{
    private static final int RESERVED_TYPE = 0x0;

    /**
     * Info : there is no message header, the first byte of the payload is directly the payloadType
     **/
    protected byte[] payload;

    /**
     * @return Type of the payload
     */
    public byte getPayloadType() {
        // An empty payload makes this throw ArrayIndexOutOfBoundsException.
        return payload[0];
    }

    public byte[] getPayloadBytes() {
        // Returns the internal array itself, not a copy, so writes by the caller change this
        // message.
        return payload;
    }

    public Message(byte[] payload) {
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    public Message(byte[] payload, int expectedLength) throws IllegalArgumentException {
        // Only the exact length is accepted: a 33-byte payload against an expected 33 passes,
        // while 32 bytes throws.
        if (expectedLength != payload.length) {
            throw new IllegalArgumentException("message size mismatch");
        } else {
            this.payload = new byte[payload.length];
            System.arraycopy(payload, 0, this.payload, 0, payload.length);
        }
    }

    protected Message(Builder builder) {
        this(builder.mMessageBytes);
    }

    public static class Builder
    {
        protected byte[] mMessageBytes;

        protected Builder() {
        }

        public Message build() {
            Message msg = new Message(this);
            return msg;
        }

        protected Builder setMessageBytes(byte[] payload) {
            System.arraycopy(payload, 0, mMessageBytes, 0, payload.length);
            return this;
        }
    }

    public enum PayloadType {
        RESERVED((byte) RESERVED_TYPE),
        TRANS((byte) 0x1),
        CHALLENGE((byte) 0x2),
        RESPONSE((byte) 0x3);

        private byte value = (byte) RESERVED_TYPE;

        PayloadType(byte value) {
            this.value = value;
        }

        public static PayloadType get(int value) {
            PayloadType type = null;

            // Looks up by position in declaration order, which matches the byte values 0 to 3; any
            // other value yields null rather than an exception.
            if (value >= 0 && value < values().length)
                type = values()[value];

            return type;
        }

        public byte toByte() {
            return value;
        }
    }
}
