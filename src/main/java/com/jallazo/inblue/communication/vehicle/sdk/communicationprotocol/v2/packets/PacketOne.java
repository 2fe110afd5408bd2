/*
 * Builds a type 1 packet whose bytes 3 to 18 carry 16 derivation-parameter bytes, and byte 19 is
 * never written, so it stays zero. The Builder constructor stamps the payload type. Its header
 * setters return the PacketOne builder so a chain can reach setDerivationParameters, which returns
 * nothing and so must come last.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets;

import java.util.Arrays;

/**
 * Derivation parameter for the beginning of communication in part 1
 */

class PacketOne extends Packet {
    static final int PARAMETERS_OFFSET =  PAYLOAD_TYPE_INDEX+1;
    static final int PARAMETERS_LENGTH = 16;
    static final int PAYLOAD_TYPE = 1;

    protected PacketOne(Builder builder){
        this.mPacketBytes = builder.mPacketBytes;

    }

    public byte[] getDerivationParameters() {
        // Returns a fresh copy of bytes 3 to 18.
        return Arrays.copyOfRange(mPacketBytes, PARAMETERS_OFFSET, PARAMETERS_OFFSET+PARAMETERS_LENGTH);
    }

    public static final class Builder extends Packet.Builder {

        public Builder(){
            mPacketBytes[PAYLOAD_TYPE_INDEX] = PacketOne.PAYLOAD_TYPE;
        }

        @Override
        public PacketOne build(){
            return new PacketOne(this);
        }

        public void setDerivationParameters(byte[] parameters){
            int length = parameters.length;
            // Only exactly 16 bytes are accepted, and any other length throws before a byte is
            // copied.
            if(length != PARAMETERS_LENGTH){
                throw new IllegalArgumentException("incorrect length of the derivation parameters");
            }
            else{
                for(int i = 0; i < PARAMETERS_LENGTH; i++){
                    mPacketBytes[PARAMETERS_OFFSET+i] = parameters[i];
                }
            }
        }

        public Builder setTpFrameOffset(byte offset) {
            super.setTpFrameOffset(offset);
            return this;
        }

        public Builder setTpFrameID(byte frameID) {
            super.setTpFrameID(frameID);
            return this;
        }

    }


}
