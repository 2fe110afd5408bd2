package com.jallazo.inblue.sdk.service;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.keys.PairingStatus;

import java.util.List;

/**
 * This interface defines the possible callback methods that can be triggered by {@link CallbackBroadcaster}
 */
public interface ServiceCallback {

    /**
     * This method is called after the service has been successfully initialized.
     */
    void onInitSuccess();

    /**
     * This method is called with the loading status of a key.
     */
    void onKeyLoading(InBlueLib.KeyStatus keyStatus);

    /**
     * This method is called when an error occurs when using the service.
     *
     * @param error The encountered error
     */
    void onError(InBlueLibError error);

    /**
     * This method is called when the state of the InBlue Lib service has changed.
     *
     * @param state The state of the InBlue Lib service
     */
    void onStateChanged(InBlueState state);

    /**
     * Callback when a pin code is requested for a vehicle.
     *
     * @param vehicle The vehicle concerned.
     */
    void onPinCodeRequested(VehicleView vehicle);

    /**
     * Callback for pairing events.
     *
     * @param pairingEvent The status of the pairing request
     */
    void onPairingEvent(PairingStatus pairingEvent);

    /**
     * Callback with the updated vehicles.
     *
     * @param vehicleList List of vehicles newly updated.
     */
    void onUpdate(List<VehicleView> vehicleList);
}
