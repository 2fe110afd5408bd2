/*
 * Supplies a stream of PIN requests used for vehicle access.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.virtualkeymanager.PinRequest;

import io.reactivex.Observable;

public interface AccessSource {

    Observable<PinRequest> getAccessStream();
}
