package com.jallazo.inblue.sdk.vehiclemanager.message;

/**
 * Implements a synchronization response message
 */
public class SynchroResponseMessage extends AppMessage {

    /**
     * The payload is one type byte followed by 32 data bytes: 1 + 32 = 33.
     */
    private static final int PAYLOAD_LENGTH = 33;
    private static final int DATA_OFFSET = 1;
    private static final int DATA_LENGTH = 32;


    /**
     * This class is used to create the synchronization response message
     */
    public static class SynchroResponseBuilder extends AppMessageBuilder {

        /**
         * Constructor
         */
        public SynchroResponseBuilder() {
            payload = new byte[PAYLOAD_LENGTH];
        }

        /**
         * Set the data contained in the synchro response message
         * @param data : byte array
         * @return the builder
         */
        public SynchroResponseBuilder withData(byte[] data) {
            // Exactly 32 bytes are copied, so data shorter than 32 bytes throws. Any bytes beyond
            // 32 are ignored.
            System.arraycopy(data, 0, payload, DATA_OFFSET, DATA_LENGTH);
            return this;
        }

        /**
         * Build the synchronization response message
         * @return the message with type of message and data contained in the builder
         */
        @Override
        public SynchroResponseMessage build() {
            // The type byte is written at build time, so it cannot be overwritten by withData,
            // which starts at offset 1.
            payload[0] = MessageType.SYNCHRO_RESPONSE.getCode();
            return new SynchroResponseMessage(this);
        }
    }

    /**
     * Constructor
     * @param appMessageBuilder
     */
    public SynchroResponseMessage(AppMessageBuilder appMessageBuilder) {
        super(appMessageBuilder);
    }
}
