package com.jallazo.inblue.sdk.vehiclemanager.message;

import java.util.Arrays;

/**
 * Implements a Synchronization Request Message
 */
public class SynchroRequestMessage extends AppMessage {


    /**
     * The message is one type byte plus a 16-byte challenge: 1 + 16 = 17.
     */
    private static final int MESSAGE_LENGTH = 17;
    private static final int CHALLENGE_OFFSET = 1;
    private static final int CHALLENGE_LENGTH = 16;


    /**
     * Constructor
     * @param payload
     * @throws Exception : when the message type does not match the type of the message carried by the payload
     */
    public SynchroRequestMessage(byte[] payload) throws Exception {
        // The length is checked before the type, so a wrong-sized payload throws
        // IllegalArgumentException and not the type mismatch Exception.
        super(payload, MESSAGE_LENGTH);
        if (getType() != MessageType.SYNCHRO_REQUEST.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     *
     * @return the challenge array of bytes contained in the synchro request message
     */
    public byte[] getChallenge() {
        // The end index is MESSAGE_LENGTH, so the copy is always exactly CHALLENGE_LENGTH bytes.
        return Arrays.copyOfRange(payload, CHALLENGE_OFFSET, MESSAGE_LENGTH);
    }
}
