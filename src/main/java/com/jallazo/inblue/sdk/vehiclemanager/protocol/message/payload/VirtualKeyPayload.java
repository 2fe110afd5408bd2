/*
 * Parses a 62-byte message of type 0x0E, and the constructor rejects any other length or type
 * byte. Each getter returns a fresh copy of a fixed slice. Fields A to D tile bytes 1 to 61 in
 * order (16, 13, 16 and 16 bytes), and the body covers that same span as one block.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.message.payload;

import java.util.Arrays;

public class VirtualKeyPayload extends Message {

    private static final int TOTAL_LENGTH = 62;

    private static final int FIELD_A_OFFSET = 1;
    private static final int FIELD_A_LENGTH = 16;

    private static final int FIELD_B_OFFSET = 17;
    private static final int FIELD_B_LENGTH = 13;

    private static final int FIELD_C_OFFSET = 30;
    private static final int FIELD_C_LENGTH = 16;

    private static final int FIELD_D_OFFSET = 46;
    private static final int FIELD_D_LENGTH = 16;

    private static final int PAYLOAD_OFFSET = 1;
    private static final int PAYLOAD_LENGTH = 61;

    public VirtualKeyPayload(byte[] data) throws Exception {
        // The length check in super runs before getType, so an empty array fails with "message
        // size mismatch" rather than an index error.
        super(data, TOTAL_LENGTH);
        if (getType() != PayloadType.VIRTUAL_KEY_INFORMATION.getValue()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public byte[] getFieldD() {
        return Arrays.copyOfRange(data, FIELD_D_OFFSET, FIELD_D_OFFSET + FIELD_D_LENGTH);
    }

    public byte[] getFieldC() {
        return Arrays.copyOfRange(data, FIELD_C_OFFSET, FIELD_C_OFFSET + FIELD_C_LENGTH);
    }

    public byte[] getFieldA() {
        return Arrays.copyOfRange(data, FIELD_A_OFFSET, FIELD_A_OFFSET + FIELD_A_LENGTH);
    }

    public byte[] getBody() {
        // Returns bytes 1 through 61, everything after the type byte.
        return Arrays.copyOfRange(data, PAYLOAD_OFFSET, PAYLOAD_OFFSET + PAYLOAD_LENGTH);
    }

    public byte[] getFieldB() {
        return Arrays.copyOfRange(data, FIELD_B_OFFSET, FIELD_B_OFFSET + FIELD_B_LENGTH);
    }
}
