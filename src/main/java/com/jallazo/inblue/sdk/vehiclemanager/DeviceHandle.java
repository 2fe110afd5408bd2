package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;

/**
 * Pairs a connection with some associated payload.
 */
public class DeviceHandle<T> {
    /**
     * May be null; getDevice checks for this.
     */
    private final InBlueConnection connection;
    private final T payload;

    /**
     * Initializes the handle with both the connection and some payload
     * @param connection nullable connection
     * @param payload some additional data
     */
    public DeviceHandle(InBlueConnection connection, T payload) {
        this.connection = connection;
        this.payload = payload;
    }

    /**
     * Device of the connection
     * @return null if there is no connection
     */
    public InBlueDevice getDevice() {
        if (connection != null) {
            // Read from the connection on every call; the device is not cached in the handle.
            return connection.getDevice();
        } else {
            return null;
        }
    }

    /**
     * @return the connection, may be null
     */
    public InBlueConnection getConnection() {
        return connection;
    }

    /**
     * @return the additional data
     */
    public T getPayload() {
        return payload;
    }
}
