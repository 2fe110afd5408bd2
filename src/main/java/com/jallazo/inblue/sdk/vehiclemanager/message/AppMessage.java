package com.jallazo.inblue.sdk.vehiclemanager.message;

/**
 * This class is a wrapper for byte array messages.
 * It also provides the types of the byte array messages carried by this class
 */
public class AppMessage {
    /**
     * Byte 0 of every payload holds the message type; all subclasses read their fields from index
     * 1 onward.
     */
    private static final int TYPE_INDEX = 0;
    protected byte[] payload;


    /**
     * Enum for the different types of messages
     */
    public enum MessageType {
        RESULT((byte) 0x00),
        COMMAND((byte) 0x01),
        PIN_REQUEST((byte) 0x02),
        SYNCHRO_REQUEST((byte) 0x03),
        INSYNC((byte) 0x04),
        SYNCHRO_RESPONSE((byte) 0x05),
        TRX_INFO((byte) 0x06),
        REMOTE_DIAGNOSTIC((byte) 0x07);

        private byte code;

        MessageType(byte code){
            this.code = code;
        }

        /**
         *
         * @return the byte code associated with the message type
         */
        public byte getCode() {
            return code;
        }

        /**
         *
         * @param code
         * @return the message type associated with the byte code, or null if there is none
         */
        public static MessageType fromCode(int code) {
            // This indexes the enum by ordinal, which works only while each constant's code equals
            // its position (0x00 to 0x07 in order). Inserting or reordering constants breaks the
            // lookup.
            if (code >=0 && code < values().length){
                return values()[code];
            }
            return null;
        }

    }

    /**
     * This class is used to create the byte array message
     */
    public static class AppMessageBuilder {
        protected byte[] payload;

        protected AppMessageBuilder() {}

        /**
         *
         * @param payload
         * @return the builder
         */
        protected AppMessageBuilder withPayload(byte[] payload) {
            // The builder's payload must already be allocated by a subclass constructor, and the
            // source may not exceed it in length.
            System.arraycopy(payload, 0, this.payload, 0, payload.length);
            return this;
        }

        /**
         *
         * @return the AppMessage containing the array of byte message
         */
        public AppMessage build() {
            return new AppMessage(this);
        }
    }

    /**
     * Constructor
     * @param appMessageBuilder
     */
    protected AppMessage(AppMessageBuilder appMessageBuilder) {
        this(appMessageBuilder.payload);
    }

    /**
     * Constructor that verifies the size of the message against the expected length
     * @param payload
     * @param expectedLength
     * @throws IllegalArgumentException
     */
    public AppMessage(byte[] payload, int expectedLength) throws IllegalArgumentException  {
        if (expectedLength != payload.length){
            String msg = "AppMessage size mismatch";
            throw new IllegalArgumentException(msg);
        }
        // The payload is copied into a fresh array, so later changes to the caller's array do not
        // reach this message.
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    /**
     * Constructor
     * @param payload : byte array
     */
    public AppMessage(byte[] payload) {
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    /**
     *
     * @return the byte array message contained in this class
     */
    public byte[] getPayload() {
        // This returns the internal array itself, so writes by the caller change this message.
        return payload;
    }

    /**
     *
     * @return the type of the byte array message carried by this class
     */
    public byte getType() {
        // An empty payload makes this throw ArrayIndexOutOfBoundsException, and so does every type
        // check in the subclass constructors.
        return payload[TYPE_INDEX];
    }
}
