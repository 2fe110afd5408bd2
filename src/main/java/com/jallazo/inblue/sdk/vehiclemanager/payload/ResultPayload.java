/*
 * Parses a two-byte result packet, a type byte then a result code, and maps the code to a Result
 * constant.
 */
package com.jallazo.inblue.sdk.vehiclemanager.payload;

public class ResultPayload extends MessagePayload {
    private static final int MESSAGE_SIZE = 2;
    private static final int RESULT_INDEX = 1;

    public ResultPayload(byte[] payload) throws Exception {
        super(payload, 2);
        if (this.getType() != MessageType.RESULT.getValue()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Byte 1 holds the code, and a value without a constant, such as 8, comes back as
     * UNKNOWN_ERROR.
     */
    public Result getResult() {
        return Result.fromByte(this.payload[1]);
    }

    public enum Result {
        OK((byte) 0),
        UNUSED_1((byte) 1),
        UNUSED_2((byte) 2),
        UNUSED_3((byte) 3),
        UNUSED_4((byte) 4),
        UNUSED_5((byte) 5),
        UNUSED_6((byte) 6),
        COMMAND_RIGHTS_REFUSED((byte) 7),
        UNKNOWN_ERROR((byte) -1);

        private byte value;

        private Result(byte value) {
            this.value = value;
        }

        /**
         * Linear search by code; 0xFF matches UNKNOWN_ERROR directly because its value is -1, and
         * every unmatched code also falls back to it.
         */
        static Result fromByte(byte resultCode) {
            for (Result result : values()) {
                if (result.value == resultCode) {
                    return result;
                }
            }

            return UNKNOWN_ERROR;
        }

        public byte getValue() {
            return this.value;
        }
    }
}
