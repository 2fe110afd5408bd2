package com.jallazo.inblue.sdk.vehiclemanager.message;

/**
 * Implements an InSync message
 */
public class InsyncMessage extends AppMessage {

    /**
     * -1 marks an absent field. Because the byte 0xFF also equals -1, a level byte of 0xFF counts
     * as absent.
     */
    private static final int NO_VALUE = -1;
    private static final int FLAGS_ONE_INDEX = 1;
    private static final int COUNTER_INDEX = 2;
    private static final int STATE_INDEX = 3;
    private static final int FLAGS_TWO_INDEX = 4;
    private static final int LEVEL_FIVE_INDEX = 5;
    private static final int LEVEL_SIX_INDEX = 6;
    private static final int LEVEL_SEVEN_INDEX = 7;
    private static final int LEVEL_EIGHT_INDEX = 8;
    private static final int COUNT_HIGH_INDEX = 9;
    private static final int TIMESTAMP_INDEX = 11;
    private static final int LATITUDE_INDEX = 14;
    private static final int LONGITUDE_INDEX = 18;
    /**
     * Several of these constants are reused across groups. The flags byte at index 4 is the same
     * byte as FLAGS_TWO_INDEX.
     */
    private static final int STATUS_BYTE_INDEX = 4;
    private static final int FLAGS_BYTE_INDEX = 4;
    private static final int LEVEL_BYTE_INDEX = 8;
    private static final int MODE_BYTE_INDEX = 0;
    private static final int SPEED_BYTE_INDEX = 1;
    private static final int ERROR_BYTE_INDEX = 2;
    private static final int RESERVED_BYTE_INDEX = 3;
    private static final int EXTRA_BYTE_INDEX = 4;
    private static final int TAIL_BYTE_INDEX = 5;
    private static final int LAST_BYTE_INDEX = 6;
    private static final double LEVEL_FACTOR = 0.2;
    private static final double LEVEL_OFFSET = 0.6;


    /**
     * Constructor
     * @param message
     */
    public InsyncMessage(byte[] message) throws Exception {
        // No length is enforced here; every getter checks the payload length itself and returns
        // its "absent" value when the payload is short.
        super(message);
        if (getType() != MessageType.INSYNC.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     *
     * @return an array of byte when there is no InSync message data
     */
    public byte[] getEmptyPayload() {
        byte[] emptyPayload = {NO_VALUE};
        return emptyPayload;
    }

    /**
     *
     * @return True if bit 0x01 of the flags byte is set, false otherwise
     */
    public boolean isFlagOne() {
        // This guard lets short InSync payloads report every flag as false instead of throwing.
        if (FLAGS_BYTE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_BYTE_INDEX] & 0x01) != 0;
    }

    /**
     *
     * @return True if bit 0x02 of the flags byte is set, false otherwise
     */
    public boolean isFlagTwo() {
        if (FLAGS_BYTE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_BYTE_INDEX] & 0x02) != 0;
    }

    /**
     *
     * @return True if bit 0x04 of the flags byte is set, false otherwise
     */
    public boolean isFlagThree() {
        if (FLAGS_BYTE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_BYTE_INDEX] & 0x04) != 0;
    }

    /**
     *
     * @return True if bit 0x08 of the flags byte is set, false otherwise
     */
    public boolean isFlagFour() {
        if (FLAGS_BYTE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_BYTE_INDEX] & 0x08) != 0;
    }

    /**
     *
     * @return True if bit 0x10 of the flags byte is set, false otherwise
     */
    public boolean isFlagFive() {
        if (FLAGS_BYTE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_BYTE_INDEX] & 0x10) != 0;
    }

    /**
     *
     * @return True if bit 0x20 of the flags byte is set, false otherwise
     */
    public boolean isFlagSix() {
        if (FLAGS_BYTE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_BYTE_INDEX] & 0x20) != 0;
    }

    /**
     *
     * @return True if bit 0x40 of the flags byte is set, false otherwise
     */
    public boolean isFlagSeven() {
        if (FLAGS_BYTE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_BYTE_INDEX] & 0x40) != 0;
    }

    /**
     *
     * @return the value of the state byte, or -1 if absent
     */
    public byte getState() {
        if (STATE_INDEX >= payload.length) {
            return NO_VALUE;
        }
        return payload[STATE_INDEX];
    }

    /**
     *
     * @return the scaled level value of byte 5, or -1 if absent
     */
    public float getLevelFive() {
        // Level = unsigned byte * 0.2 + 0.6. For example, byte 10 gives 2.6, and byte 0xFE (254)
        // gives 51.4.
        if (LEVEL_FIVE_INDEX >= payload.length || payload[LEVEL_FIVE_INDEX] == NO_VALUE) {
            return NO_VALUE;
        }
        return (float) (toUnsigned(payload[LEVEL_FIVE_INDEX]) * LEVEL_FACTOR + LEVEL_OFFSET);
    }

    /**
     *
     * @return the scaled level value of byte 6, or -1 if absent
     */
    public float getLevelSix() {
        if (LEVEL_SIX_INDEX >= payload.length || payload[LEVEL_SIX_INDEX] == NO_VALUE) {
            return NO_VALUE;
        }
        return (float) (toUnsigned(payload[LEVEL_SIX_INDEX]) * LEVEL_FACTOR + LEVEL_OFFSET);
    }

    /**
     *
     * @return the scaled level value of byte 7, or -1 if absent
     */
    public float getLevelSeven() {
        if (LEVEL_SEVEN_INDEX >= payload.length || payload[LEVEL_SEVEN_INDEX] == NO_VALUE) {
            return NO_VALUE;
        }
        return (float) (toUnsigned(payload[LEVEL_SEVEN_INDEX]) * LEVEL_FACTOR + LEVEL_OFFSET);
    }

    /**
     *
     * @return the scaled level value of byte 8, or -1 if absent
     */
    public float getLevelEight() {
        if (LEVEL_EIGHT_INDEX >= payload.length || payload[LEVEL_EIGHT_INDEX] == NO_VALUE) {
            return NO_VALUE;
        }
        return (float) (toUnsigned(payload[LEVEL_EIGHT_INDEX]) * LEVEL_FACTOR + LEVEL_OFFSET);
    }

    /**
     *
     * @return the 16-bit count value, or -1 if absent
     */
    public int getCount() {
        // The count needs bytes 9 and 10, so the payload must be at least 11 bytes. It is
        // big-endian, in the range 0 to 65535.
        if (COUNT_HIGH_INDEX + 1 >= payload.length) {
            return NO_VALUE;
        }
        // The mask drops the sign extension the byte picks up when it is shifted as an int.
        int highByte = payload[COUNT_HIGH_INDEX] << 8 & 0xFF00;
        int lowByte = payload[COUNT_HIGH_INDEX + 1] & 0xFF;
        return highByte | lowByte;
    }

    /**
     *
     * @return the unsigned counter value, or -1 if absent
     */
    public float getCounter() {
        if (COUNTER_INDEX >= payload.length) {
            return (float) NO_VALUE;
        }
        return  (float)(payload[COUNTER_INDEX] & 0xFF);
    }

    /**
     *
     * @return the 24-bit timestamp value, or -1 if absent
     */
    public long getTimestamp() {
        // The timestamp needs bytes 11 to 13, so the payload must be at least 14 bytes. It is
        // big-endian, 24 bits unsigned.
        if (TIMESTAMP_INDEX + 2 >= payload.length) {
            return NO_VALUE;
        }
        long highByte = payload[TIMESTAMP_INDEX] << 16 & 0xFF0000;
        long midByte = payload[TIMESTAMP_INDEX + 1] << 8 & 0xFF00;
        long lowByte = payload[TIMESTAMP_INDEX + 2] & 0xFF;
        return highByte | midByte | lowByte;
    }

    /**
     *
     * @return the latitude, or -1 if absent
     */
    public float getLatitude() {
        // The latitude needs bytes 14 to 17. Its integer part is the low nibble of byte 14
        // followed by the high nibble of byte 15. Its fraction is 20 bits (the low nibble of byte
        // 15, then bytes 16 and 17) divided by 1,000,000. Bit 4 of byte 14 is the sign.
        if (LATITUDE_INDEX + 3 >= payload.length) {
            return (float) NO_VALUE;
        }
        int oneByteLow = (payload[LATITUDE_INDEX] & 0xF) << 4;
        int twoByteHigh = (payload[LATITUDE_INDEX + 1] >> 4) & 0xF;
        int oneByteHigh = (payload[LATITUDE_INDEX + 1] & 0xF) << 16;
        int twoByteLow = (payload[LATITUDE_INDEX + 2] & 0xFF) << 8;
        int threeByteLow = payload[LATITUDE_INDEX + 3] & 0xFF;

        // For example, bytes 0x04 0x81 0x86 0xA0 give integer 0x48 = 72 and fraction 0x186A0 =
        // 100000, so the result is 72.1.
        float latitudeTail = (float) (oneByteHigh | twoByteLow | threeByteLow) / 1000000;
        float result = oneByteLow | twoByteHigh;
        result += latitudeTail;

        // The sign is applied after combining the parts, so the value is sign-magnitude and not
        // two's complement.
        boolean negativeFlag = ((payload[LATITUDE_INDEX] >> 4) & 1) == 1;

        if (negativeFlag) {
            return result * -1;
        }

        return result;
    }

    /**
     *
     * @return the longitude, or -1 if absent
     */
    public float getLongitude() {
        // This has the same layout as latitude, in bytes 18 to 21, so the payload must be at least
        // 22 bytes.
        if (LONGITUDE_INDEX + 3 >= payload.length) {
            return (float) NO_VALUE;
        }
        int oneByteLow = (payload[LONGITUDE_INDEX] & 0xF) << 4;
        int twoByteHigh = (payload[LONGITUDE_INDEX + 1] >> 4) & 0xF;
        int oneByteHigh = (payload[LONGITUDE_INDEX + 1] & 0xF) << 16;
        int twoByteLow = (payload[LONGITUDE_INDEX + 2] & 0xFF) << 8;
        int threeByteLow = payload[LONGITUDE_INDEX + 3] & 0xFF;


        float longitudeTail = (float) (oneByteHigh | twoByteLow | threeByteLow) / 1000000;
        float result = oneByteLow | twoByteHigh;
        result += longitudeTail;

        boolean negativeFlag = ((payload[LONGITUDE_INDEX] >> 4) & 1) == 1;

        if (negativeFlag) {
            return result * -1;
        }

        return result;
    }

    /**
     *
     * @return True if bit 0x40 of the first flags byte is set, false otherwise
     */
    public boolean isStatusFlagA() {
        // These status flags come from byte 1, separate from the flags byte at index 4.
        if (FLAGS_ONE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_ONE_INDEX] & 0x40) != 0;
    }

    /**
     *
     * @return True if bit 0x20 of the first flags byte is set, false otherwise
     */
    public boolean isStatusFlagB() {
        if (FLAGS_ONE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_ONE_INDEX] & 0x20) != 0;
    }

    /**
     *
     * @return True if bit 0x10 of the first flags byte is set, false otherwise
     */
    public boolean isStatusFlagC() {
        if (FLAGS_ONE_INDEX >= payload.length) {
            return false;
        }

        return (payload[FLAGS_ONE_INDEX] & 0x10) != 0;
    }

    /**
     * Named views of the fields above, in the meaning shared with InsyncPayload and StatusPacket:
     * byte 1 holds the lock (0x20), trunk (0x10) and hood (0x40) flags, byte 2 the fuel level,
     * byte 3 the battery level, byte 4 the door, ignition, service and rear window flags, bytes 5
     * to 8 the tire pressures, bytes 9-10 the distance to the next service and bytes 11-13 the
     * total distance driven.
     */
    public boolean getLockStatus() {
        return isStatusFlagB();
    }

    public boolean getTrunkState() {
        return isStatusFlagC();
    }

    public boolean getHoodState() {
        return isStatusFlagA();
    }

    public float getFuelLevel() {
        return getCounter();
    }

    public long getBatteryLevel() {
        return getState();
    }

    public boolean getFrontLeftDoorState() {
        return isFlagOne();
    }

    public boolean getFrontRightDoorState() {
        return isFlagTwo();
    }

    public boolean getRearLeftDoorState() {
        return isFlagThree();
    }

    public boolean getRearRightDoorState() {
        return isFlagFour();
    }

    public boolean getIgnitionStatus() {
        return isFlagFive();
    }

    public boolean getServiceStatus() {
        return isFlagSix();
    }

    public boolean getRearWindowState() {
        return isFlagSeven();
    }

    public float getTireFrontRightPressure() {
        return getLevelFive();
    }

    public float getTireFrontLeftPressure() {
        return getLevelSix();
    }

    public float getTireRearRightPressure() {
        return getLevelSeven();
    }

    public float getTireRearLeftPressure() {
        return getLevelEight();
    }

    public long getDistanceToNextMaintenanceService() {
        return getCount();
    }

    public long getTotalDistanceDriven() {
        return getTimestamp();
    }

    /**
     *
     * @param value: byte
     * @return the unsigned int equivalent of a signed byte
     */
    private static double toUnsigned(byte value) {
        // This returns the value 0 to 255 as a double, so the level arithmetic stays in floating
        // point.
        return value & 0xFF;

    }
}
