/*
 * Builds a type 4 packet. The Builder constructor stamps 4 into byte 2, bytes 3 to 18 hold a
 * 16-byte MAC, and byte 19, the last of the frame, holds a command id. The Builder overrides the
 * header setters only so they return its own type, which lets a call chain go on to setMac.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets;

import java.util.Arrays;

public class PacketFour extends Packet {
    static final int MAC_OFFSET = PAYLOAD_TYPE_INDEX +1;
    static final int MAC_LENGTH = 16;
    static final int PAYLOAD_TYPE = 4;
    static final int CMD_ID_INDEX = MAC_OFFSET + MAC_LENGTH;

    private PacketFour(Builder builder){
        mPacketBytes = builder.mPacketBytes;
    }


    public byte[] getMac(){
        return Arrays.copyOfRange(mPacketBytes, PacketFour.MAC_OFFSET, PacketFour.MAC_OFFSET+PacketFour.MAC_LENGTH);
    }

    public static final class Builder extends Packet.Builder {

        public Builder(){
            mPacketBytes[PAYLOAD_TYPE_INDEX] = PacketFour.PAYLOAD_TYPE;
        }

        public PacketFour build(){
            return new PacketFour(this);
        }

        public void setCmdId(byte cmdID){
            mPacketBytes[CMD_ID_INDEX] = cmdID;
        }

        /**
         * Rejects any length other than 16 before writing anything, so a bad MAC leaves the
         * builder unchanged.
         */
        public Builder setMac(byte[] MAC){
            int length = MAC.length;
            if(length != MAC_LENGTH){
                throw new IllegalArgumentException("incorrect length of MAC");
            }
            else{
                for(int i = 0; i < MAC_LENGTH; i++){
                    mPacketBytes[MAC_OFFSET+i] = MAC[i];
                }
            }
            return this;
        }

        public Builder setTpFrameID(byte frameID) {
            super.setTpFrameID(frameID);
            return this;
        }

        public Builder setTpFrameOffset(byte offset) {
            super.setTpFrameOffset(offset);
            return this;
        }

    }

}
