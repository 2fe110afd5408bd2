package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v4;

import com.jallazo.inblue.utils.sdk.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents the encrypted ID as meant in the InBlue protocol v4.
 */
public class CryptedId {
    private static final String TAG = "IBL/CryptedId";
    static final int FULL_LENGTH = 7;
    /**
     * The short form matches an 8-byte random and the full form a 9-byte random; any other length
     * is rejected.
     */
    static final int SHORT_LENGTH = 4;
    private static final int AES_BLOCK_SIZE = 16;
    private static final int PAYLOAD_OFFSET = 2; // offset of the ID in the encrypted block
    /**
     * Fills an 8-byte random up to one 16-byte AES block; vehicle and phone must use the same
     * bytes or no ID will ever match.
     */
    private static final byte[] PADDING = {-68, 20, 83, 86, -70, -2, 0, 40};
    private final byte[] idBytes;

    /**
     * Creates a {@link CryptedId} from a 7-byte or 4-byte payload from the advertising frame.
     */
    public CryptedId(byte[] payload) {
        if (payload == null) {
            throw new IllegalStateException("Null response byte array");
        }
        if (payload.length == FULL_LENGTH) {
            // The payload is copied, so changes the caller later makes to its array do not affect
            // equality.
            idBytes = Arrays.copyOf(payload, FULL_LENGTH);
        } else if (payload.length == SHORT_LENGTH) {
            idBytes = Arrays.copyOf(payload, SHORT_LENGTH);
        } else {
            throw new IllegalStateException("Bad length for response array:" + payload.length
                    + ", should be: " + FULL_LENGTH);
        }
    }

    private static byte[] encryptWithRandom(byte[] cidpu, RandomValueFromVehicle random) {
        //Encryption of Random with CIDPU as key using aes-128
        byte[] aes128Cidpu;
        byte[] aes128Random;

        // A 9-byte random is filled to 16 bytes with the complements of its first 7 bytes:
        // block[9+i] = ~block[i] for i in 0..6.
        if (random.getBytes().length == 9) {
            aes128Random = new byte[AES_BLOCK_SIZE];
            System.arraycopy(random.getBytes(), 0, aes128Random, 0, random.getBytes().length);
            for (int i = 0; i < 7; i++) {
                aes128Random[9 + i] = (byte) ~aes128Random[i];
            }
            // Only the first 16 bytes of the CIDPU serve as the AES key; a shorter CIDPU leaves
            // zero padding, which makes a wrong key.
            aes128Cidpu = aesEncrypt(Arrays.copyOfRange(cidpu, 0, AES_BLOCK_SIZE), aes128Random);
            // Get only 7 bytes starting at offset 2
            return Arrays.copyOfRange(aes128Cidpu, PAYLOAD_OFFSET, PAYLOAD_OFFSET + FULL_LENGTH);
        } else if (random.getBytes().length == 8) {
            aes128Random = Utils.concat(random.getBytes(), PADDING);
            aes128Cidpu = aesEncrypt(Arrays.copyOfRange(cidpu, 0, AES_BLOCK_SIZE), aes128Random);
            // Get only 4 bytes starting at offset 2
            return Arrays.copyOfRange(aes128Cidpu, PAYLOAD_OFFSET,
                    PAYLOAD_OFFSET + SHORT_LENGTH);
        } else {
            throw new IllegalArgumentException("Invalid Random length");
        }
    }

    /**
     * Performs a AES encryption of 128 bits (16 bytes) from a 128 bits (16 bytes) key
     *
     * @param key   The AES key
     * @param field The 16-byte field to encrypt
     * @return Encrypted field
     * @throws RuntimeException if the {@code field} or the {@code key} is not exactly 16
     *         bytes long
     */
    private static byte[] aesEncrypt(byte[] key, byte[] field) {
        try {
            // A single 16-byte block is encrypted with no padding, so the field must be exactly
            // one block.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return cipher.doFinal(field);
        } catch (IllegalBlockSizeException | BadPaddingException |
                InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Checked crypto failures are wrapped unchecked, and only the message is kept.
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }

    /**
     * Builds the {@link CryptedId} corresponding to the given CIDPU and Random.
     *
     * @param cidpu  vehicle ID as stored on the app.
     * @param random Random value sent by the vehicle.
     * @return The {@link CryptedId} corresponding to the parameters.
     */
    public static CryptedId fromCidpuAndRandom(byte[] cidpu, RandomValueFromVehicle random) {
        return new CryptedId(encryptWithRandom(cidpu, random));
    }

    /**
     * hashCode is not overridden, so instances do not work as keys in hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj != null && obj.getClass() == getClass()) {
            final CryptedId other = (CryptedId) obj;
            return Arrays.equals(idBytes, other.idBytes);
        }
        return false;
    }

    /**
     * Returns a copy so the caller cannot modify the stored ID.
     */
    public byte[] getBytes() {
        return Arrays.copyOf(idBytes, idBytes.length);
    }
}
