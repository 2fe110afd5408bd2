package com.jallazo.inblue.communication.vehicle.sdk.protocol.message;

import android.util.Log;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * This class responsible for building the response message
 *
 */
public class ResponseMessage extends Message {
    /**
     * Constructor that depends on the {@link ResponseMessageBuilder}
     *
     * @param builder
     *            instance object of {@link ResponseMessageBuilder}
     */
    protected ResponseMessage(ResponseMessageBuilder builder) {
        super(builder);
    }

    /**
     * Class used for building the response message
     *
     */
    public static class ResponseMessageBuilder extends MessageBuilder {
        /**
         * Payload which contains the response data
         */
        private byte[] payload;
        /**
         * Trailer byte
         */
        private byte trailer;
        /**
         * Flag to insure the trailer is inserted
         */
        private boolean hasTrailer;

        /**
         * Default constructor
         */
        public ResponseMessageBuilder() {
            super();
            this.hasTrailer = false;
        }

        /**
         * Setter of trailer
         *
         * @param trailer
         *            byte to be completed
         * @return the builder object after the completion
         */
        public ResponseMessageBuilder setTrailer(byte trailer) {
            this.trailer = trailer;
            this.hasTrailer = true;
            return this;

        }

        /**
         * Setter of the response data
         *
         * @param payload
         *            payload to insert
         * @return the builder object
         */
        public ResponseMessageBuilder setPayload(byte[] payload) {
            // The payload is copied so later changes by the caller do not reach the message;
            // setPayload must be called before build or build throws.
            this.payload = Arrays.copyOfRange(payload, 0, payload.length);
            // The full response payload is written to the debug log as hex.
            Log.d("TEST", "Response: " + Utils.byteArrayToHexString(this.payload));
            return this;
        }

        @Override
        public ResponseMessage build() {
            // creating buffer with the right size
            this.buffer = new byte[1 + this.payload.length + (this.hasTrailer ? 1 : 0)];
            // filling buffer with the type of the response
            this.buffer[MessageType.RESERVED.getValue()] = MessageType.RESPONSE.getValue();
            // copying payload to the message
            System.arraycopy(this.payload, 0, this.buffer, 1, this.payload.length);
            // copying the trailer if exists
            if (this.hasTrailer) {
                // The trailer always goes last, right after the payload.
                this.buffer[this.payload.length + 1] = this.trailer;
            }

            return new ResponseMessage(this);
        }

    }
}
