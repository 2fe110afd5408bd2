/*
 * Holds one 20-byte transport frame: byte 0 is the frame offset, byte 1 the frame id, byte 2 the
 * payload type, and subclasses write their payload from index 3. A Builder starts from a zeroed
 * array and its setters write into it in place. build hands that same array to the new Packet, so
 * writes made through the builder after build show up in the built packet. fromByteArray accepts
 * exactly 20 bytes and copies them, and equality and hash code depend only on the byte content.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets;

import java.util.Arrays;

public class Packet {
    static final String TAG = "IBL/Packet";
    static final int FRAME_OFFSET_INDEX = 0;
    static final int FRAME_ID_INDEX = 1;
    static final int PAYLOAD_TYPE_INDEX = 2;
    static final int PACKET_LENGTH = 20;
    protected byte[] mPacketBytes;

    protected Packet(){}

    protected Packet(Builder builder){
        mPacketBytes = builder.mPacketBytes;
    }

    /**
     * Creates a Packet from a Byte Array
     * @param bytes the 20 packet bytes
     */
    public static Packet fromByteArray(byte[] bytes){
        Builder builder =  new Builder();
        builder.loadFromBytes(bytes);
        return builder.build();
    }

    public static  class Builder {

        protected byte[] mPacketBytes = new byte[Packet.PACKET_LENGTH];

        protected Builder(){

        }



        Builder loadFromBytes(byte[] bytes){
            if(bytes.length != Packet.PACKET_LENGTH){
                throw new IllegalArgumentException("Invalid Length for Packet 7 ");
            }
            // Copies the input so later changes to the caller's array do not reach this builder.
            mPacketBytes = Arrays.copyOf(bytes, Packet.PACKET_LENGTH);
            return this;
        }

        public Packet build(){
            return new Packet(this);
        }

        public Builder setTpFrameID(byte frameID) {
            mPacketBytes[FRAME_ID_INDEX] = frameID;
            return this;
        }

        public Builder setTpFrameOffset(byte offset) {
            mPacketBytes[FRAME_OFFSET_INDEX] = offset;
            return this;
        }

    }

    /**
     * Returns the backing array itself, not a copy.
     */
    public byte[] getPacketBytes() {
        return  mPacketBytes;
    }


    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        // Any non-null argument is cast, so an object of another type throws ClassCastException.
        Packet packet = (Packet) obj;
        if(Arrays.equals(this.getPacketBytes(), packet.getPacketBytes())){
            return true;
        }
        return false;
    }

    public byte getTpOffset(){
        return mPacketBytes[FRAME_OFFSET_INDEX];
    }


    @Override
    public int hashCode() {
        return Arrays.hashCode(getPacketBytes());
    }

    @Override
    public String toString() {
        return "Packets Array  = " + Arrays.toString(getPacketBytes());
    }

}
