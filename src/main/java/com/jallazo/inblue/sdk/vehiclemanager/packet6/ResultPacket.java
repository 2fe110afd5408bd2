/*
 * Decodes a 20-byte result frame with payload-type byte 5: byte 3 holds a result code and bytes 4
 * to 19 a 16-byte payload. parse checks the length, then copies each field into a zero-filled
 * builder. There, setPayloadType rejects any other type and setPayload any other payload length.
 * getResult maps the code byte onto ResultType, falling back to UNKNOWN.
 */
package com.jallazo.inblue.sdk.vehiclemanager.packet6;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.Arrays;

public class ResultPacket extends Packet {

    private static final int RESULT_INDEX = 3;
    private static final int PAYLOAD_TYPE = 5;
    private static final int DATA_OFFSET = 4;
    private static final int DATA_LENGTH = 16;

    public enum ResultType {
        OK((byte) 0x00),
        TSR_EXPIRED((byte) 0x01),
        TIMER_RESYNCHRO((byte) 0x02),
        KEY_OUTDATED((byte) 0x03),
        KEY_NOT_YET_ACTIVE((byte) 0x04),
        PIN_CODE_EXCEEDED((byte) 0x05),
        SYNC_ALREADY_ONGOING((byte)0x06),

        /**
         * Returned for result codes that are not listed here
         */
        UNKNOWN((byte) 0xFF);

        /**
         * The code is a signed byte, so UNKNOWN holds -1, not 255.
         */
        private final byte code;

        ResultType(byte code) {
            this.code = code;
        }

        /**
         * Compares the byte code widened to int, so UNKNOWN matches only when passed the signed
         * value -1, as getResult does; an int of 255 returns false.
         */
        public static boolean isValidCode(int value) {
            for (ResultType result : ResultType.values()) {
                if (result.getCode() == value) {
                    return true;
                }
            }
            return false;
        }

        public byte getCode() {
            return code;
        }
    }

    private ResultPacket(ResultPacketBuilder builder) {
        data = builder.data;
    }

    public static ResultPacket parse(byte[] data) {
        ResultPacketBuilder packetBuilder = new ResultPacketBuilder();

        // Checked before any field is read, so a short array throws this exception rather than an
        // index error.
        if (data.length != PACKET_LENGTH) {
            throw new IllegalArgumentException("Invalid Length for Packet 5 ");
        }

        // Every one of the 20 positions is written (0 to 3 one by one, 4 to 19 by setPayload), so
        // the packet's bytes equal the input.
        packetBuilder.setHeader(data[INDEX_HEADER])
                .setPayloadType(data[INDEX_PAYLOAD_TYPE])
                .setSubtype(data[INDEX_SUBTYPE])
                .setResultType(data[RESULT_INDEX])
                .setPayload(Arrays.copyOfRange(data, DATA_OFFSET, PACKET_LENGTH));

        return packetBuilder.build();
    }

    private byte getResultByte() {
        return data[RESULT_INDEX];
    }

    public byte[] getPayload() {
        // Returns the same 16 bytes that setPayload wrote.
        return Arrays.copyOfRange(data, DATA_OFFSET, PACKET_LENGTH);
    }

    public ResultPacket.ResultType getResult() {
        byte value = getResultByte();
        ResultPacket.ResultType result;

        if(ResultType.isValidCode(value)){
            // Indexing by position works only because codes 0 to 6 match the declaration order; a
            // negative value such as 0xFF matches UNKNOWN in isValidCode, so it is returned directly.
            result = value == ResultType.UNKNOWN.getCode() ? ResultType.UNKNOWN : ResultType.values()[value];
        }
        else{
            // Codes 7 to 127 and negatives other than -1 land here; they are logged and mapped to
            // UNKNOWN instead of throwing.
            LogManager.e(TAG, "Invalid Result Type for Packet 5");
            result = ResultType.UNKNOWN;
        }

        return result;
    }

    public static final class ResultPacketBuilder extends PacketBuilder {
        public ResultPacketBuilder setPayload(byte[] payload) {
            // Only exactly 16 bytes are accepted; they fill positions 4 to 19.
            if (payload.length != DATA_LENGTH) {
                throw new IllegalArgumentException("Incorrect length of the Data_1");
            }
            for (int i = 0; i < DATA_LENGTH; i++) {
                data[i + DATA_OFFSET] = payload[i];
            }

            return this;
        }

        @Override
        public ResultPacket build() {
            return new ResultPacket(this);

        }

        public ResultPacketBuilder setPayloadType(byte type) {
            // Validates before writing, so a wrong type leaves the array unchanged.
            if (type != PAYLOAD_TYPE) {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 5 ");
            }
            data[INDEX_PAYLOAD_TYPE] = type;
            return this;
        }

        public ResultPacketBuilder setResultType(byte result) {
            data[RESULT_INDEX] = result;
            return this;
        }

        @Override
        public ResultPacketBuilder setSubtype(byte subtype) {
            data[INDEX_SUBTYPE] = subtype;
            return this;
        }

        @Override
        public ResultPacketBuilder setHeader(byte header) {
            data[INDEX_HEADER] = header;
            return this;
        }
    }
}
