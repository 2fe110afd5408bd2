package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

/**
 * Immutable holder: bytes are copied on the way in and on the way out.
 */
public final class OpaqueBytes
{
    /**
     * Bytes
     */
    private final byte[] bytes;


    private OpaqueBytes(byte[] bytes)
    {
        // A null array throws NullPointerException here, not the IllegalArgumentException that is
        // declared.
        this.bytes = Arrays.copyOf( bytes, bytes.length );
    }


    /**
     * Creates a new instance holding a copy of the given bytes
     * @param bytes Byte array to copy
     * @return Newly created instance
     * @throws IllegalArgumentException
     */
    public static OpaqueBytes of(byte[] bytes) throws IllegalArgumentException
    {
        return new OpaqueBytes(bytes);
    }


    /**
     * Returns a copy of the bytes
     * @return Bytes
     */
    byte[] getBytes()
    {
        return Arrays.copyOf(bytes, bytes.length);
    }

}
