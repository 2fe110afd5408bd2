package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v2;

import java.util.Arrays;

/**
 * Represents the random data used to decode an encrypted id
 */
public class RandomValueFromVehicle {
  static final int LONG_LENGTH = 9;
  static final int SHORT_LENGTH = 8;

  private final byte[] bytes;

  /**
   * Creates a random value from a byte array
   *
   * @param bytes a byte array with length being either RandomValueFromVehicle.SHORT_LENGTH or RandomValueFromVehicle.LONG_LENGTH
   */
  public RandomValueFromVehicle(byte[] bytes) {
    // Only 8 or 9 bytes are accepted; these decide which CryptedId derivation is used.
    if (bytes.length != RandomValueFromVehicle.LONG_LENGTH && bytes.length != RandomValueFromVehicle.SHORT_LENGTH) {
      throw new IllegalArgumentException("Invalid Random length in cryptedID");
    }
    this.bytes = Arrays.copyOf(bytes, bytes.length);
  }

  public byte[] getBytes() {
    // Returns a copy so callers cannot change the stored random.
    return Arrays.copyOf(bytes, bytes.length);
  }
}
