package com.jallazo.inblue.sdk.vehiclemanager.keys;

/**
 * Pairing progress of a vehicle, as published on the pairing event stream.
 */
public enum PairingStatus {
    PAIRING_IN_PROGRESS,
    PAIRING_SUCCESS,
    UNPAIRED
}
