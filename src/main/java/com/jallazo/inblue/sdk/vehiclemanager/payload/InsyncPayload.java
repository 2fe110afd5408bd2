/*
 * Decodes a fixed 22-byte vehicle status packet whose first byte must be the INSYNC type. Each
 * getter reads its own bytes straight from the copied array: flag bits from bytes 1 and 4, scaled
 * single bytes for doors and tire pressure, big-endian integers, and sign-plus-fixed-point
 * coordinates. Getters that guard the length return -1 or false when their bytes are missing, and
 * the door getters also return -1 when their byte is 0xFF.
 */
package com.jallazo.inblue.sdk.vehiclemanager.payload;

public class InsyncPayload extends MessagePayload {
    private static final int MESSAGE_SIZE = 22;
    private static final int UNAVAILABLE_VALUE = -1;

    private static final int OFFSET_ONE = 1;
    private static final int OFFSET_TWO = 2;
    private static final int OFFSET_THREE = 3;
    private static final int OFFSET_FOUR = 4;
    private static final int OFFSET_FIVE = 5;
    private static final int OFFSET_SIX = 6;
    private static final int OFFSET_SEVEN = 7;
    private static final int OFFSET_EIGHT = 8;
    private static final int OFFSET_NINE = 9;
    private static final int OFFSET_ELEVEN = 11;
    private static final int OFFSET_FOURTEEN = 14;
    private static final int OFFSET_EIGHTEEN = 18;

    private static final int MAX_FOUR = 4;
    private static final int DEFAULT_FOUR = 4;
    private static final int DEFAULT_EIGHT = 8;

    private static final int CODE_ZERO = 0;
    private static final int CODE_ONE = 1;
    private static final int CODE_TWO = 2;
    private static final int CODE_THREE = 3;
    private static final int CODE_FOUR = 4;
    private static final int CODE_FIVE = 5;
    private static final int CODE_SIX = 6;

    /**
     * Multiplier for the unsigned door bytes, so a raw 100 becomes 137.3.
     */
    private static final double SCALE_FACTOR = 1.373;

    /**
     * super throws IllegalArgumentException for any length other than 22 before the type is
     * checked, so a 21-byte array never reaches the type test.
     */
    public InsyncPayload(byte[] payload) throws Exception {
        super(payload, MESSAGE_SIZE);
        if (this.getType() != MessageType.INSYNC.getValue()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Byte 1 carries flags: 0x10 for trunk, 0x20 for locked and 0x40 for hood.
     */
    public boolean isTrunkOpen() {
        if (1 >= this.payload.length) {
            return false;
        } else {
            return (this.payload[1] & 16) != 0;
        }
    }

    public boolean isLocked() {
        if (1 >= this.payload.length) {
            return false;
        } else {
            return (this.payload[1] & 32) != 0;
        }
    }

    /**
     * Byte 8 is read unsigned and scaled, and 0xFF gives -1; for example, 0x40 gives 64 * 1.373 =
     * 87.872.
     */
    public float getRearLeftDoorState() {
        if (8 < this.payload.length && this.payload[8] != -1) {
            double val = (double) unsignedValue(this.payload[8]);
            return (float) (val * SCALE_FACTOR);
        } else {
            return -1.0F;
        }
    }

    /**
     * Counts half units from byte 2 read unsigned, so 0x41 = 65 gives 32.5. There is no 0xFF
     * sentinel here, so 0xFF yields 127.5.
     */
    public float getTireFrontRightPressure() {
        if (2 >= this.payload.length) {
            return -1.0F;
        } else {
            int head = this.payload[2] & 255;
            return (float) ((double) head * 0.5);
        }
    }

    public float getRearRightDoorState() {
        if (7 < this.payload.length && this.payload[7] != -1) {
            double val = (double) unsignedValue(this.payload[7]);
            return (float) (val * SCALE_FACTOR);
        } else {
            return -1.0F;
        }
    }

    public float getFrontRightDoorState() {
        if (5 < this.payload.length && this.payload[5] != -1) {
            double val = (double) unsignedValue(this.payload[5]);
            return (float) (val * SCALE_FACTOR);
        } else {
            return -1.0F;
        }
    }

    /**
     * 16-bit big-endian value from bytes 9 and 10, always in 0..65535; for example, 0x01,0x2C
     * gives 300.
     */
    public int getServiceStatus() {
        if (10 >= this.payload.length) {
            return -1;
        } else {
            int head = this.payload[9] << DEFAULT_EIGHT & '\uff00';
            int tail = this.payload[10] & 255;
            return head | tail;
        }
    }

    /**
     * 24-bit big-endian value from bytes 11 to 13, where the masks strip each byte's sign
     * extension; for example, 0x01,0x02,0x03 gives 66051.
     */
    public long getRearWindowState() {
        if (13 >= this.payload.length) {
            return -1L;
        } else {
            // The shift amount is 4 * 4 = 16, because * binds tighter than <<.
            int head = this.payload[11] << DEFAULT_FOUR * DEFAULT_FOUR & 16711680;
            int mid = this.payload[12] << DEFAULT_EIGHT & '\uff00';
            int tail = this.payload[13] & 255;
            return head | mid | tail;
        }
    }

    // Sign bit, 8-bit integer part and 20-bit fraction in millionths.
    public float getDistanceToNextMaintenanceService() {
        if (17 >= this.payload.length) {
            return -1.0F;
        } else {
            // Example: bytes 0x12,0x3A,0xBC,0xDE give sign bit 1, integer 0x23 = 35 and fraction
            // 0xABCDE = 703710, so the result is -35.70371.
            int intHead = this.payload[14] & 15;
            int intTail = this.payload[15] >> DEFAULT_FOUR & 15;
            int intVal = intHead << 4 | intTail;
            int fracHead = this.payload[15] & 15;
            int fracMid = this.payload[16] & 255;
            int fracTail = this.payload[17] & 255;
            int frac = fracHead << DEFAULT_FOUR * DEFAULT_FOUR | fracMid << DEFAULT_EIGHT | fracTail;
            float value = (float) intVal + (float) frac / 1E06F;
            boolean isNegative = (this.payload[14] >> DEFAULT_FOUR & 1) == 1;
            return isNegative ? value * -1.0F : value;
        }
    }

    public boolean isHoodOpen() {
        if (1 >= this.payload.length) {
            return false;
        } else {
            return (this.payload[1] & 64) != 0;
        }
    }

    // Sign bit, 8-bit integer part and 20-bit fraction in millionths.
    public float getLatitude() {
        if (21 >= this.payload.length) {
            return -1.0F;
        } else {
            // Example: bytes 0x03,0x07,0xA1,0x20 give sign bit 0, integer 0x30 = 48 and fraction
            // 0x7A120 = 500000, so the result is 48.5.
            int latIntHead = this.payload[18] & 15;
            int latIntTail = this.payload[19] >> DEFAULT_FOUR & 15;
            int latInt = latIntHead << DEFAULT_FOUR | latIntTail;
            int latFracHead = this.payload[19] & 15;
            int latFracMid = this.payload[20] & 255;
            int latFracTail = this.payload[21] & 255;
            int latFrac = latFracHead << DEFAULT_FOUR * DEFAULT_FOUR | latFracMid << DEFAULT_EIGHT | latFracTail;
            float latitude = (float) latInt + (float) latFrac / 1E06F;
            boolean isNegative = (this.payload[18] >> DEFAULT_FOUR & 1) == 1;
            return isNegative ? latitude * -1.0F : latitude;
        }
    }

    public float getFrontLeftDoorState() {
        if (6 < this.payload.length && this.payload[6] != -1) {
            double val = (double) unsignedValue(this.payload[6]);
            return (float) (val * SCALE_FACTOR);
        } else {
            return -1.0F;
        }
    }

    /**
     * Returned as the raw signed byte, so readings above 127 come out negative.
     */
    public byte getBatteryLevel() {
        if (3 >= this.payload.length) {
            return -1;
        } else {
            return this.payload[3];
        }
    }

    /**
     * These getters read bits 0 to 6 of byte 4 with no length guard and rely on the constructor's
     * fixed size.
     */
    public boolean isStatusBit0() {
        return (this.payload[4] & 1) != 0;
    }

    public boolean isStatusBit1() {
        return (this.payload[4] & 2) != 0;
    }

    public boolean isStatusBit2() {
        return (this.payload[4] & 4) != 0;
    }

    public boolean isStatusBit3() {
        return (this.payload[4] & 8) != 0;
    }

    public boolean isStatusBit4() {
        return (this.payload[4] & 16) != 0;
    }

    public boolean isStatusBit5() {
        return (this.payload[4] & 32) != 0;
    }

    public boolean isStatusBit6() {
        return (this.payload[4] & 64) != 0;
    }

    /**
     * Masks to 0..255, so 0xFF reads as 255 rather than -1.
     */
    private static double unsignedValue(byte value) {
        return (double) (value & 255);
    }
}
