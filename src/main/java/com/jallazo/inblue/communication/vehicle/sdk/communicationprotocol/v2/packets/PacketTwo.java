/*
 * Builds a type 2 packet, the second half of a derivation-parameter pair, with 16 parameter bytes
 * at indices 3 to 18 and byte 19 left zero. The Builder constructor stamps the type, and the
 * constructor adopts the builder's array through the base class. The header setters return this
 * builder so a chain can end with setDerivationParameters, which returns nothing.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets;

import java.util.Arrays;

/**
 * Derivation parameter for the beginning of communication in part2
 */

class PacketTwo extends Packet{

    static final int PARAMETERS_OFFSET =  PAYLOAD_TYPE_INDEX+1;
    static final int PARAMETERS_LENGTH = 16;
    static final int PAYLOAD_TYPE = 2;

    private PacketTwo(Builder builder){
        super(builder);
    }

    public byte[] getDerivationParameters() {
        return Arrays.copyOfRange(mPacketBytes, PARAMETERS_OFFSET, PARAMETERS_OFFSET+PARAMETERS_LENGTH);
    }

    public static final class Builder extends Packet.Builder {

        public Builder(){
            mPacketBytes[PAYLOAD_TYPE_INDEX] = PacketTwo.PAYLOAD_TYPE;
        }

        @Override
        public PacketTwo build(){
            return new PacketTwo(this);
        }

        public void setDerivationParameters(byte[] parameters){
            int length = parameters.length;
            // Any length but 16 throws before anything is copied.
            if(length != PARAMETERS_LENGTH){
                throw new IllegalArgumentException("incorrect length of the derivation parameters");
            }
            else{
                for(int i = 0; i < PARAMETERS_LENGTH; i++){
                    mPacketBytes[PARAMETERS_OFFSET+i] = parameters[i];
                }

            }
        }

        public PacketTwo.Builder setTpFrameID(byte frameID) {
            super.setTpFrameID(frameID);
            return this;
        }

        public PacketTwo.Builder setTpFrameOffset(byte offset) {
            super.setTpFrameOffset(offset);
            return this;
        }

    }


}
