/*
 * Pairs a raw status byte with a PinError decoded from an error byte.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

public class PinCodeResponse
{
    public enum PinError
    {

        NO_ERRROR (0),
        WRONG_PIN (1),
        PIN_BLOCKED (2),
        OTHER_ERROR(3),
        PIN_NOT_SET (4);

        private int code;

        PinError(int code)
        {
            this.code = code;
        }
    }

    private final byte status;
    private final PinError error;


    PinCodeResponse(byte status, byte error)
    {
        this.status = status;
        PinError ecb;
        // The error byte is used as an ordinal, so values 0 to 4 map in declaration order. Any
        // other value, including negative bytes such as 0x80, falls back to OTHER_ERROR.
        try {ecb = PinError.values()[error];} catch (Exception ex) {ecb = PinError.OTHER_ERROR;}
        this.error = ecb;
    }


    public PinError getError()
    {
        return error;
    }


    public byte getStatus()
    {
        return status;
    }
}
