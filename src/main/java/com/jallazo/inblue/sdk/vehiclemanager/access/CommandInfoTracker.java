/*
 * Records wall-clock timestamps across one command's lifecycle and builds a CommandInfo summary
 * from them. onCommandSent must come first because it clears the previous command's state. The
 * authenticating, authenticated and success calls then fill that state in before getLastInfo reads
 * it.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

public class CommandInfoTracker {
    private static final String TAG = "CommandInfoManager";

    private long    sentTime;
    private long    authenticatingTime;
    private long    authenticatedTime;
    private boolean success;

    private void reset() {
        LogManager.i(TAG, "reset");

        success = false;
        sentTime = 0L;
        authenticatingTime = 0L;
        authenticatedTime = 0L;
    }

    public void onAuthenticated() {
        authenticatedTime = System.currentTimeMillis();

        LogManager.i(TAG, "authenticated: " + authenticatedTime);
    }

    public void onAuthenticating() {
        authenticatingTime = System.currentTimeMillis();

        LogManager.i(TAG, "authenticating: " + authenticatingTime);
    }

    public void onCommandSent() {
        reset();

        sentTime = System.currentTimeMillis();

        LogManager.i(TAG, "cmdSent()" + sentTime);
    }

    public void onCommandSuccess() {
        LogManager.i(TAG, "cmdSuccess()");
        success = true;
    }
    
    public Vehicle.CommandInfo getLastInfo() {
        // Computed only after onCommandSuccess, otherwise -1. Example: authenticating at 1000 ms
        // and authenticated at 1250 ms gives 250.
        float authenticationTime = success ? (authenticatedTime - authenticatingTime) : -1;
        // The last argument is the time of this call, not the time of success.
        Vehicle.CommandInfo commandInfo = new Vehicle.CommandInfo(success,
                                                                  authenticationTime,
                                                                  sentTime,
                                                                  System.currentTimeMillis());

        LogManager.i(TAG, "getLastInfo(): " + commandInfo);
        return commandInfo;
    }
}
