/*
 * Serves as the base for fixed 20-byte packets whose bytes live in one array. Index 0 is read as
 * the type, index 1 is a second header byte, and subclasses use index 2 for the payload type. A
 * PacketBuilder owns a zero-filled array that its setters fill in place, and build hands that
 * array to the packet. fromBytes copies raw input into a builder first, so later changes to the
 * caller's array do not reach the packet.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.packet;

import java.util.Arrays;

public class Packet {
    static final String TAG = "InBlueC.Packet";
    static final int PACKET_LENGTH = 20;
    static final int OFFSET_0 = 0;
    static final int OFFSET_1 = 1;
    static final int OFFSET_2 = 2;
    protected byte[] data;

    protected Packet() {
    }

    protected Packet(PacketBuilder builder) {
        this.data = builder.bytes;
    }

    public static Packet fromBytes(byte[] bytes) {
        PacketBuilder pb = new PacketBuilder();
        pb.setBytes(bytes);
        return pb.build();

    }

    public byte[] getBytes() {
        // Returns the backing array itself, not a copy, so writing to it changes the packet.
        return this.data;
    }

    public byte getType() {
        return this.data[OFFSET_0];
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        Packet other = (Packet) o;
        // Two packets are equal when all their bytes match, whatever their subclass.
        if (Arrays.equals(this.getBytes(), other.getBytes())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.getBytes());
    }

    @Override
    public String toString() {
        return "Packets Array  = " + Arrays.toString(this.getBytes());
    }

    public static class PacketBuilder {
        protected byte[] bytes;

        protected PacketBuilder() {
            this.bytes = new byte[PACKET_LENGTH];
        }

        public PacketBuilder setByte0(byte b) {
            this.bytes[OFFSET_0] = b;
            return this;
        }

        public PacketBuilder setByte1(byte b) {
            this.bytes[OFFSET_1] = b;
            return this;
        }

        PacketBuilder setBytes(byte[] bytes) {
            if (bytes.length != PACKET_LENGTH) {
                throw new IllegalArgumentException("Invalid Length for Packet 7 ");
            }
            this.bytes = Arrays.copyOf(bytes, PACKET_LENGTH);
            return this;
        }

        public Packet build() {
            return new Packet(this);
        }
    }
}
