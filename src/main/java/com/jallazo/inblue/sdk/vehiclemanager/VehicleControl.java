package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.sdk.Vehicle;

/**
 * The commands a vehicle can be sent through the vehicle manager.
 */
public interface VehicleControl {

    void startRfTest(Vehicle vehicle);

    void getTrxInfo(Vehicle vehicle);

    void lockUnlockTrunk(Vehicle vehicle);

    void openCloseTrunk(Vehicle vehicle);

    void onVehicleIdle(Vehicle vehicle);

    void unlockVehicle(Vehicle vehicle);

    void lockVehicle(Vehicle vehicle);

    void powerWindowUp(Vehicle vehicle);

    void powerWindowDown(Vehicle vehicle);

    void lockWindowUp(Vehicle vehicle);

    void panic(Vehicle vehicle);

    void preAuthenticate(Vehicle vehicle);

    void getPairedList(Vehicle vehicle);
}
