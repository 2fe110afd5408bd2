/*
 * Holds three byte arrays and returns them through getters; the constructor stores the caller's
 * references, not copies, so changes to those arrays show through.
 */
package com.jallazo.inblue.sdk.vehiclemanager.keys;

public class KeyBundle {

    private byte[] first;
    private byte[] second;
    private byte[] third;

    public KeyBundle(byte[] first, byte[] second, byte[] third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public byte[] getSecond() {
        return second;
    }

    public byte[] getFirst() {
        return first;
    }

    public byte[] getThird() {
        return third;
    }
}
