/*
 * Assembles outgoing v2 packets with their transport header filled in. It builds a pair of
 * derivation-parameter packets of types 1 and 2 that share one random frame offset and use
 * consecutive frame ids, and a type 4 packet carrying a 16-byte MAC and a command id.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A factory to create packets of different types
 */
public final class PacketFactory {

    /* Debug Info*/
    static final String TAG = "IBLPacketFactory";

    private PacketFactory(){}

    /**
     * Gets the derivation parameter packets
     * @return Packet 1 and Packet 2, sharing a random frame offset
     */
    public static List<Packet> getDerivationParameterPackets(byte[] derivationParameters_1, byte[] derivationParameters_2){
        // this is the Frame number
        byte frameOffset = (byte) new Random().nextInt();

        PacketOne.Builder packetBuilder1 = new PacketOne.Builder();
        PacketTwo.Builder packetBuilder2 = new PacketTwo.Builder();

        // The offset is the low 8 bits of a random int, so it can be any value from -128 to 127.
        // The first packet uses it as its frame id and the second uses offset plus one, which
        // wraps in byte arithmetic: offset 127 gives ids 127 and -128.
        packetBuilder1.setTpFrameOffset(frameOffset).setTpFrameID(frameOffset).setDerivationParameters(derivationParameters_1);
        packetBuilder2.setTpFrameOffset(frameOffset).setTpFrameID((byte)(frameOffset+1)).setDerivationParameters(derivationParameters_2);

        List<Packet> derivationParametersPackets = new ArrayList<>();
        derivationParametersPackets.add(packetBuilder1.build());
        derivationParametersPackets.add(packetBuilder2.build());
        return derivationParametersPackets;
    }

    public static Packet getPacketFour(byte[] MAC, byte cmdId, byte frameOffset){
        PacketFour.Builder packetFourBuilder = new PacketFour.Builder();
        // The frame id is frameOffset + 1 cast to byte, and setCmdId returns nothing, so it has to
        // end the chain.
        packetFourBuilder.setTpFrameOffset(frameOffset).setTpFrameID((byte) (frameOffset+1)).setMac(MAC).setCmdId(cmdId);
        return packetFourBuilder.build();
    }

}
