/*
 * Uses the same layout as the derivation request but with payload type 2 in byte 2: a two-byte
 * header, then 16 parameter bytes at indices 3 to 18. The private constructor passes the builder
 * to Packet's constructor, which keeps the builder's array. getDerivationParams copies the
 * parameters back out.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.packet;

import java.util.Arrays;

class DerivationResponsePacket extends Packet {

    static final int DERIVATION_OFFSET = OFFSET_2 + 1;
    static final int DERIVATION_LENGTH = 16;
    static final int DERIVATION_TYPE = 2;

    private DerivationResponsePacket(DerivationResponsePacketBuilder builder) {
        super(builder);
    }

    public byte[] getDerivationParams() {
        return Arrays.copyOfRange(this.data, DERIVATION_OFFSET, DERIVATION_OFFSET + DERIVATION_LENGTH);
    }

    public static final class DerivationResponsePacketBuilder extends PacketBuilder {
        /**
         * The type is set only here. setByte0 and setByte1 touch only indices 0 and 1, so the type
         * survives later setter calls.
         */
        public DerivationResponsePacketBuilder() {
            super.bytes[OFFSET_2] = DERIVATION_TYPE;
        }

        @Override
        public DerivationResponsePacket build() {
            return new DerivationResponsePacket(this);
        }

        public void setDerivationParams(byte[] derivationParams) {
            if (derivationParams.length != DERIVATION_LENGTH) {
                throw new IllegalArgumentException("incorrect length of the derivation parameters");
            }

            for (int i = 0; i < DERIVATION_LENGTH; i++) {
                super.bytes[i + DERIVATION_OFFSET] = derivationParams[i];
            }
        }

        @Override
        public DerivationResponsePacketBuilder setByte1(byte b) {
            super.setByte1(b);
            return this;

        }

        @Override
        public DerivationResponsePacketBuilder setByte0(byte b) {
            super.setByte0(b);
            return this;
        }

    }
}
