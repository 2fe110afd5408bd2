/*
 * Builds the RESPONSE message from a MAC and an optional command id; the array is sized and filled
 * only in build, so setMac must be called before build.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages;

import android.util.Log;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class MessageThree extends Message
{

    protected MessageThree(MessageThree.Builder builder) {
        super(builder);
    }

    public static class Builder extends Message.Builder
    {
        private byte[] mac;
        private byte cmdId;
        private boolean hasCmdId = false;

        @Override
        public MessageThree build() {
            // Size is the type byte plus the MAC plus an optional command byte: a 16-byte MAC with
            // a command id gives 18 bytes, laid out as type, MAC, id.
            int length = 1 + mac.length;
            if (hasCmdId) {
                length++;
            }

            mMessageBytes = new byte[length];
            mMessageBytes[0] = PayloadType.RESPONSE.toByte();

            System.arraycopy(mac, 0, mMessageBytes, 1, mac.length);
            if (hasCmdId) {
                mMessageBytes[1 + mac.length] = cmdId;
            }
            return new MessageThree(this);
        }

        public MessageThree.Builder setCmdId(byte cmdId) {
            this.cmdId = cmdId;
            hasCmdId = true;
            return this;
        }

        public MessageThree.Builder setMac(byte[] mac) {
            // Stores a copy, so later changes to the caller's array do not reach the built
            // message; a null array throws here.
            this.mac = Arrays.copyOfRange(mac, 0, mac.length);
            Log.d("TEST", "Response: " + Utils.byteArrayToHexString(this.mac));
            return this;
        }
    }
}
