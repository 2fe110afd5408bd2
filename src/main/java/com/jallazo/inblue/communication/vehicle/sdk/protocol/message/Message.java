package com.jallazo.inblue.communication.vehicle.sdk.protocol.message;

/**
 * Main class for messages, defines message types, message builder and message parser
 */
public class Message {
    /**
     * Default value of offset in payload
     */
    private static final int DEFAULT_OFFSET = 0;

    /**
     * Byte array that contains message data
     */
    protected byte[] data;

    /**
     * Default constructor, this works as message parser
     *
     * @param data
     *            byte array of this message
     */
    public Message(byte[] data) {
        // The input is copied, so later changes to the caller's array do not change the message; a
        // null array throws.
        this.data = new byte[data.length];
        System.arraycopy(data, DEFAULT_OFFSET, this.data, DEFAULT_OFFSET, data.length);
    }

    /**
     * Constructor with expected size, this works as message parser
     *
     * @param data
     *            byte array of this message
     * @param offset
     *            expected size of the message
     * @throws IllegalArgumentException
     *             if size of data doesn't match message specified value
     */
    public Message(byte[] data, int offset) throws IllegalArgumentException {
        // The offset argument is used as the exact required length, not as a position: a 33-byte
        // array passes only with offset 33.
        if (offset != data.length) {
            throw new IllegalArgumentException("message size mismatch");
        }
        this.data = new byte[data.length];
        System.arraycopy(data, DEFAULT_OFFSET, this.data, DEFAULT_OFFSET, data.length);
    }

    /**
     * Default constructor, this can be used by message builder
     *
     * @param builder
     *            builder that filled buffer with data
     */
    protected Message(MessageBuilder builder) {
        this(builder.buffer);
    }

    /**
     * Getter
     *
     * @return internal data array
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * byte[] message type getter
     *
     * @return this message type
     */
    public byte getType() {
        // RESERVED has value 0, so this reads byte 0, the type byte; an empty data array throws
        // here.
        return this.data[MessageType.RESERVED.getValue()];
    }

    /**
     * Enumeration of message types
     */
    public enum MessageType {
        /**
         * reserved message type
         */
        RESERVED((byte) 0x00),
        /**
         * Transport message type
         */
        TRANS((byte) 0x01),
        /**
         * Challenge message type
         */
        CHALLENGE((byte) 0x02),
        /**
         * Response message type
         */
        RESPONSE((byte) 0x03);

        /**
         * private value which is used as identifier of message type
         */
        private byte value;

        /**
         * Main constructor
         *
         * @param value
         *            value of type
         */
        MessageType(byte value) {
            this.value = value;
        }

        /**
         * Method which will transform given Integer to MessageType.
         *
         * @param value
         *            message type identifier
         * @return MessageType {@link MessageType} otherwise returns <code>null</code>
         */
        public static MessageType fromValue(int value) {
            MessageType enums = null;
            // The lookup is by declaration order, which matches the byte values 0 to 3; any other
            // value yields null.
            if (value >= 0 && value < values().length) {
                enums = values()[value];
            }
            return enums;
        }

        /**
         * Getter
         *
         * @return byte value
         */
        public byte getValue() {
            return this.value;
        }
    }

    /**
     * Message builder
     *
     */
    public static class MessageBuilder {
        /**
         * Buffer for message
         */
        protected byte[] buffer;

        /**
         * Default constructor
         */
        protected MessageBuilder() {
        }

        /**
         * Method that fills internal buffer
         *
         * @param data
         *            data to fill buffer
         * @return current instance
         */
        protected MessageBuilder fillBuffer(byte[] data) {
            // The buffer must already be allocated by the subclass and be at least data.length
            // long, or the copy throws.
            System.arraycopy(data, DEFAULT_OFFSET, this.buffer, DEFAULT_OFFSET, data.length);
            return this;
        }

        /**
         * Build method
         *
         * @return new message
         */
        public Message build() {
            return new Message(this);
        }
    }
}
