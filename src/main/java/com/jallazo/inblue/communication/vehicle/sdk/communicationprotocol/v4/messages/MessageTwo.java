/*
 * Parses a received challenge message: byte 0 must be the CHALLENGE type, byte 1 is the algorithm,
 * the last two bytes are the capabilities, and everything in between is the challenge. The getters
 * slice the copied payload and return a new array on each call.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.messages;

import java.util.Arrays;

public class MessageTwo extends Message {
    //
    // message structure
    //

    //      algorithm, 1B        challenge, arbitrary length [B]         supplementary capabilities proposed, 2B
    //        |    |                  |                                                           |
    // |------|----|--------------|-------------------------------------------------------------|
    // | 0x02 | .. | ............ | .............................................................
    // |------------|--------------|-------------------------------------------------------------|
    //       |
    // type, 1B

    // offsets and lengths in bytes
    private static final int algoIndex = 1;
    private static final int versionIndex = 1;
    private static final int typeIndex3 = 1;
    private static final int challengeOffset = 2;
    private static final int capabilitiesLength = 2;

    public MessageTwo(byte[] msgBytes) throws Exception {
        super(msgBytes);
        // An empty array fails earlier, in getPayloadType, with ArrayIndexOutOfBoundsException.
        if (getPayloadType() != PayloadType.CHALLENGE.toByte())
            throw new Exception("Payload type mismatch");
    }

    public byte getAlgo() {
        return payload[algoIndex];
    }

    public byte[] getCapabilities() {
        return Arrays.copyOfRange(payload, payload.length - capabilitiesLength, payload.length);
    }

    public byte[] getChallenge() {
        // For a 10-byte payload the challenge is bytes 2 to 7. A payload under 4 bytes makes
        // copyOfRange throw, because the end index would fall before the start.
        return Arrays.copyOfRange(payload, challengeOffset, payload.length - capabilitiesLength);
    }
}
