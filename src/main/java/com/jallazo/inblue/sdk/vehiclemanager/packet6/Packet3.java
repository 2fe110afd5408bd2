/*
 * Builds and reads a packet of payload type 10 whose 16-byte data block sits at offsets 3 to 18,
 * with header and subtype written at the base class indexes. The builder writes into its own data
 * array, and the built packet keeps that same array rather than a copy, so later builder calls
 * also change the built packet.
 */
package com.jallazo.inblue.sdk.vehiclemanager.packet6;

import java.util.Arrays;

public class Packet3 extends Packet {

    private static final int PAYLOAD_TYPE = 10;
    private static final int DATA_OFFSET = 3;
    private static final int DATA_LENGTH = 16;

    private Packet3(Packet3Builder builder) {
        data = builder.data;
    }

    public static Packet3 parse(byte[] data) {
        // parse hands the whole array to the base builder's setData, and nothing here checks its
        // length or payload type.
        Packet3Builder b3 = new Packet3Builder();
        b3.setData(data);
        return b3.build();
    }

    public byte[] getData3() {
        // Copies bytes 3 through 18. Following Arrays.copyOfRange, an array shorter than 19 bytes
        // gives zero padding at the end, and one shorter than 3 bytes throws.
        return Arrays.copyOfRange(data, DATA_OFFSET, DATA_OFFSET + DATA_LENGTH);
    }


    public static final class Packet3Builder extends Packet.PacketBuilder {

        public Packet3Builder() {
            data[INDEX_PAYLOAD_TYPE] = PAYLOAD_TYPE;
        }

        public Packet3Builder setData3(byte[] data_3) {
            if (data_3.length != DATA_LENGTH) {
                throw new IllegalArgumentException("Incorrect length of SYNC_LSB");
            }

            // Writes the 16 bytes in place starting at offset 3, so data_3[0] lands at data[3] and
            // data_3[15] at data[18].
            for (int i = 0; i < DATA_LENGTH; ++i) {
                data[i + DATA_OFFSET] = data_3[i];
            }

            return this;
        }

        @Override
        public Packet3Builder setHeader(byte header) {
            data[INDEX_HEADER] = header;
            return this;
        }

        @Override
        public Packet3Builder setSubtype(byte sub_type) {
            data[INDEX_SUBTYPE] = sub_type;
            return this;
        }

        @Override
        public Packet3 build() {
            return new Packet3(this);
        }

    }

}
