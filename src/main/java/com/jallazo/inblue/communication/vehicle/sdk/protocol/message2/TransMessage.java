/*
 * Builds a fixed 67-byte transport frame with the type code at index 0, a flag at 1, a sequence
 * byte at 2 and 64 data bytes at 3 to 66.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol.message2;

public class TransMessage extends Message {

    private static final int MESSAGE_LENGTH = 67;
    private static final int TYPE_INDEX = 1;
    /**
     * The flag, type and channel offsets all refer to the same byte, index 1.
     */
    private static final int FLAG_INDEX = TYPE_INDEX;
    private static final int SEQUENCE_INDEX = FLAG_INDEX + 1;
    private static final int CHANNEL_INDEX = FLAG_INDEX;
    @SuppressWarnings("unused")
    private static final int DATA_INDEX = SEQUENCE_INDEX + 1;
    private static final int DATA_LENGTH = 64;


    public TransMessage(MessageBuilder builder) {
        super(builder);
    }

    public static class TransMessageBuilder extends MessageBuilder {

        public TransMessageBuilder() {
            this.buffer = new byte[MESSAGE_LENGTH];
        }

        public TransMessageBuilder withSequence(byte sequence) {
            buffer[SEQUENCE_INDEX] = sequence;
            return this;
        }
        public TransMessageBuilder withFlag(byte flag) {
            buffer[FLAG_INDEX] = flag;
            return this;
        }
        public TransMessageBuilder withData(byte[] data) {
            // Copies exactly 64 bytes, so shorter data makes arraycopy throw and any extra bytes
            // are ignored; fields can be set in any order before build writes the type code.
            System.arraycopy(data, 0, buffer, DATA_INDEX, DATA_LENGTH);
            return this;
        }

        @Override
        public TransMessage build() {
            buffer[0] = MessageType.TRANS.getCode();
            return new TransMessage(this);
        }
    }


}
