/*
 * Builds a 37-byte key info packet: type byte 13, a 16-byte head at offset 1 and a tail of up to
 * 20 bytes at offset 17, with unset bytes left zero.
 */
package com.jallazo.inblue.sdk.vehiclemanager.payload;

public class VirtualKeyInfo13Payload extends MessagePayload {
    private static int BUFFER_SIZE = 37;
    private static final int START_OFFSET = 1;
    private static final int BLOCK_LENGTH = 16;
    private static final int TAIL_OFFSET = 17;
    private static final int TAIL_LENGTH = 20;

    public VirtualKeyInfo13Payload(MessagePayload.PayloadBuilder builder) {
        super(builder);
    }

    public static class KeyInfo13Builder extends PayloadBuilder {
        public KeyInfo13Builder() {
            this.payload = new byte[VirtualKeyInfo13Payload.BUFFER_SIZE];
        }

        /**
         * Copies exactly 16 bytes, so a shorter head throws and any extra bytes are ignored.
         */
        public KeyInfo13Builder withHead(byte[] head) {
            System.arraycopy(head, 0, this.payload, 1, 16);
            return this;
        }

        /**
         * A longer tail is cut to 20 bytes, and a shorter one leaves the remaining bytes zero.
         */
        public KeyInfo13Builder withTail(byte[] tail) {
            System.arraycopy(tail, 0, this.payload, 17, tail.length <= 20 ? tail.length : 20);
            return this;
        }

        @Override
        public VirtualKeyInfo13Payload build() {
            // The type byte is written at build time into offset 0, which withHead and withTail
            // never touch, since both start at offset 1 or later.
            this.payload[0] = MessageType.VIRTUAL_KEY_INFORMATION_13.getValue();
            return new VirtualKeyInfo13Payload(this);
        }
    }
}
