/*
 * Wraps the bytes that fromHex decodes from a hex string, and toString turns them back into hex.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class HexValue
{
    /**
     * Bytes value
     */
    private final byte[] bytes;


    private HexValue(byte[] bytes)
    {
        this.bytes = bytes;
    }


    public static HexValue fromHex(String hex)
    {
        byte[] bytes = Utils.hexStringToByteArray(hex);
        return new HexValue(bytes);
    }


    /**
     * Returns value as byte array
     * @return Value as bytes
     */
    byte[] getBytes()
    {
        // Returns a copy so callers cannot change the held bytes.
        return Arrays.copyOf(bytes, bytes.length);
    }


    public String toString()
    {
        return Utils.byteArrayToHexString(bytes);
    }


}
