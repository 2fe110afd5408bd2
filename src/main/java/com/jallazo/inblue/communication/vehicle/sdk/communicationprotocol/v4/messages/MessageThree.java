/*
 * Assembles the response message: a RESPONSE type byte, then the MAC, then an optional one-byte
 * command id, then two capability bytes. The setters only store values. build then computes the
 * length, allocates a fresh buffer and lays the fields out in that order, so a set cmdId always
 * sits between the MAC and the capabilities. setMac and setCapabilities must both be called before
 * build, since build reads both arrays' lengths.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.messages;

import java.util.Arrays;

public class MessageThree extends Message {

    //
    // message structure
    //

    //     type, 1B    mac, arbitrary length [B]                 optional cmd id, 1B
    //      |         |                                    |            |
    // |------|-------------------------------------------|--------|-------|
    // 0x03 | ...... ................................... |  ..  | ..... |
    // |------|-------------------------------------------|--------|-------|
    //                                                                       |
    //                                         supplementary capabilities, 2B

    // offsets and lengths in bytes
    private static final int capabilitiesLength = 2;

    public static class Builder extends Message.Builder {

        private byte[] macBytes;
        private byte cmdId;
        private byte[] capabilities;

        /**
         * Tells build whether to insert the cmdId byte, since any byte value, zero included, is a
         * valid id.
         */
        private boolean hasCmdId = false;

        @Override
        public MessageThree build() {
            // compute message length (+ 1 for the type byte)
            int msgLength = 1 + macBytes.length + capabilities.length;

            if (hasCmdId) {
                msgLength = msgLength + 1; // + 1 for cmdId!
            }

            // For example, a 16-byte MAC with a cmdId gives 1 + 16 + 2 + 1 = 20 bytes: the type at
            // 0, the MAC at 1 to 16, the cmdId at 17 and the capabilities at 18 and 19.
            mMessageBytes = new byte[msgLength];

            mMessageBytes[0] = PayloadType.RESPONSE.toByte();

            System.arraycopy(macBytes, 0, mMessageBytes, 1, macBytes.length);

            int currentOffset = macBytes.length + 1;
            if (hasCmdId) {
                mMessageBytes[currentOffset] = cmdId;
                currentOffset = currentOffset + 1;
            }

            System.arraycopy(capabilities, 0, mMessageBytes, currentOffset, capabilities.length);

            return new MessageThree(this);
        }

        public Builder setMac(byte[] mac) {
            macBytes = Arrays.copyOfRange(mac, 0, mac.length);
            return this;
        }

        public Builder setCmdId(byte cmdId) {
            this.cmdId = cmdId;
            this.hasCmdId = true;
            return this;
        }

        public Builder setCapabilities(byte[] capabilities) {
            this.capabilities = new byte[capabilitiesLength];
            // Keeps only the first two bytes; an array shorter than two makes arraycopy throw.
            System.arraycopy(capabilities, 0, this.capabilities, 0, capabilitiesLength);
            return this;
        }
    }

    protected MessageThree(Builder builder) {
        super(builder);
    }
}
