/*
 * Holds a name and three byte arrays that callers assemble through Builder and then build. The
 * package-private getters hand out the stored arrays as they are.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

public class OfflineKey
{
    private static final String TAG = "OfflineKey";

    private String name;

    private byte[] firstBytes;

    private byte[] secondBytes;

    private byte[] thirdBytes;


    private OfflineKey(Builder builder)
    {
        this(builder.name, builder.firstBytes, builder.secondBytes, builder.thirdBytes);
    }


    private OfflineKey(String name, byte[] firstBytes, byte[] secondBytes, byte[] thirdBytes)
    {
        // new String throws NullPointerException when the builder's name was never set, so name
        // must be called before build.
        this.name = new String(name);
        this.firstBytes =  firstBytes;
        this.secondBytes = secondBytes;
        this.thirdBytes = thirdBytes;
    }


    byte[] getSecondBytes()
    {
        return secondBytes;
    }


    byte[] getFirstBytes()
    {
        return firstBytes;
    }


    String getName()
    {
        return name;
    }


    byte[] getThirdBytes()
    {
        return thirdBytes;
    }

    public static class Builder
    {
        private String name;
        private byte[] firstBytes;
        private byte[] secondBytes;
        private byte[] thirdBytes;


        /**
         * Each setter copies its argument and returns the builder for chaining; a null argument
         * throws NullPointerException.
         */
        public Builder name(String name)
        {
            this.name = new String(name);
            return this;

        }

        public Builder firstBytes(byte[] firstBytes)
        {
            this.firstBytes = Arrays.copyOf(firstBytes,firstBytes.length);
            return this;
        }

        public Builder secondBytes(byte[] secondBytes)
        {
            this.secondBytes = Arrays.copyOf(secondBytes,secondBytes.length);
            return this;
        }

        public Builder thirdBytes(byte[] thirdBytes)
        {
            this.thirdBytes = Arrays.copyOf(thirdBytes,thirdBytes.length);
            return this;
        }


        /**
         * Byte arrays left unset reach the key as null; only the name is required.
         */
        public OfflineKey build()
        {
            return new OfflineKey(this);
        }
    }
}
