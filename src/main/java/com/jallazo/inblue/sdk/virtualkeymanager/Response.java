package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

public class Response
{
    /**
     * Calculation result
     */
    private final byte[] bytes;


    /**
     * Null input is rejected, and the copy keeps the caller from changing the stored result later.
     */
    Response(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalStateException("Null response byte array");
        }

        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }


    /**
     * Return Result of the Cryptographic Function
     * @return Byte array containing crypt function result
     */
    public byte[] getBytes()
    {
        return Arrays.copyOf(bytes, bytes.length);
    }
}
