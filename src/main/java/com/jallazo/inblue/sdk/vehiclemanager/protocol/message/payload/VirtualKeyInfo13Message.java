/*
 * Builds a 37-byte message of type 0x0D: byte 0 holds the type, bytes 1 to 16 a key id, and bytes
 * 17 to 36 a payload. The builder allocates a zeroed buffer, and the with-methods write into it in
 * any order. build stamps the type byte and copies the buffer into the message.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.message.payload;

public class VirtualKeyInfo13Message extends Message {

    private static int BUFFER_LENGTH = 37;
    private static final int KEY_OFFSET = 1;
    private static final int KEY_LENGTH = 16;
    private static final int PAYLOAD_OFFSET = 17;
    private static final int PAYLOAD_MAX_LENGTH = 20;

    public VirtualKeyInfo13Message(MessageBuilder builder) {
        super(builder);
    }

    public static class VirtualKeyInfo13Builder extends MessageBuilder {
        public VirtualKeyInfo13Builder() {
            super();
            this.data = new byte[BUFFER_LENGTH];
        }

        // Longer payloads are truncated to PAYLOAD_MAX_LENGTH bytes.
        public VirtualKeyInfo13Builder withPayload(byte[] payload) {
            // A shorter payload leaves the rest zero; for example, 5 bytes fill offsets 17 to 21.
            System.arraycopy(payload, 0, this.data, PAYLOAD_OFFSET, ((payload.length <= PAYLOAD_MAX_LENGTH) ? payload.length : PAYLOAD_MAX_LENGTH));
            return this;
        }

        @Override
        public VirtualKeyInfo13Message build() {
            this.data[0] = PayloadType.VIRTUAL_KEY_INFORMATION_13.getValue();
            return new VirtualKeyInfo13Message(this);
        }

        public VirtualKeyInfo13Builder withKeyId(byte[] keyId) {
            // Always copies 16 bytes, so a shorter keyId throws and a longer one is cut to its
            // first 16.
            System.arraycopy(keyId, 0, this.data, KEY_OFFSET, KEY_LENGTH);
            return this;
        }
    }
}
