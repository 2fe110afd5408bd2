package com.jallazo.inblue.communication.vehicle.sdk.bleconnection;

/**
 * UUIDs of the InBlue GATT service offered by the vehicle: one service with a characteristic the
 * phone writes its packets to, and a notifying characteristic carrying the vehicle's packets.
 */
public final class BleUuids {

    /**
     * The three InBlue UUIDs differ only in the end of the first group: 0001 service, 0002 write,
     * 0003 read.
     */
    public static final String SERVICE_UUID = "6e4a0001-7c2b-4d8e-9a51-3f0b1c6d2e90";
    public static final String WRITE_CHARACTERISTIC_UUID = "6e4a0002-7c2b-4d8e-9a51-3f0b1c6d2e90";
    public static final String READ_CHARACTERISTIC_UUID = "6e4a0003-7c2b-4d8e-9a51-3f0b1c6d2e90";
    /**
     * Standard Client Characteristic Configuration Descriptor, written to enable notifications.
     */
    public static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Holds constants only; never instantiated.
     */
    private BleUuids() {
    }
}
