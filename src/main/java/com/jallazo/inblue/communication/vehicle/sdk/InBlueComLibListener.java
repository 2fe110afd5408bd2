package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * Used by framework to send information to the user (app)
 */
public interface InBlueComLibListener {
    /**
     * Called for each connection status change, after the error mapper has recorded the new
     * status.
     */
    void onConnectionEvent(InBlueConnection connection);

    void onError(InBlueComLib.Error error);

    /**
     * Called for every scan result, whether or not the device is range-monitored.
     */
    void onScanEvent(InBlueDevice device);

    void onDeviceStatusEvent(InBlueDevice event);

    /**
     * Called when data are received async
     * @param connection The connection on which the data are received
     * @param appId the application Id of the data received
     * @param data The data managed
     */
    void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId appId, byte[] data);

    void onPairingEvent(InBlueConnection connection, String deviceName, InBlueComLib.PairingEvent event);
}
