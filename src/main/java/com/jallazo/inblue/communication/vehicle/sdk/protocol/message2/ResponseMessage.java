/*
 * Builds an outgoing response frame of the type code, the nonce, an optional extra byte, then a
 * two-byte MAC. The builder stores each part separately and assembles them into one buffer only
 * when build runs.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol.message2;

import java.util.Arrays;

@SuppressWarnings("unused")
public class ResponseMessage extends Message {

    protected ResponseMessage(ResponseMessageBuilder builder) {
        super(builder);
    }

    public static class ResponseMessageBuilder extends Message.MessageBuilder {
        private byte[] payload;
        private byte extraByte;
        private byte[] mac;

        private boolean hasExtraByte = false;

        public ResponseMessageBuilder withExtraByte(byte extraByte) {
            this.extraByte = extraByte;
            this.hasExtraByte = true;
            return this;
        }

        public ResponseMessageBuilder withMac(byte[] mac) {
            // Copies exactly the first two bytes, so a shorter mac array makes arraycopy throw and
            // longer ones are cut to two bytes.
            this.mac = new byte[MAC_LENGTH];
            System.arraycopy(mac, 0, this.mac, 0, MAC_LENGTH);
            return this;
        }

        @Override
        public ResponseMessage build() {
            // withNonce and withMac must both be called first. A 4-byte nonce with an extra byte
            // gives 1+4+1+2 = 8 bytes, with the extra byte at index 5 and the MAC at 6 and 7.
            int length = 1 + payload.length + mac.length;

            if (hasExtraByte) {
                length += 1;
            }

            buffer = new byte[length];
            buffer[0] = MessageType.RESPONSE.getCode();
            System.arraycopy(payload, 0, buffer, 1, payload.length);

            int index = 1 + payload.length;
            if (hasExtraByte) {
                buffer[index++] = extraByte;
            }
            System.arraycopy(mac, 0, buffer, index, mac.length);
            index += mac.length;

            return new ResponseMessage(this);
        }

        public ResponseMessageBuilder withNonce(byte[] payload) {
            this.payload = Arrays.copyOfRange(payload, 0, payload.length);
            return this;
        }

    }
    private static final int MAC_LENGTH = 2;
}
