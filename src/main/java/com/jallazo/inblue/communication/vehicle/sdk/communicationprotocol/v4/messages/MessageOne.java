/*
 * Builds the fixed 67-byte transaction message: byte 0 holds the TRANS type, byte 1 the protocol
 * version, byte 2 the algorithm and bytes 3 to 66 a 64-byte transaction id. Setters write straight
 * into the buffer that the builder constructor allocates. build stamps the type byte last and
 * passes the buffer to Message, which copies it, so later setter calls do not change a built
 * message.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.messages;

public class MessageOne extends Message {

    //
    // message structure
    //

    // algorithm, 1B               transaction id, 64B
    //           |                |
    // 2B       1B                                       64B
    //  |        |             |                                             |
    // |--------|----|--------|---------------------------------------------|
    // 0x01 |    | .. | .... ...........................................
    // |------------------|----------------------------------------------|
    //     |                     |
    // type, 1B        protocol version, 1B

    // sizes and indexes in bytes
    private static final int messageSize = 67;

    // Version of communication protocol
    private static final int protocolVersionIndex = 1;
    private static final int reservedIndex = 1;
    private static final int algoIndex = 2;
    private static final int typeIndex2 = 1;
    private static final int transOffset = 3;
    /**
     * The layout adds up as 1 + 1 + 1 + 64 = 67, matching messageSize; reservedIndex and
     * typeIndex2 share index 1 with the protocol version.
     */
    private static final int transLength = 64;

    public static class Builder extends Message.Builder {

        public Builder() {
            mMessageBytes = new byte[messageSize];
        }

        @Override
        public MessageOne build() {
            // payload type byte
            mMessageBytes[0] = PayloadType.TRANS.toByte();
            return new MessageOne(this);
        }

        public Builder setAlgo(byte algo) {
            mMessageBytes[algoIndex] = algo;
            return this;
        }

        public Builder setProtocolVersion(byte protocolVersion) {
            mMessageBytes[protocolVersionIndex] = protocolVersion;
            return this;
        }

        public Builder setTrans(byte[] trans) {
            // Copies exactly 64 bytes: a longer array is cut to its first 64, and a shorter one
            // makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(trans, 0, mMessageBytes, transOffset, transLength);
            return this;
        }
    }

    public MessageOne(Message.Builder builder) {
        super(builder);
    }
}
