/*
 * Parses a 62-byte key information packet of type 14 and hands out copies of four consecutive
 * blocks: 16 bytes at offset 1, 13 at 17, 16 at 30 and 16 at 46.
 */
package com.jallazo.inblue.sdk.vehiclemanager.payload;

import java.util.Arrays;

public class VirtualKeyInfoPayload extends MessagePayload {
    private static final int MESSAGE_SIZE = 62;
    private static final int START_OFFSET = 1;
    private static final int FIRST_LENGTH = 16;
    private static final int SECOND_OFFSET = 17;
    private static final int SECOND_LENGTH = 13;
    private static final int THIRD_OFFSET = 30;
    private static final int THIRD_LENGTH = 16;
    private static final int LAST_OFFSET = 46;
    private static final int LAST_LENGTH = 16;
    private static final int FLAG_OFFSET = 1;
    private static final int LAST_INDEX = 61;

    public VirtualKeyInfoPayload(byte[] payload) throws Exception {
        super(payload, 62);
        if (this.getType() != MessageType.VIRTUAL_KEY_INFORMATION.getValue()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * The copyOfRange end is exclusive, so this returns bytes 46 to 61, 16 in all; each getter
     * returns a fresh copy.
     */
    public byte[] getLastBlock() {
        return Arrays.copyOfRange(this.payload, 46, 62);
    }

    public byte[] getThirdBlock() {
        return Arrays.copyOfRange(this.payload, 30, 46);
    }

    public byte[] getFirstBlock() {
        return Arrays.copyOfRange(this.payload, 1, 17);
    }

    /**
     * All 61 bytes after the type byte, covering the four blocks in order.
     */
    public byte[] getContent() {
        return Arrays.copyOfRange(this.payload, 1, 62);
    }

    /**
     * The only 13-byte block, bytes 17 to 29, which sits between the two 16-byte blocks.
     */
    public byte[] getSecondBlock() {
        return Arrays.copyOfRange(this.payload, 17, 30);
    }
}
