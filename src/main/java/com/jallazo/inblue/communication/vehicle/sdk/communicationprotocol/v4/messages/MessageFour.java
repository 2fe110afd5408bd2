package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.messages;

import java.util.Arrays;

public class MessageFour extends Message {

    //
    // message structure
    //

    //         type, 1B
    //        |
    //        |    content, arbitrary length [B]
    //        |   |
    // |------|---|--------|
    // 0x04 | .... ......
    // |------|------------|

    // offsets and lengths in bytes
    private static final int contentOffset = 1;

    /**
     * setMessageContent must be called before build, because build writes into the buffer that it
     * allocates.
     */
    public static class Builder extends Message.Builder {
        @Override
        public MessageFour build() {
            // payload type byte
            mMessageBytes[0] = PayloadType.APPLICATION.toByte();
            return new MessageFour(this);
        }

        /**
         * The buffer is one byte longer than the content to hold the type byte at index 0. For
         * example, 10 content bytes give an 11-byte message.
         */
        public Builder setMessageContent(byte[] msgContent) {
            // allocate space for message bytes
            mMessageBytes = new byte[msgContent.length + 1];
            // copy message content to output buffer at correct position
            System.arraycopy(msgContent, 0, mMessageBytes, contentOffset, msgContent.length);
            return this;
        }
    }

    public MessageFour(Message.Builder builder) {
        super(builder);
    }

    /**
     * Only an APPLICATION (0x04) type byte is accepted. An empty array fails with an index
     * exception before the check.
     */
    public MessageFour(byte[] msgBytes) throws Exception {
        super(msgBytes);
        if (getPayloadType() != PayloadType.APPLICATION.toByte())
            throw new Exception("Payload type mismatch");
    }

    /**
     * Everything after the type byte is content. A one-byte message gives an empty array.
     */
    public byte[] getMessageContent() {
        return Arrays.copyOfRange(payload, contentOffset, payload.length);
    }
}
