/*
 * Represents a 20-byte challenge message, with payload type 3 in byte 2 and a 16-byte challenge at
 * indices 3 to 18. parse checks the length, then copies the header bytes and the challenge into a
 * ChallengePacketBuilder. build rejects any payload type other than 3, so every instance made
 * through the builder carries that type. The builder's setters return the subtype so calls can be
 * chained.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.packet;

import java.util.Arrays;

public class ChallengePacket extends Packet {
    /**
     * The challenge starts right after the payload type byte, at index 3, so it spans indices 3 to
     * 18.
     */
    private static final int CHALLENGE_OFFSET = OFFSET_2 + 1;
    private static final int CHALLENGE_LENGTH = 16;
    private static final int PAYLOAD_TYPE_CHALLENGE = 3;

    protected ChallengePacket(ChallengePacketBuilder builder) {
        // Keeps the builder's array itself, so further setter calls on the same builder also
        // change this packet.
        this.data = builder.bytes;
    }

    public static ChallengePacket parse(byte[] packet) {
        ChallengePacketBuilder pb = new ChallengePacketBuilder();
        if (packet.length != PACKET_LENGTH)
            throw new IllegalArgumentException("Invalid Length for Packet 3 ");

        // The payload type is taken from the input unchecked here, so a byte 2 other than 3 makes
        // build throw IllegalArgumentException.
        pb.setByte0(packet[0])
                .setPayloadType(packet[OFFSET_2])
                .setByte1(packet[OFFSET_1])
                .setChallenge(Arrays.copyOfRange(packet, CHALLENGE_OFFSET, CHALLENGE_OFFSET + CHALLENGE_LENGTH));

        return pb.build();
    }

    public byte[] getChallenge() {
        // Returns a fresh copy on each call, so callers cannot alter the packet's bytes through
        // it.
        return Arrays.copyOfRange(this.data, CHALLENGE_OFFSET, CHALLENGE_OFFSET + CHALLENGE_LENGTH);
    }

    public static final class ChallengePacketBuilder extends PacketBuilder {

        public ChallengePacketBuilder setChallenge(byte[] challenge) {
            if (challenge.length != CHALLENGE_LENGTH) {
                throw new IllegalArgumentException("Incorrect length of the challenge");
            }
            for (int i = 0; i < CHALLENGE_LENGTH; i++) {
                super.bytes[i + CHALLENGE_OFFSET] = challenge[i];
            }
            return this;
        }

        @Override
        public ChallengePacket build() {
            if (super.bytes[OFFSET_2] != PAYLOAD_TYPE_CHALLENGE) {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 3 ");
            }
            return new ChallengePacket(this);
        }

        public ChallengePacketBuilder setPayloadType(byte payloadType) {
            super.bytes[OFFSET_2] = payloadType;
            return this;
        }

        @Override
        public ChallengePacketBuilder setByte1(byte b) {
            super.setByte1(b);
            return this;
        }

        @Override
        public ChallengePacketBuilder setByte0(byte b) {

            super.setByte0(b);
            return this;
        }

    }


}
