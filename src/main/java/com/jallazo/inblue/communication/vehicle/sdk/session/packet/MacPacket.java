/*
 * Holds a 20-byte MAC message: payload type 4 in byte 2, a 16-byte MAC at indices 3 to 18 and a
 * one-byte checksum at index 19. The builder writes each field in place, and build wraps its array
 * without checks.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.packet;

import java.util.Arrays;

public class MacPacket extends Packet {
    static final int MAC_OFFSET = Packet.OFFSET_2 + 1;
    static final int MAC_LENGTH = 16;
    /**
     * 3 + 16 = 19, the last index of the 20-byte array. It is also the exclusive end index when
     * getMac copies the MAC.
     */
    static final int CHECKSUM_OFFSET = MAC_OFFSET + MAC_LENGTH;
    static final int MAC_PAYLOAD_TYPE = 4;

    private MacPacket(MacPacketBuilder builder) {
        super.data = builder.bytes;
    }

    public byte[] getMac() {
        return Arrays.copyOfRange(this.data, MAC_OFFSET, CHECKSUM_OFFSET);
    }

    public static final class MacPacketBuilder extends PacketBuilder {
        public MacPacketBuilder() {
            super.bytes[OFFSET_2] = MAC_PAYLOAD_TYPE;
        }

        public MacPacketBuilder setMac(byte[] mac) {
            if (mac.length != MAC_LENGTH) {
                throw new IllegalArgumentException("incorrect length of MAC");
            }
            for (int i = 0; i < MAC_LENGTH; i++) {
                super.bytes[i + MAC_OFFSET] = mac[i];
            }
            return this;
        }

        @Override
        public MacPacket build() {
            return new MacPacket(this);
        }

        /**
         * Stores the given byte as-is and computes nothing. It returns void, so it must end a
         * chain.
         */
        public void setChecksum(byte checksum) {
            super.bytes[CHECKSUM_OFFSET] = checksum;
        }

        @Override
        public MacPacketBuilder setByte1(byte b) {
            super.setByte1(b);
            return this;

        }

        @Override
        public MacPacketBuilder setByte0(byte b) {
            super.setByte0(b);
            return this;
        }


    }
}
