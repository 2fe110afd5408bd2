/*
 * Decodes a 20-byte frame whose payload-type byte is 8 into a position and sync counters. parse
 * copies the bytes into the builder, where setData rejects any other length and build rejects any
 * other type byte, so each getter can index fixed offsets. Latitude and longitude each take four
 * bytes holding a sign bit, an 8-bit whole part and a 20-bit millionths part.
 */
package com.jallazo.inblue.sdk.vehiclemanager.packet6;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class LocationPacket extends Packet {

    private static final int PAYLOAD_TYPE = 8;
    private static final int LATITUDE_OFFSET = 3;
    private static final int LONGITUDE_OFFSET = 7;
    private static final int LATITUDE_SIZE = 4;
    private static final int LONGITUDE_SIZE = 4;
    private static final int TRAILER_OFFSET = 8;
    private static final int CHECKSUM_OFFSET = 11;
    private static final int COUNTER_OFFSET = 9;
    private static final int DATA_OFFSET = 11;
    private static final int DIRECTION_FLAG_INDEX = 1;
    private static final int TIME_OFFSET = 12;
    private static final int TIME_SIZE = 4;
    private static final int COUNT_OFFSET = 16;
    private static final int COUNT_SIZE = 4;

    private LocationPacket(LocationPacketBuilder builder) {
        data = builder.data;
    }

    public static LocationPacket parse(byte[] data) {
        LocationPacketBuilder packetBuilder = new LocationPacketBuilder();
        packetBuilder.setData(data);
        return packetBuilder.build();
    }

    public byte[] getPayload() {
        // Returns the nine bytes 11 to 19, which overlap the bytes read by
        // getSynchronizationState, getDateLastSync and getTCount.
        return Arrays.copyOfRange(data, DATA_OFFSET, PACKET_LENGTH);
    }

    public long getDateLastSync() {
        return Utils.getLongFromByteArray(Arrays.copyOfRange(data, TIME_OFFSET, TIME_OFFSET + TIME_SIZE));
    }

    public int getSynchronizationState() {
        // A one-byte slice: the state is byte 11 alone, which is also the first payload byte.
        return Utils.getIntFromByteArray(Arrays.copyOfRange(data, DATA_OFFSET, DATA_OFFSET + 1));
    }

    public long getTCount() {
        return Utils.getLongFromByteArray(Arrays.copyOfRange(data, COUNT_OFFSET, COUNT_OFFSET + COUNT_SIZE));
    }

    public float getLatitude() {
        // Example: bytes 3 to 6 of 0x12 0x97 0xA1 0x20 give a whole part of 0x29 = 41 and a
        // fraction of 0x7A120 = 500000, so 0.5; bit 4 of 0x12 is set, so the result is -41.5.
        float latitude = 0f;

        //Integer part: low 4 bits of the 1st byte followed by the high 4 bits of the 2nd byte
        latitude += ((((data[LATITUDE_OFFSET] & 0x0F) << 4) | ((data[LATITUDE_OFFSET + 1] >> 4) & 0x0F)));

        //Fractional part: the next 20 bits divided by 10^6
        latitude += (((data[LATITUDE_OFFSET + 1] & 0x0F) << 16)
                | ((data[LATITUDE_OFFSET + 2] & 0xFF) << 8)
                | (data[LATITUDE_OFFSET + 3] & 0xFF)) / 1000000f;

        //Bit 4 of the 1st byte set means South
        if(((data[LATITUDE_OFFSET] >> 4) & 0x01) == 1) {
            // The sign is applied after both parts are summed, so it negates the whole value.
            latitude *= -1;
        }

        return latitude;
    }

    /**
     * Uses the same layout as getLatitude, read from bytes 7 to 10, right after the four latitude
     * bytes.
     */
    public float getLongitude() {
        //Integer part: low 4 bits of the 1st byte followed by the high 4 bits of the 2nd byte
        float longitude = ((data[LONGITUDE_OFFSET] & 0x0F) << 4) | ((data[LONGITUDE_OFFSET + 1] >> 4) & 0x0F);

        //Fractional part: the next 20 bits divided by 10^6
        longitude += (((data[LONGITUDE_OFFSET + 1] & 0x0F) << 16)
                | ((data[LONGITUDE_OFFSET + 2] & 0xFF) << 8)
                | (data[LONGITUDE_OFFSET + 3] & 0xFF)) / 1000000f;

        //Bit 4 of the 1st byte set means West
        if(((data[LONGITUDE_OFFSET] >> 4) & 0x01) == 1) {
            longitude *= -1;
        }

        return longitude;
    }

    public static final class LocationPacketBuilder extends PacketBuilder {

        @Override
        LocationPacketBuilder setData(byte[] data) {
            // Any length but 20 is rejected, and a copy is stored, so later writes to the caller's
            // array do not reach the packet.
            if (data.length != PACKET_LENGTH) {
                throw new IllegalArgumentException("Invalid Length for Packet 8 ");
            }
            this.data = Arrays.copyOf(data, PACKET_LENGTH);
            return this;
        }

        @Override
        public LocationPacket build() {
            // The type byte is checked only here. A builder whose data was never set fails this
            // check, because its zero-filled array has type 0.
            if (data[INDEX_PAYLOAD_TYPE] != PAYLOAD_TYPE) {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 8 ");
            }
            return new LocationPacket(this);

        }
    }
}
