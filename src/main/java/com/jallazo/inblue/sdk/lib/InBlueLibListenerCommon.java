/*
 * Callbacks through which the library reports initialization, key loading progress, errors,
 * vehicle list updates and state changes to its host.
 */
package com.jallazo.inblue.sdk.lib;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;

import java.util.List;

public interface InBlueLibListenerCommon
{
    void onInitSuccess();
    void onKeyLoading(InBlueLib.KeyStatus status);
    void onError(InBlueLib.Error errorCode);
    void onUpdate(List<? extends Vehicle> vehicles);
    void onStateHasChanged(InBlueLib.State state);
}
