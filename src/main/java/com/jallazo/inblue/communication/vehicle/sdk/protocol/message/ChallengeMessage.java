package com.jallazo.inblue.communication.vehicle.sdk.protocol.message;

import java.util.Arrays;

/**
 * Class for Challenge message type.
 */
public class ChallengeMessage extends Message {
    /**
     * Constructor
     *
     * @param payload
     *            challenge payload received in transmission
     * @throws Exception
     *             if the payload is not a challenge message
     */
    public ChallengeMessage(byte[] payload) throws Exception {
        super(payload);
        // The type is checked after the copy; a message of the wrong type throws, and an empty
        // array fails in getType.
        if (this.getType() != MessageType.CHALLENGE.getValue()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Method which will extract the challenge.
     *
     * @return the message bytes following the type byte
     */
    public byte[] getChallenge() {
        // Returns a fresh copy of everything after the type byte, so a 1-byte message yields an
        // empty challenge.
        return Arrays.copyOfRange(this.data, 1, this.data.length);
    }
}
