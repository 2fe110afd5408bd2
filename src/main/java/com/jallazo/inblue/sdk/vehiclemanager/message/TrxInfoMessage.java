package com.jallazo.inblue.sdk.vehiclemanager.message;

import java.util.Arrays;

/**
 * Implements a message containing slot and counter bytes
 */
public class TrxInfoMessage extends AppMessage {

    /**
     * The counter occupies bytes 1 and 2, and the slot occupies bytes 3 and 4.
     */
    private static final int COUNTER_INDEX = 1;
    private static final int COUNTER_LENGTH = 2;
    private static final int SLOT_INDEX = 3;
    private static final int SLOT_LENGTH = 2;

    /**
     * Constructor
     * @param payload
     * @throws Exception : when the message type does not match the type of the message carried by the payload
     */
    public TrxInfoMessage(byte[] payload) throws Exception {
        // No length is checked. copyOfRange zero-pads when the payload is shorter than 5 bytes,
        // and throws only if the payload is shorter than the start index.
        super(payload);
        if (getType() != MessageType.TRX_INFO.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * This returns a copy, so changes to it do not affect the message.
     */
    public byte[] getSlotBytes() {
        return Arrays.copyOfRange(payload, SLOT_INDEX, SLOT_INDEX + SLOT_LENGTH);
    }

    public byte[] getCounterBytes() {
        return Arrays.copyOfRange(payload, COUNTER_INDEX, COUNTER_INDEX + COUNTER_LENGTH);
    }
}
