/*
 * Wraps a received CHALLENGE message, rejecting any payload whose first byte is another type, and
 * exposes every byte after the type byte as the challenge.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages;

import java.util.Arrays;

public class MessageTwo extends Message
{
    public MessageTwo(byte[] payload) throws Exception {
        super(payload);
        if (getPayloadType() != PayloadType.CHALLENGE.toByte()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public byte[] getChallenge() {
        // Returns a fresh copy; a one-byte payload gives an empty challenge.
        return Arrays.copyOfRange(payload, 1, payload.length);
    }
}
