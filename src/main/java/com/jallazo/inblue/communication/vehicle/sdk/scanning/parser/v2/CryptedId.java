package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v2;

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
 * Represents the encrypted id received from a vehicle
 */
public class CryptedId {
  static final int SHORT_LENGTH = 4;
  static final int FULL_LENGTH = 7;
  private static final int BLOCK_SIZE = 16;
  private static final int RESULT_OFFSET = 2;
  private static final byte[] KEY_SUFFIX = {(byte) 0xbc, 0x14, 0x53, 0x56, (byte) 0xba, (byte) 0xfe, 0x00, 0x28};
  private static final String TAG = "IBL/CryptedId";

  private final byte[] bytes;

  /**
   * Creates a CryptedId from a byte array
   *
   * @param bytes a 7-byte or 4-byte array
   */
  public CryptedId(byte[] bytes) {

    if (bytes == null) {
      throw new IllegalStateException("Null response byte array");
    }
    // The 7-byte form matches a 9-byte random and the 4-byte form an 8-byte random; any other
    // length is rejected.
    if (bytes.length == CryptedId.FULL_LENGTH) {
      // Copied so later changes to the caller's array cannot alter this id.
      this.bytes = Arrays.copyOf(bytes, CryptedId.FULL_LENGTH);
    } else if (bytes.length == CryptedId.SHORT_LENGTH) {
      this.bytes = Arrays.copyOf(bytes, CryptedId.SHORT_LENGTH);
    } else {
      throw new IllegalStateException("Bad length for response array:" + bytes.length + ", should be: " + FULL_LENGTH);
    }
  }

  private static byte[] deriveCryptedBytes(byte[] cidpu, RandomValueFromVehicle RandomInlineNotInline) {
    // 9 random bytes plus 7 one's-complement bytes fill exactly one 16-byte AES block.
    if (RandomInlineNotInline.getBytes().length == RandomValueFromVehicle.LONG_LENGTH) {
      byte[] input = new byte[BLOCK_SIZE];
      System.arraycopy(RandomInlineNotInline.getBytes(), 0, input, 0, RandomInlineNotInline.getBytes().length);

      // The block is completed with the 1-complement of the first random bytes
      for (int i = 0; i < CryptedId.FULL_LENGTH; i++) {
        // Takes the complement of random bytes 0 to 6 into positions 9 to 15.
        input[i + RandomValueFromVehicle.LONG_LENGTH] = (byte) (~input[i] & 0xFF);
      }

      // 1st argument of AES encrytion is the key (Cidpu, cropped or zero-padded to 16 bytes)
      byte[] key = Arrays.copyOfRange(cidpu, 0, BLOCK_SIZE);
      byte[] cipherText = encryptAes(key, input);
      // Keeps ciphertext bytes 2 to 8, giving the 7-byte id to compare with the advertised one.
      return Arrays.copyOfRange(cipherText, RESULT_OFFSET, RESULT_OFFSET + CryptedId.FULL_LENGTH);
    }
    if (RandomInlineNotInline.getBytes().length == RandomValueFromVehicle.SHORT_LENGTH) {
      byte[] key = Arrays.copyOfRange(cidpu, 0, BLOCK_SIZE);
      // 8 random bytes plus the 8-byte fixed suffix make one 16-byte block, as NoPadding ECB
      // requires.
      byte[] input = Utils.concat(RandomInlineNotInline.getBytes(), KEY_SUFFIX);
      byte[] cipherText = encryptAes(key, input);
      // Keeps ciphertext bytes 2 to 5 for the short 4-byte id.
      return Arrays.copyOfRange(cipherText, RESULT_OFFSET, RESULT_OFFSET + CryptedId.SHORT_LENGTH);
    }
    throw new IllegalArgumentException("Invalid Random length");
  }

  private static byte[] encryptAes(byte[] key, byte[] input) {
    try {
      // ECB without padding encrypts exactly one block here, so input must be a multiple of 16
      // bytes or doFinal throws.
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
      cipher.init(Cipher.ENCRYPT_MODE, aesKey);
      return cipher.doFinal(input);
    } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
      // Checked crypto failures become an unchecked exception and escape through the matching
      // loop.
      throw new RuntimeException("AES initialisation error: " + e.getMessage());
    }
  }

  /**
   * Instantiates a CryptedId object from a Cidpu and a random value
   *
   * @param cidpu  byte array
   * @param random random value contained in the manufacturer data field
   * @return the crypted id derived from the Cidpu and the random value
   */
  public static CryptedId fromCidpuAndRandom(byte[] cidpu, RandomValueFromVehicle random) {
    byte[] result = deriveCryptedBytes(cidpu, random);
    return new CryptedId(result);
  }

  @Override public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other == null || other.getClass() != getClass()) {
      return false;
    }
    CryptedId cryptedId = (CryptedId) other;
    // Ids of different lengths never compare equal.
    return Arrays.equals(bytes, cryptedId.bytes);
  }

  public byte[] getBytes() {
    return Arrays.copyOf(bytes, bytes.length);
  }

}
