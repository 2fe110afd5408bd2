/*
 * Asks the native connector to fill a five-byte buffer with device capability flags and turns each
 * byte into a boolean argument of a Capabilities object, returning null when the connector reports
 * an error code.
 */
package com.jallazo.inblue.utils.sdk.api;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

/**
 * Introspection on system capabilities interface.
 */
public class InBlueCapabilities implements ICapabilities {

    @Override
    public Capabilities getDeviceCapabilities() throws Exception {
        LogManager.i("UtilsService", "getDeviceCapabilities()");
        // Each index maps in order to one Capabilities constructor argument.
        byte[] capabilities = new byte[5];
        try {
            int err = (Connector.getDeviceCapabilities(capabilities));
            // Any nonzero status yields null rather than an exception.
            if (err != 0) {
                return null;
            } else
                return new Capabilities(
                        Utils.byteToBoolean(capabilities[0]),
                        Utils.byteToBoolean(capabilities[1]),
                        Utils.byteToBoolean(capabilities[2]),
                        Utils.byteToBoolean(capabilities[3]),
                        Utils.byteToBoolean(capabilities[4]));
        } catch (Exception e) {
            // Only the message survives; the original exception type and stack trace are dropped.
            throw new Exception(e.getMessage());
        }
    }

}
