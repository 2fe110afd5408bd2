/*
 * Wraps an application message whose byte 0 is the type code and whose remaining bytes are the
 * body; the builder lays out that frame, and the byte-array constructor checks the type code
 * before accepting received bytes.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol.message2;

import java.util.Arrays;

@SuppressWarnings("unused")
public class ApplicationMessage extends Message {


    public ApplicationMessage(MessageBuilder builder) {
        super(builder);
    }

    public ApplicationMessage(byte[] payload) throws Exception {
        super(payload);
        // Rejects any payload whose first byte is not the application code.
        if (getType() != MessageType.APPLICATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    private static final int PAYLOAD_OFFSET = 1;

    public byte[] getBody(){

        return Arrays.copyOfRange(payload, PAYLOAD_OFFSET, payload.length);
    }

    public static class ApplicationMessageBuilder extends MessageBuilder {

        public ApplicationMessageBuilder withBody(byte[] body) {
            // withBody must be called before build, since build writes into this buffer; a 3-byte
            // body gives a 4-byte buffer with the body at indexes 1 to 3.
            buffer = new byte[body.length + PAYLOAD_OFFSET];
            System.arraycopy(body, 0, buffer, PAYLOAD_OFFSET, body.length);
            return this;
        }

        @Override
        public ApplicationMessage build() {
            buffer[0] = MessageType.APPLICATION.getCode();
            return new ApplicationMessage(this);
        }
    }



}
