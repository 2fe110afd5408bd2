package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Holds a 16-byte value. fromHex checks the length, but fromBytes and the constructor silently pad
 * or truncate to 16.
 */
public class PairingData
{
    private static final int LENGTH = 16;
    /**
     *  sidpu
     */
    private final byte[] bytes;


    PairingData(byte[] bytes)
    {
        this.bytes = Arrays.copyOf(bytes, LENGTH );
    }


    /**
     * Creates a new sidpu
     * @param hex Hex string expected to be exactly 32 chars/ 16 bytes
     * @return Newly created sidpu
     * @throws IllegalArgumentException
     */
    public static PairingData fromHex(String hex) throws IllegalArgumentException
    {
        final byte[] bytes = Utils.hexStringToByteArray(hex);
        if (bytes.length != LENGTH)
        {
            throw new IllegalArgumentException("Sidpu should be " + LENGTH + " bytes, " + bytes.length + " provided");
        }

        return new PairingData( bytes);
    }


    /**
     * Creates a new sidpu
     * @param bytes Byte array expected to be exactly 16 bytes
     * @return Newly created sidpu
     * @throws IllegalArgumentException
     */
    public static PairingData fromBytes(byte[] bytes) throws IllegalArgumentException
    {
        // No length check here: a short array is padded with zeros, a long one is cut to 16 bytes.
        return new PairingData(bytes);
    }


    /**
     * Returns SIDPU as byte array
     * @return Sidpu as bytes
     */
    public byte[] getBytes()
    {
        return Arrays.copyOf(bytes, LENGTH);
    }


    @Override
    public String toString()
    {
        return Utils.byteArrayToHexString(bytes);
    }


}
