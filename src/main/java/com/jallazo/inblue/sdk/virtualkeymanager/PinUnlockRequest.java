/*
 * Validates a six-character PIN at construction and exposes it as bytes.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

public class PinUnlockRequest
{
    private static final int PIN_LENGTH = 6;

    /**
     * PIN code
     */
    private final String pin;


    public PinUnlockRequest(String pin)
    {
        if (pin == null)
        {
            throw new IllegalArgumentException("PIN Code NULL");
        }

        // The check counts characters, not bytes, and getBytes uses the platform default charset,
        // so non-ASCII characters can yield more than six bytes.
        if (pin.length() != PIN_LENGTH)
        {
            throw new IllegalArgumentException("PIN Code should be " + PIN_LENGTH + ", " + pin.length() + " provided");
        }

        this.pin = pin;
    }


    public byte[] getBytes()
    {
        return pin.getBytes();
    }
}
