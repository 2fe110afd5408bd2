package com.jallazo.inblue.communication.vehicle.sdk;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * Credential API used by the communication protocols to authenticate the phone towards a vehicle.
 * The implementation is given to {@link InBlueComLib} by the upper layer.
 */
public interface Credential {

    /**
     * Acknowledge the vehicle signature received in the first application message after the
     * challenge response.
     *
     * @param vehicleSign the content of the first application message
     * @return a Completable that completes once the acknowledgement is done
     */
    Completable acknowledgeChallengeResponse(byte[] vehicleSign);

    /**
     * Compute the response to a vehicle challenge.
     *
     * @param vehicleIdentifier     the vehicle cidpu as bytes
     * @param capsuleId             the security level
     * @param capsule               the challenge received from the vehicle
     * @param phase                 the command to perform
     * @param computationParameter1 the application id
     * @param computationParameter2 the pairing counter
     * @return an Observable emitting the challenge response
     */
    Observable<byte[]> getChallengeResponse(byte[] vehicleIdentifier, byte capsuleId, byte[] capsule, byte phase, byte computationParameter1, byte computationParameter2);

    /**
     * Get the derivation parameters sent to the vehicle in the Trans frame.
     *
     * @param vehicleIdentifier the vehicle cidpu as bytes
     * @param capsuleId         the application id
     * @param phase             the security level
     * @return an Observable emitting the derivation parameters
     */
    Observable<byte[]> getDerivationParameters(byte[] vehicleIdentifier, byte capsuleId, byte phase);
}
