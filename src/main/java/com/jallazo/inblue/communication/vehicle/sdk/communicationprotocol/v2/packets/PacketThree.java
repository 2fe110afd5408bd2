/*
 * Parses a received type 3 packet that carries a 16-byte challenge at bytes 3 to 18. fromByteArray
 * checks the 20-byte length, then copies the header fields and the challenge into a Builder, whose
 * build refuses any payload type other than 3. Unlike the other builders, this one does not stamp
 * the type itself, so the type has to be set through setPayloadType before build.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets;

import java.util.Arrays;

public class PacketThree extends Packet {

    private static final int CHALLENGE_OFFSET = PAYLOAD_TYPE_INDEX+1;
    private static final int CHALLENGE_LENGTH = 16;
    private static final int PAYLOAD_TYPE = 3;



    protected PacketThree(Builder builder) {

        mPacketBytes = builder.mPacketBytes;
    }

    /**
     * Creates a PacketThree from a Byte Array
     */
    public static PacketThree  fromByteArray(byte[] bytes) {
        Builder builder = new PacketThree.Builder();
        if(bytes.length != PACKET_LENGTH){
            throw new IllegalArgumentException("Invalid Length for Packet 3 ");
        }
         // Byte 19 of the input is not copied and stays zero in the result.
         builder.setTpFrameOffset(bytes[FRAME_OFFSET_INDEX]).setPayloadType(bytes[PAYLOAD_TYPE_INDEX]).
                setTpFrameID(bytes[FRAME_ID_INDEX]).
                setChallenge(Arrays.copyOfRange(bytes, CHALLENGE_OFFSET, CHALLENGE_OFFSET+CHALLENGE_LENGTH));

        return builder.build();
    }


    public byte[] getChallenge(){
         // Returns a fresh copy of bytes 3 to 18.
         return Arrays.copyOfRange(mPacketBytes, CHALLENGE_OFFSET, CHALLENGE_OFFSET+CHALLENGE_LENGTH);
    }


    public static final class Builder extends Packet.Builder {

        @Override
        public PacketThree build(){
            // A fresh builder holds zero here, so build without setPayloadType throws, and so does
            // input whose byte 2 is 4.
            if(mPacketBytes[PAYLOAD_TYPE_INDEX] != PAYLOAD_TYPE){
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 3 ");
            }
            return new PacketThree(this);
        }

        public PacketThree.Builder setChallenge(byte[] challenge){
            int length = challenge.length;
            if(length != CHALLENGE_LENGTH){
                throw new IllegalArgumentException("Incorrect length of the challenge");
            }
            else{
                for(int i = 0; i < CHALLENGE_LENGTH; i++){
                    mPacketBytes[CHALLENGE_OFFSET+i] = challenge[i];
                }

                return this;
            }
        }

        public Builder setPayloadType(byte payloadType) {
            mPacketBytes[PAYLOAD_TYPE_INDEX] = payloadType;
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
