/*
 * Carries a 16-byte payload at bytes 3 to 18 in a 20-byte frame with payload-type byte 9. The
 * builder sets the type byte in its constructor, so build performs no type check. parse checks
 * only the length and keeps whatever type byte it receives.
 */
package com.jallazo.inblue.sdk.vehiclemanager.packet6;

import java.util.Arrays;

public class SyncPacket extends Packet {

    private static final int PAYLOAD_TYPE = 9;
    private static final int DATA_OFFSET = 3;
    private static final int DATA_LENGTH = 16;

    private SyncPacket(SyncPacketBuilder builder) {
        data = builder.data;
    }

    public static SyncPacket parse(byte[] data) {
        SyncPacketBuilder packetBuilder = new SyncPacketBuilder();
        packetBuilder.setData(data);
        return packetBuilder.build();
    }

    public byte[] getPayload() {
        return Arrays.copyOfRange(data, DATA_OFFSET, DATA_OFFSET + DATA_LENGTH);
    }

    public static final class SyncPacketBuilder extends PacketBuilder {
        public SyncPacketBuilder() {
            super();
            // Preset here so a packet built from setters carries type 9; byte 19 stays zero.
            data[INDEX_PAYLOAD_TYPE] = PAYLOAD_TYPE;
        }

        public SyncPacketBuilder setPayload(byte[] payload) {
            // Exactly 16 bytes are accepted, written over positions 3 to 18.
            if (payload.length != DATA_LENGTH) {
                throw new IllegalArgumentException("Incorrect length of SYNC_MSB");
            }
            for (int i = 0; i < DATA_LENGTH; i++) {
                data[i + DATA_OFFSET] = payload[i];
            }

            return this;
        }

        @Override
        public SyncPacket build() {
            return new SyncPacket(this);

        }

        @Override
        public SyncPacketBuilder setSubtype(byte subtype) {
            data[INDEX_SUBTYPE] = subtype;
            return this;
        }

        @Override
        public SyncPacketBuilder setHeader(byte header) {
            data[INDEX_HEADER] = header;
            return this;
        }
    }
}
