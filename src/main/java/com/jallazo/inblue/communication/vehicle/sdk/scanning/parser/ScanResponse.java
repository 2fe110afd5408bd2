package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser;

import java.util.Arrays;

/**
 * Generic scan response, as decoded from a manufacturer data field
 */
public final class ScanResponse {

  private final byte[] random;
  private final byte[] partialCryptedId;

  /**
   * Creates a scan response
   *
   * @param random            the random value extracted from received manufacturer data field
   * @param partialCryptedId the crypted partial id extracted from received manufacturer data field
   */
  public ScanResponse(byte[] random, byte[] partialCryptedId) {
    // Arrays are kept by reference, so changing the caller's array changes this response.
    this.random = random;
    this.partialCryptedId = partialCryptedId;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other == null || other.getClass() != ScanResponse.class) {
      return false;
    }
    ScanResponse scanResponse = (ScanResponse) other;

    // Compares contents, not array identity, matching hashCode.
    return Arrays.equals(this.random, scanResponse.getRandom()) && Arrays.equals(this.partialCryptedId, scanResponse.getPartialCryptedID());
  }

  /**
   * Get the crypted partial id extracted from received manufacturer data field
   *
   * @return byte array
   */
  public final byte[] getPartialCryptedID() {
    return partialCryptedId;
  }

  /**
   * Get the random value extracted from received manufacturer data field
   *
   * @return byte array
   */
  public final byte[] getRandom() {
    return random;
  }

  @Override
  public int hashCode() {
    // Hashes the concatenation of random and id, so a different split of the same bytes hashes the
    // same; equals still tells them apart.
    byte[] data = new byte[random.length + partialCryptedId.length];
    System.arraycopy(random, 0, data, 0, random.length);
    System.arraycopy(partialCryptedId, 0, data, random.length, partialCryptedId.length);
    return Arrays.hashCode(data);
  }

}
