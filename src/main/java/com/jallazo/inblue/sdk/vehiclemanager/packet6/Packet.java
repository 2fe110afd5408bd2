/*
 * Wraps a fixed 20-byte frame whose byte 0 is a header, byte 1 a subtype and byte 2 a payload
 * type; subclasses read further fields at fixed offsets. A builder holds the array while it is
 * filled or replaced, and build hands that same array to the packet. Equality and hashing use the
 * byte contents alone.
 */
package com.jallazo.inblue.sdk.vehiclemanager.packet6;

import java.util.Arrays;

public class Packet {

    static final String TAG = "InBlue.Packet";

    static final int INDEX_HEADER = 0;
    static final int INDEX_SUBTYPE = 1;
    static final int INDEX_PAYLOAD_TYPE = 2;
    static final int PACKET_LENGTH = 20;

    /**
     * Holds 20 bytes when built through the builders shown. getData returns this array itself, so
     * writing to it changes equals and hashCode.
     */
    protected byte[] data;

    protected Packet() {
        super();
    }

    protected Packet(PacketBuilder builder) {
        data = builder.data;
    }

    /**
     * Checks only the length, not the payload type.
     */
    public static Packet fromBytes(byte[] data) {
        PacketBuilder packetBuilder = new PacketBuilder();
        packetBuilder.setData(data);
        return packetBuilder.build();
    }

    public byte[] getData() {
        return data;
    }

    public byte getHeader() {
        return data[INDEX_HEADER];
    }

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		Packet other = (Packet) obj;
		// Compares bytes only, so packets of different subclasses with the same bytes are equal.
		return Arrays.equals(getData(), other.getData());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getData());
	}

	@Override
    public String toString() {
        return "Packets Array  = " + Arrays.toString(getData());
    }

    public static class PacketBuilder {

        /**
         * Starts zero-filled. The setters write single positions, and setData swaps in a copy.
         */
        protected byte[] data = new byte[PACKET_LENGTH];

        protected PacketBuilder() {
            super();
        }

        PacketBuilder setData(byte[] data) {
            if (data.length != PACKET_LENGTH) {
                throw new IllegalArgumentException("Invalid Length for Packet 7 ");
            }
            this.data = Arrays.copyOf(data, PACKET_LENGTH);
            return this;
        }

        public PacketBuilder setHeader(byte header) {
            data[INDEX_HEADER] = header;
            return this;
        }

        public PacketBuilder setSubtype(byte subtype) {
            data[INDEX_SUBTYPE] = subtype;
            return this;
        }


        public Packet build() {
            return new Packet(this);
        }
    }
}
