/*
 * Reads a received challenge frame laid out as type byte, flag byte, nonce, then a two-byte tag,
 * after checking the type code.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol.message2;

import java.util.Arrays;

public class ChallengeMessage extends Message {

    private static final int VERSION_INDEX = 1;
    private static final int ROUTING_INDEX = VERSION_INDEX;
    private static final int FLAG_INDEX = ROUTING_INDEX;
    private static final int NONCE_LENGTH = 2;
    private static final int TAG_LENGTH = 2;

    public ChallengeMessage(byte[] payload) throws Exception {
        super(payload);
        if (getType() != MessageType.CHALLENGE.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public byte getFlag() {
        return payload[FLAG_INDEX];
    }

    public byte[] getTag() {
        int tagIndex = payload.length - TAG_LENGTH;
        return Arrays.copyOfRange(payload, tagIndex, payload.length);
    }

    public byte[] getNonce(){
        // The nonce is every byte between the flag and the tag, so a 7-byte payload gives the flag
        // at 1, the nonce at 2 to 4 and the tag at 5 and 6.
        int nonceIndex = FLAG_INDEX + 1;
        int tagIndex = payload.length - TAG_LENGTH;
        return Arrays.copyOfRange(payload, nonceIndex, tagIndex);
    }
}
