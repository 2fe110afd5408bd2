/*
 * Holds a connection, an identifier string and the pairing event that concerns them, set once in
 * the constructor and read through getters so the three values travel together as one final,
 * unchangeable record.
 */
package com.jallazo.inblue.communication.vehicle.sdk.pairing;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;

public class PairingInfo {
    private final InBlueConnection connection;
    private final String identifier;
    private final InBlueComLib.PairingEvent event;

    public PairingInfo(InBlueConnection connection, String identifier, InBlueComLib.PairingEvent event) {
        this.connection = connection;
        this.identifier = identifier;
        this.event = event;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public String getIdentifier() {
        return identifier;
    }

    public InBlueComLib.PairingEvent getEvent() {
        return event;
    }
}
