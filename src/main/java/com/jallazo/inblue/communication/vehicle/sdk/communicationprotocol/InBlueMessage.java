/*
 * Bundles a payload received from the vehicle with the connection and application id it arrived
 * on; CommunicationProtocol builds one in onReceivedAppData and publishes it to app-data
 * subscribers.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.utils.sdk.Utils;

/**
 * Wraps all info about a received message from the vehicle
 */
@SuppressWarnings("unused")
public class InBlueMessage {

    private final InBlueConnection connection;
    private final InBlueComLib.ApplicationId applicationId;
    private final byte[] data;

    /**
     * Package-private, so only classes in this package create messages; onReceivedAppData passes
     * its connection only after checking it is non-null.
     */
    InBlueMessage(final InBlueConnection connection, final InBlueComLib.ApplicationId applicationId, final byte[] data) {
        this.connection = connection;
        this.applicationId = applicationId;
        this.data = data;
    }

    public InBlueComLib.ApplicationId getApplicationId() {
        return applicationId;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Reads the MAC address through connection.getDevice(), so it relies on the non-null
        // connection given at construction.
        return "Connected device: " + this.connection.getDevice().getMacAddress() + ", Application ID: " + this.applicationId + ", Data: " + Utils.getHexString(this.data);
    }
}
