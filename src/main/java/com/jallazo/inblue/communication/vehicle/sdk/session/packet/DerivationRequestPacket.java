/*
 * Builds a 20-byte request that carries 16 derivation parameter bytes at indices 3 to 18. The
 * builder writes payload type 1 into byte 2 as soon as it is created. build does no further
 * checks, so whatever header and parameter bytes the builder was given end up in the packet.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.packet;

import java.util.Arrays;

class DerivationRequestPacket extends Packet {
    static final int DERIVATION_OFFSET = OFFSET_2 + 1;
    static final int DERIVATION_LENGTH = 16;
    static final int DERIVATION_TYPE = 1;

    protected DerivationRequestPacket(DerivationRequestPacketBuilder builder) {
        this.data = builder.bytes;
    }

    public byte[] getDerivationParams() {
        return Arrays.copyOfRange(this.data, DERIVATION_OFFSET, DERIVATION_LENGTH + DERIVATION_OFFSET);
    }

    public static final class DerivationRequestPacketBuilder extends PacketBuilder {

        public DerivationRequestPacketBuilder() {
            super.bytes[OFFSET_2] = DERIVATION_TYPE;
        }

        @Override
        public DerivationRequestPacket build() {
            return new DerivationRequestPacket(this);
        }

        /**
         * Returns void, so in a chain it must come last. An array whose length is not 16 throws
         * before any byte is written.
         */
        public void setDerivationParams(byte[] derivationParams) {
            if (derivationParams.length != DERIVATION_LENGTH) {
                throw new IllegalArgumentException("incorrect length of the derivation parameters");
            }

            for (int i = 0; i < DERIVATION_LENGTH; i++) {
                super.bytes[i + DERIVATION_OFFSET] = derivationParams[i];
            }
        }

        @Override
        public DerivationRequestPacketBuilder setByte1(byte b) {
            super.setByte1(b);
            return this;

        }

        @Override
        public DerivationRequestPacketBuilder setByte0(byte b) {
            super.setByte0(b);
            return this;
        }
    }
}
