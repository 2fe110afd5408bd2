/*
 * Pairs an InBlueDevice with a 32-byte value, which toString shows as hex.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class PinRequest
{
    private static final int VALUE_LENGTH = 32;

    /**
     * Value. Expected to be exactly VALUE_LENGTH bytes.
     */
    private final byte[] value;

    /**
     * InBlue device associated with the value
     */
    private final InBlueDevice device;


    public PinRequest(InBlueDevice dev,byte[] value)
    {
        // copyOf fixes the length at 32: a 20-byte input gets 12 zero bytes appended, a longer one
        // is truncated, and a null value throws.
        this.value = Arrays.copyOf( value, VALUE_LENGTH );
        this.device = dev;
    }


    public byte[] getValue()
    {
        return Arrays.copyOf( value, VALUE_LENGTH );
    }


    public InBlueDevice getDevice()
    {
        return this.device;
    }

    @Override
    public String toString()
    {
        return Utils.byteArrayToHexString(value);
    }
}
