/*
 * Names the GATT connection, discovery, subscription, pairing and MTU events, each carrying a
 * fixed byte code.
 */
package com.jallazo.inblue.communication.vehicle.sdk.bleconnection;

public enum BleEvent {

    GATT_CONNECTED((byte) 0),
    GATT_DISCONNECTED((byte) 1),
    GATT_FAILED((byte) 2),
    GATT_DISCOVERED((byte) 3),
    GATT_DISCOVERY_FAILED((byte) 4),
    GATT_CHARACTERISTIC_SUBSCRIBED((byte) 5),
    GATT_CONNECTING((byte) 6),
    GATT_PAIRED_SUCCESS((byte) 7),
    GATT_PAIRED_FAILED((byte) 8),
    GATT_UNPAIRED((byte) 9),
    GATT_MTU_UPDATED((byte) 10);

    /**
     * Codes run 0 to 10 in declaration order, so each value equals the constant's ordinal.
     */
    private final byte value;

    BleEvent(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
