/*
 * Parses a 101-byte paired-list packet made of a type byte followed by five 20-byte keys.
 */
package com.jallazo.inblue.sdk.vehiclemanager.payload;

public class PairedListPayload extends MessagePayload {
    private static final int MESSAGE_SIZE = 101;
    private static final int KEY_COUNT = 5;
    private static final int KEY_LENGTH = 20;

    public PairedListPayload(byte[] payload) throws Exception {
        super(payload, 101);
        if (this.getType() != MessageType.PAIRED_LIST_INFORMATION.getValue()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Key i is copied from offset 1 + 20 * i, so the last key spans bytes 81 to 100; each call
     * returns new arrays.
     */
    public byte[][] getKeys() {
        byte[][] allKeys = new byte[KEY_COUNT][KEY_LENGTH];

        for (int i = 0; i < KEY_COUNT; i++) {
            System.arraycopy(payload, i * KEY_LENGTH + 1, allKeys[i], 0, KEY_LENGTH);
        }

        return allKeys;
    }
}
