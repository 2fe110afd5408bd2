package com.jallazo.inblue.communication.vehicle.sdk.protocol.message;

/**
 * Class for Transport message type
 */
public class TransMessage extends Message {

    /**
     * Default message size including type
     */
    private static final int MESSAGE_SIZE = 33;
    /**
     * Payload length
     */
    private static final int PAYLOAD_LENGTH = 32;
    /**
     * Offset of payload in message
     */
    private static final int PAYLOAD_OFFSET = 1;
    
    /**
     * Main constructor for trans message
     *
     * @param builder
     *            builder that filled buffer with data
     */
    public TransMessage(MessageBuilder builder) {
        super(builder);
    }
    
    /**
     * Class used to build transport message
     *
     */
    public static class TransMessageBuilder extends MessageBuilder {
        /**
         * Main constructor
         */
        public TransMessageBuilder() {
            // The buffer is one type byte plus a 32-byte payload, 33 bytes in total.
            this.buffer = new byte[MESSAGE_SIZE];
        }
        
        /**
         * Method used to set payload of trans message
         *
         * @param data
         *            payload data
         * @return instance of builder for chaining
         */
        public TransMessageBuilder setPayload(byte[] data) {
            // fill buffer
            System.arraycopy(data, 0, this.buffer, PAYLOAD_OFFSET, PAYLOAD_LENGTH);
            return this;
        }
        
        /**
         * Build method of {@link TransMessageBuilder} which creates instance of a
         * {@link TransMessage} and fills it with data provided by builder {@link TransMessage}
         *
         * @return TransMessage
         */
        @Override
        public TransMessage build() {
            // set message type
            this.buffer[0] = MessageType.TRANS.getValue();
            // create instance of TransMessage
            return new TransMessage(this);
        }
    }
}
