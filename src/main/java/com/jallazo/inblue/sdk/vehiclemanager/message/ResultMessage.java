package com.jallazo.inblue.sdk.vehiclemanager.message;

/**
 * Implements a Result Message.
 */
public class ResultMessage extends AppMessage {

    /**
     * This is the total payload length: a type byte plus one result byte.
     */
    private static final int RESULT_LENGTH = 2;
    private static final int RESULT_OFFSET = 1;

    public enum ResultCode {
        OK((byte) 0x00),
        TSR_EXPIRED((byte) 0x01),
        TIME_SYNC_INFO_REQUEST((byte) 0x02),
        KEY_OUTDATED((byte) 0x03),
        KEY_NOT_YET_ACTIVE((byte) 0x04),
        PIN_CODE_EXCEEDED((byte) 0x05),
        SYNC_ALREADY_ONGOING((byte) 0x06),
        COMMAND_RIGHTS_REFUSED((byte) 0x07),
        /**
         * 0xF1, 0xF2 and 0xFF are negative as Java bytes. This is harmless here because fromByte
         * compares bytes with bytes.
         */
        WRONG_CHALLENGE((byte) 0xF1),
        REPEATED_CHALLENGE((byte) 0xF2),
        UNKNOWN_ERROR((byte) 0xFF);

        private byte code;

        ResultCode(byte code) {
            this.code = code;
        }

        /**
         * Any code that is not listed maps to UNKNOWN_ERROR, never to null.
         */
        static ResultCode fromByte(byte code) {
            for (ResultCode resultCode : ResultCode.values()) {
                if(resultCode.code == code){
                    return resultCode;
                }
            }
            return UNKNOWN_ERROR;
        }

        /**
         *
         * @return the byte code associated with the result
         */
        public byte getCode() {
            return code;
        }


        /**
         *
         * @param index
         * @return the result associated with the index
         */
        static ResultCode fromIndex(int index) {
            if (index >=0 && index < values().length){
                return values()[index];
            }
            return UNKNOWN_ERROR;
        }
    }



    /**
     * Constructor
     * @param payload
     * @throws Exception : when the message type does not match the type of the message carried by the payload
     */
    public ResultMessage(byte[] payload) throws Exception {
        // The length must be exactly 2, otherwise IllegalArgumentException is thrown before the
        // type check.
        super(payload, RESULT_LENGTH);

        if (getType() != MessageType.RESULT.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }


    /**
     *
     * @return the result code contained in the Result message
     */
    public ResultCode getResultCode() {
        return ResultCode.fromByte(payload[RESULT_OFFSET]);
    }
}
