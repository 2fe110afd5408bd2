package com.jallazo.inblue.sdk.vehiclemanager.message;

import java.util.Arrays;

/**
 * Implements a Pin Request Message
 */
public class PinRequestMessage extends AppMessage {

    /**
     * The message is one type byte plus a 32-byte PIN: 1 + 32 = 33.
     */
    private static final int MESSAGE_LENGTH = 33;
    private static final int PIN_OFFSET = 1;
    private static final int PIN_LENGTH = 32;

    /**
     * Constructor
     * @param payload
     * @throws Exception : when the message type does not match the type of the message carried by the payload
     */
    public PinRequestMessage(byte[] payload) throws Exception {
        // A size mismatch throws IllegalArgumentException before the type is checked.
        super(payload, MESSAGE_LENGTH);
        if (getType() != MessageType.PIN_REQUEST.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     *
     * @return an array of bytes containing the pin
     */
    public byte[] getPin() {
        // This copies bytes 1 to 32, which is PIN_LENGTH bytes.
        return Arrays.copyOfRange(payload, PIN_OFFSET, MESSAGE_LENGTH);
    }
}
