/*
 * Builds the fixed 33-byte TRANS message: the builder allocates the array up front, setTrans fills
 * bytes 1 to 32, and build stamps the type byte before wrapping the array in a MessageOne.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages;

/**
 * Message One: TRANS payload type followed by 32 bytes of trans data.
 */
public class MessageOne extends Message
{
    private static final int HEADER_LENGTH = 1;
    private static final int PAYLOAD_SIZE = 32; //size in byte for the TRANS payload
    private static final int MESSAGE_SIZE = HEADER_LENGTH + PAYLOAD_SIZE;

    public MessageOne(Message.Builder builder) {
        super(builder);
    }

    public static class Builder extends Message.Builder
    {

        public Builder() {
            super();
            mMessageBytes = new byte[MESSAGE_SIZE];
        }

        @Override
        public MessageOne build() {
            mMessageBytes[0] = PayloadType.TRANS.toByte();
            return new MessageOne(this);
        }

        public Builder setTrans(byte[] trans) {
            // Copies exactly 32 bytes; a shorter array throws IndexOutOfBoundsException and any
            // bytes past the 32nd are ignored.
            System.arraycopy(trans, 0, mMessageBytes, 1, PAYLOAD_SIZE);
            return this;
        }

    }


}
