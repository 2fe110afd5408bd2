package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class VirtualKeyId
{
    private final static int CIDPU_LENGTH = 32;

    /**
     * localised key id
     */
    private final byte[] bytes;


    /**
     * copyOf pads with zeros or truncates to 32 bytes. Only fromBytes enforces the exact length,
     * and this package-private path does not.
     */
    VirtualKeyId(byte[] bytes)
    {
        this.bytes = Arrays.copyOf( bytes, CIDPU_LENGTH );
    }


    /**
     * Creates a new Cidpu
     * @param hex Hex string expected to be exactly 64 chars/32 bytes
     * @return Newly created cidpu
     * @throws IllegalArgumentException
     */
    public static VirtualKeyId fromString(String hex) throws IllegalArgumentException
    {
        // The hex string must decode to exactly 32 bytes, that is 64 hex characters, or fromBytes
        // throws.
        return fromBytes( Utils.hexStringToByteArray(hex) );
    }


    /**
     * Creates a cidpu from a device or key hex string
     * @param hex Hex string of 64 chars/32 bytes; may be null or empty (unpaired device)
     * @return Newly created cidpu, or null when hex is null or not a valid cidpu
     */
    public static VirtualKeyId fromCidpu(String hex)
    {
        if (hex == null) {
            return null;
        }
        try {
            return fromString(hex);
        } catch (RuntimeException e) {
            return null;
        }
    }


    /**
     * Creates a new cidpu
     * @param bytes Byte array expected to be exactly 32 bytes
     * @return Newly created cidpu
     * @throws IllegalArgumentException
     */
    public static VirtualKeyId fromBytes(byte[] bytes) throws IllegalArgumentException
    {
        if (bytes.length != CIDPU_LENGTH)
        {
            throw new IllegalArgumentException("Cidpu should be " + CIDPU_LENGTH + " bytes, " + bytes.length + " provided");
        }

        return new VirtualKeyId(bytes);
    }


    /**
     * Returns CIDPU as byte array
     * @return Cidpu as bytes
     */
    public byte[] getBytes()
    {
        // Returns a copy of fixed length 32, so callers cannot modify the id.
        return Arrays.copyOf(bytes, CIDPU_LENGTH);
    }


    @Override
    public String toString()
    {
        return Utils.byteArrayToHexString(bytes);
    }


}
