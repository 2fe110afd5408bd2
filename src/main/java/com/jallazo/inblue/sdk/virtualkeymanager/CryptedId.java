/*
 * Derives a short identifier from a VirtualKeyId and a RandomValue. create calls derive, which
 * AES-encrypts one 16-byte block under the first 16 key bytes and keeps the encrypted bytes
 * starting at offset 2. A 9-byte random yields a 7-byte identifier and an 8-byte random yields a
 * 4-byte one. Instances hold a private copy of their bytes and compare by content.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptedId
{
    private static final String TAG = "InBlue.CryptedId";

    /**
     * Output lengths of the long and short derivations; the constructor rejects any other length.
     */
    static final int FULL_LENGTH = 7;
    static final int SHORT_LENGTH = 4;

    private static final int KEY_LENGTH = 16;
    /**
     * Index of the first encrypted byte that derive keeps, so bytes 0 and 1 of the cipher block
     * are dropped.
     */
    private static final int OFFSET = 2;
    /**
     * Fixed suffix appended to a short random to fill one AES block
     */
    private static final byte[] SUFFIX = new byte[]
        {
            (byte)0xbc, (byte)0x14, (byte)0x53, (byte)0x56, (byte)0xba, (byte)0xfe, 0x00, 0x28
        };

    /**
     * Result of the triangulation function. Can be short or long
     */
    private final byte[] bytes;


    /**
     * Only 7-byte or 4-byte arrays are accepted; null or any other length throws
     * IllegalStateException, and the accepted array is copied.
     */
    public CryptedId( byte[] response )
    {
        if (response == null)
        {
            throw new IllegalStateException("Null response byte array");
        }

        if (response.length == FULL_LENGTH)
        {
            this.bytes = Arrays.copyOf(response, FULL_LENGTH);
        }
        else if (response.length == SHORT_LENGTH)
        {
            this.bytes = Arrays.copyOf(response, SHORT_LENGTH);
        }
        else
        {
            throw new IllegalStateException("Bad length for response array:"+response.length+", should be: "+ FULL_LENGTH);
        }
    }


    private static byte[] derive(VirtualKeyId virtualKeyId, RandomValue random)
    {
        final byte[] result;
        final byte[] key;
        final byte[] data;
        final byte[] dataM;

        // Long case: the 9 random bytes fill positions 0 to 8, and positions 9 to 15 get the
        // bitwise complement of bytes 0 to 6, which gives exactly one 16-byte block. For example,
        // a random starting with 0x00 puts 0xFF at position 9.
        if(random.getBytes().length == RandomValue.LONG_LENGTH)
        {
            data = new byte[KEY_LENGTH];

            System.arraycopy( random.getBytes(), 0, data, 0, random.getBytes().length );

            for (int i = 0; i < FULL_LENGTH; ++i)
            {
                data[i + (KEY_LENGTH - FULL_LENGTH)] = (byte) (~data[i]);
            }

            // Only the first 16 of the 32 id bytes are used, so AES runs with a 128-bit key; the
            // result keeps cipher bytes 2 through 8.
            key = Arrays.copyOfRange( virtualKeyId.getBytes(), 0, KEY_LENGTH);

            dataM = encryptAes( key, data );

            result = Arrays.copyOfRange( dataM, OFFSET, FULL_LENGTH + OFFSET );
        }
        else if(random.getBytes().length == RandomValue.SHORT_LENGTH)
        {
            key = Arrays.copyOfRange( virtualKeyId.getBytes(), 0, KEY_LENGTH);

            // Short case: the 8 random bytes plus the 8-byte SUFFIX make one 16-byte block, of
            // which bytes 2 through 5 are kept.
            dataM = encryptAes( key, Utils.concat(random.getBytes(), SUFFIX) );

            result = Arrays.copyOfRange(dataM, OFFSET, SHORT_LENGTH + OFFSET);
        }
        else
        {
            throw new IllegalArgumentException("Invalid Random length");
        }

        return result;
    }


    /**
     * Runs AES in ECB mode without padding, so the data must be a multiple of 16 bytes; derive
     * always passes exactly 16. Checked crypto exceptions are rethrown unchecked, carrying only
     * their message.
     */
    private static byte[] encryptAes(byte[] key, byte[] data)
    {
        byte[] result=null;

        try
        {
            Cipher cypher = Cipher.getInstance("AES/ECB/NoPadding");
            cypher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            result = cypher.doFinal(data);
        }
        catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            throw new RuntimeException("AES initialisation error: "+e.getMessage());
        }

        return result;
    }


    /**
     * Creates a new crypted ID
     * @param cidpu Cidpu to be used as base
     * @param random Random value
     * @return A new hashed byte array
     */
    public static CryptedId create( VirtualKeyId cidpu, RandomValue random )
    {
        final byte[] hashed = derive(cidpu, random);

        return new CryptedId( hashed );
    }


    /**
     ** Returns cryptedID as byte array
     ** @return CryptedID as bytes
     **/
    public byte[] getBytes()
    {
        return Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if ( (obj == null) || (obj.getClass() != getClass()) )
        {
            return false;
        }

        CryptedId id = (CryptedId)obj;

        // Equality is by byte content, so a derived value can be checked against a received one of
        // the same length.
        return Arrays.equals( bytes, id.bytes );
     }
}
