/*
 * Builds the two outgoing key packets, each with a fresh random header byte.
 */
package com.jallazo.inblue.sdk.vehiclemanager.packet6;

import java.util.Random;

public final class PacketFactory {

    private static final String TAG = "InBlue.PacketFactory";

    /**
     * Factory class, no need to instantiate !
     */
    private PacketFactory() {
        super();
    }

    public static Packet createCommandPacket(byte[] command) {
        // The subtype is header + 1 in byte arithmetic, so a header of 127 gives a subtype of
        // -128.
        byte header = (byte) (new Random()).nextInt();
        Packet3.Packet3Builder builder = new Packet3.Packet3Builder();
        builder.setHeader(header)
                .setSubtype((byte)(header + 1))
                .setData3(command);
        return builder.build();
    }

    public static Packet createSyncPacket(byte[] sync) {
        byte header = (byte) (new Random()).nextInt();
        SyncPacket.SyncPacketBuilder builder =
                new SyncPacket.SyncPacketBuilder();
        builder.setHeader(header)
                .setSubtype(header)
                .setPayload(sync);
        return builder.build();
    }

}
