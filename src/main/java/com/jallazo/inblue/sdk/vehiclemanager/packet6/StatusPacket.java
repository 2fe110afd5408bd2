/*
 * Decodes a 20-byte vehicle status frame with payload-type byte 7 into lock, fuel, ignition,
 * battery, opening flags, tire pressures, service distance and odometer, plus counters and version
 * numbers. parse copies the bytes through the builder, which rejects any other length or type, so
 * the getters index fixed positions freely. The counter getters read bytes 6 to 19, the same
 * region that getExtendedData returns. That region also holds the tire, service distance and
 * odometer bytes, so these accessors give different readings of the same bytes.
 */
package com.jallazo.inblue.sdk.vehiclemanager.packet6;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class StatusPacket extends Packet {

    private static final int SUCCESSFUL_COMMANDS_SIZE = 2;
    private static final int FAILED_COMMANDS_OFFSET = 10;
    private static final int FAILED_COMMANDS_SIZE = 2;
    private static final int TIME_SINCE_RESET_OFFSET = 12;
    private static final int TIME_SINCE_RESET_SIZE = 4;
    private static final int SW_VERSION_CC_OFFSET = 16;
    private static final int SW_VERSION_CC_SIZE = 2;
    private static final int SW_VERSION_RL78_OFFSET = 18;
    private static final int SW_VERSION_RL78_SIZE = 2;
    private static final int FIRST_INDEX = 0;
    private static final int SECOND_INDEX = 1;
    private static final int THIRD_INDEX = 2;
    private static final int FOURTH_INDEX = 3;
    private static final int FIFTH_INDEX = 4;
    private static final int SIXTH_INDEX = 5;
    private static final int SEVENTH_INDEX = 6;
    private static final int PAYLOAD_TYPE = 7;
    /**
     * Each 4-bit tire value maps as value * 0.2 + 0.6, so 0 gives 0.6, 10 gives 2.6 and 15 gives
     * 3.6.
     */
    private static final double TIRE_SCALE = 0.2D;
    private static final double TIRE_OFFSET = 0.6D;
    /**
     * Byte 3: bit 7 is the lock flag, and bits 0 to 6 hold the fuel level, 0 to 127.
     */
    private static final int FUEL_BYTE_INDEX = 3;
    /**
     * Byte 4: bit 7 is the ignition flag, and bits 0 to 6 hold the battery level.
     */
    private static final int IGNITION_BYTE_INDEX = 4;
    /**
     * Byte 5 flags, from bit 0 upward: front left, front right, rear left and rear right doors,
     * trunk, hood, rear window, service due.
     */
    private static final int FLAGS_BYTE_INDEX = 5;
    /**
     * In both tire bytes, the low nibble is the left tire and the high nibble the right.
     */
    private static final int FRONT_TIRES_INDEX = 6;
    private static final int REAR_TIRES_INDEX = 7;
    private static final int SERVICE_DISTANCE_OFFSET = 8; //9 included
    private static final int SERVICE_DISTANCE_LSB_INDEX = 9;
    private static final int ODOMETER_OFFSET = 10; //12 included
    private static final int ODOMETER_MIDDLE_INDEX = 11;
    private static final int ODOMETER_LSB_INDEX = 12;
    private static final int EXTENDED_DATA_OFFSET = 6;
    private static final int EXTENDED_DATA_LENGTH = 14;
    private static final int TRX_RESET_OFFSET = 6;
    private static final int TRX_RESET_SIZE = 1;
    private static final int CC_RESET_OFFSET = 7;
    private static final int CC_RESET_SIZE = 1;
    private static final int SUCCESSFUL_COMMANDS_OFFSET = 8;


    private StatusPacket(StatusPacketBuilder builder) {
        data = builder.data;
    }

    /**
     * Masks to 0 to 255 so a byte above 127 does not turn negative before the float conversion.
     */
    private static float toUnsignedFloat(byte src) {
        return src & 0xFF;
    }

    public static StatusPacket parse(byte[] data) {
        StatusPacketBuilder statusPacketBuilder = new StatusPacketBuilder();
        statusPacketBuilder.setData(data);
        return statusPacketBuilder.build();
    }

    /**
     * Get if the trunk is opened.
     *
     * @return if the trunk is opened
     */
    public boolean isTrunkOpen() {
        return ((data[FLAGS_BYTE_INDEX] & 0x10) != 0);
    }

    public boolean isIgnitionOn() {
        // Masking a set bit 7 yields (byte) 0x80, which is -128 and still non-zero, so the cast
        // does not change the result.
        return (byte) (data[IGNITION_BYTE_INDEX] & 0b10000000) != 0;
    }

    public byte getBatteryLevel() {
        return (byte) (data[IGNITION_BYTE_INDEX] & 0b01111111);
    }

    public byte[] getExtendedData() {
        return Arrays.copyOfRange(data, EXTENDED_DATA_OFFSET, EXTENDED_DATA_OFFSET + EXTENDED_DATA_LENGTH);
    }

    public int getNumberCcReset() {
        return Utils.getIntFromByteArray(Arrays.copyOfRange(data, CC_RESET_OFFSET, CC_RESET_OFFSET + CC_RESET_SIZE));
    }

    public int getNumberFailedCommands() {
        return Utils.getIntFromByteArray(Arrays.copyOfRange(data, FAILED_COMMANDS_OFFSET, FAILED_COMMANDS_OFFSET + FAILED_COMMANDS_SIZE));
    }

    public int getNumberSuccessfulCommands() {
        return Utils.getIntFromByteArray(Arrays.copyOfRange(data, SUCCESSFUL_COMMANDS_OFFSET, SUCCESSFUL_COMMANDS_OFFSET + SUCCESSFUL_COMMANDS_SIZE));
    }

    public int getNumberTrxReset() {
        return Utils.getIntFromByteArray(Arrays.copyOfRange(data, TRX_RESET_OFFSET, TRX_RESET_OFFSET + TRX_RESET_SIZE));
    }

    public int getSwVersionCc() {
        return Utils.getIntFromByteArray(Arrays.copyOfRange(data, SW_VERSION_CC_OFFSET, SW_VERSION_CC_OFFSET + SW_VERSION_CC_SIZE));
    }

    public int getSwVersionRl78() {
        return Utils.getIntFromByteArray(Arrays.copyOfRange(data, SW_VERSION_RL78_OFFSET, SW_VERSION_RL78_OFFSET + SW_VERSION_RL78_SIZE));
    }

    public long getTimeSinceReset() {
        return Utils.getLongFromByteArray(Arrays.copyOfRange(data, TIME_SINCE_RESET_OFFSET, TIME_SINCE_RESET_OFFSET + TIME_SINCE_RESET_SIZE));
    }

    public boolean isFrontLeftDoorOpen() {
        return ((data[FLAGS_BYTE_INDEX] & 0x01) != 0);
    }

    /**
     * Get the tire pressure.
     *
     * @return the tire pressure
     */
    public float getTireFrontLeftPressure() {
        // Example: byte 6 = 0x5A gives a low nibble of 0xA = 10, so 10 * 0.2 + 0.6 = 2.6.
        return (float) (toUnsignedFloat((byte) (data[FRONT_TIRES_INDEX] & 0X0F)) * TIRE_SCALE + TIRE_OFFSET);
    }

    public boolean isFrontRightDoorOpen() {
        return ((data[FLAGS_BYTE_INDEX] & 0x02) != 0);
    }

    /**
     * Get the tire pressure.
     *
     * @return the tire pressure
     */
    public float getTireFrontRightPressure() {
        // Masking with 0xFF before >>> 4 keeps the sign bits out, so 0x5A gives 5, and 5 * 0.2 +
        // 0.6 = 1.6.
        return (float) (toUnsignedFloat((byte) ((data[FRONT_TIRES_INDEX] & 0xFF) >>> 4)) * TIRE_SCALE + TIRE_OFFSET);
    }

    public float getFuelLevel() {
        // Bit 7 is the lock flag, so it is masked off; the result is a whole number from 0 to 127.
        return (float) (toUnsignedFloat((byte) (data[FUEL_BYTE_INDEX] & 0b01111111)));
    }

    public boolean isHoodOpen() {
        return ((data[FLAGS_BYTE_INDEX] & 0x20) != 0);
    }

    public boolean isLocked() {
        return ((data[FUEL_BYTE_INDEX] & 0b10000000) != 0);
    }
    
    /**
     * Get if the maintenance is due.
     * @return if the maintenance is due
     */
    public boolean isServiceDue() {
        return ((data[FLAGS_BYTE_INDEX] & 0x80) != 0);
    }
    /**
     * Get the distance to maintenance.
     * @return the distance to maintenance
     */
    public int getDistanceToService() {
        // Reads an unsigned big-endian 16-bit value from bytes 8 and 9; & binds tighter than |, so
        // each byte is masked before combining. Example: 0x01, 0x2C gives 256 + 44 = 300.
        return (data[SERVICE_DISTANCE_OFFSET] << 8) & 0xFF00    // MSB
                | (data[SERVICE_DISTANCE_OFFSET + 1]) & 0xFF;   // LSB
    }

    public boolean isRearLeftDoorOpen() {
        return ((data[FLAGS_BYTE_INDEX] & 0x04) != 0);
    }

    /**
     * Get the tire pressure.
     *
     * @return the tire pressure
     */
    public float getTireRearLeftPressure() {
        return (float) (toUnsignedFloat((byte) (data[REAR_TIRES_INDEX] & 0X0F)) * TIRE_SCALE + TIRE_OFFSET);
    }

    public boolean isRearRightDoorOpen() {
        return ((data[FLAGS_BYTE_INDEX] & 0x08) != 0);
    }

    /**
     * Get the tire pressure.
     *
     * @return the tire pressure
     */
    public float getTireRearRightPressure() {
        return (float) (toUnsignedFloat((byte) ((data[REAR_TIRES_INDEX] & 0xFF) >>> 4)) * TIRE_SCALE + TIRE_OFFSET);
    }

    /**
     * Get if the rear window is opened.
     * @return if the rear window is opened
     */
    public boolean isRearWindowOpen() {
        return ((data[FLAGS_BYTE_INDEX] & 0x40) != 0);
    }

    /**
     * Get the total distance driven.
     * @return the total distance driven
     */
    public int getTotalDistanceDriven() {
        // Reads an unsigned 24-bit value from bytes 10 to 12, most significant first, so the range
        // is 0 to 16777215; the masks drop sign extension. Example: 0x01, 0x00, 0x10 gives 65536 +
        // 16 = 65552.
        return ((data[ODOMETER_OFFSET] << 16) & 0x00FF0000)
                | ((data[ODOMETER_OFFSET + 1] << 8) & 0x0000FF00)
                | (data[ODOMETER_OFFSET + 2] & 0x000000FF);
    }
    public static final class StatusPacketBuilder extends PacketBuilder {

        @Override
        StatusPacketBuilder setData(byte[] data) {
            // Only exactly 20 bytes are accepted, and a copy is stored so the caller's array stays
            // separate.
            if (data.length != PACKET_LENGTH) {
                throw new IllegalArgumentException("Invalid Length for Packet 7 ");
            }
            this.data = Arrays.copyOf(data, PACKET_LENGTH);
            return this;
        }

        @Override
        public StatusPacket build() {
            // The type is checked at build time only; setData does not look at it.
            if (data[INDEX_PAYLOAD_TYPE] != PAYLOAD_TYPE) {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 7 ");
            }
            return new StatusPacket(this);

        }
    }
}
