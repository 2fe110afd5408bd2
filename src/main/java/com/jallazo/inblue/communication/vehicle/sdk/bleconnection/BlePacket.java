/*
 * Wraps a raw byte array as one packet; the array is stored as given, not copied.
 */
package com.jallazo.inblue.communication.vehicle.sdk.bleconnection;

public class BlePacket {

    byte[] bytes;

    public BlePacket(byte[] data) {
        bytes = data;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
