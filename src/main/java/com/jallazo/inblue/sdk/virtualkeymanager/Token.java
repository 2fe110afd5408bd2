package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

public class Token
{
    /**
     * Parameter Derivation result -/- Random
     */
    private final byte[] bytes;


    /**
     * Copies the input, so later changes to the caller's array have no effect.
     */
    Token(byte[] bytes)
    {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }


    /**
     * Returns Result of Parameter Derivation
     * @return Byte array containing derived parameters
     */
    public byte[] getBytes()
    {
        return Arrays.copyOf(bytes, bytes.length);
    }
}
