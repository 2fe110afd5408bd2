/*
 * Provides static helpers that assemble outgoing packets from raw fields. Each helper fills
 * builder headers with related byte pairs and returns the built packets. The private constructor
 * prevents any instance from being made.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PacketFactory {
    static final String TAG = "InBlueC.PacketFactory";

    private PacketFactory() {
    }

    public static Packet createMacPacket(byte[] mac, byte checksum, byte tag) {
        MacPacket.MacPacketBuilder macPb = new MacPacket.MacPacketBuilder();
        // Byte 1 is the tag plus one, wrapping within byte range: tag 5 gives 5 and 6, and tag 127
        // gives 127 and -128.
        macPb.setByte0(tag).setByte1((byte) (tag + 1))
                .setMac(mac)
                .setChecksum(checksum);
        return macPb.build();
    }

    public static List<Packet> createDerivationPair(byte[] vehicle, byte[] controller) {
        // One random byte is shared by both packets. For example, sq 5 gives request header 5,5
        // and response header 5,6. The list holds the request first, then the response.
        byte sq = (byte) new Random().nextInt();

        DerivationRequestPacket.DerivationRequestPacketBuilder reqPb = new DerivationRequestPacket.DerivationRequestPacketBuilder();
        DerivationResponsePacket.DerivationResponsePacketBuilder repPb = new DerivationResponsePacket.DerivationResponsePacketBuilder();

        reqPb.setByte0(sq).setByte1(sq)
                .setDerivationParams(vehicle);
        repPb.setByte0(sq).setByte1((byte) (sq + 1))
                .setDerivationParams(controller);
        List<Packet> arr = new ArrayList<>();
        arr.add(reqPb.build());
        arr.add(repPb.build());
        return arr;
    }

}
