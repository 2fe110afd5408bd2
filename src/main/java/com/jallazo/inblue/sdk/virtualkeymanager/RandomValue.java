/*
 * Holds a copy of a random value of 8 or 9 bytes, the two lengths that CryptedId.derive accepts.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

public class RandomValue
{
    static final int SHORT_LENGTH = 8;
    static final int LONG_LENGTH = 9;

    /**
     * Random value returned in request
     */
    private final byte[] bytes;


    public RandomValue(byte[] random)
    {
        // Any other length throws IllegalArgumentException, and a null array throws
        // NullPointerException at this length check.
        if ((random.length != LONG_LENGTH) && (random.length !=SHORT_LENGTH) )
        {
            throw new IllegalArgumentException("Invalid Random length in cryptedID");
        }

        this.bytes = Arrays.copyOf( random, random.length );
    }


    /**
     * Returns raw Random
     * @return Random bytes
     */
    public byte[] getBytes()
    {
        return Arrays.copyOf( bytes, bytes.length );
    }
}
