/*
 * Byte 0 of a manufacturer data field holds the protocol version, and a five-byte header ends with
 * the status byte. parseScanResponse splits the bytes after that header into a random value and a
 * partial crypted id for the version-specific parsers.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser;

import java.util.Arrays;

public abstract class AdvertisingParser {
  protected static final int STATUS_OFFSET = 4;
  protected static final int ANTENNA_ID_AND_MODE_OFFSET = 1;
  protected static final int RESYNCHRO_OFFSET = 2;

  private static final int PROTOCOL_VERSION_OFFSET = 0;
  private static final int HEADER_SIZE = STATUS_OFFSET + 1;

  /**
   * Extract protocol from a full manufacturer data field
   *
   * @param manufacturerData data field from manufacturer
   * @return protocol version as a byte
   */
  public static byte getProtocolVersion(byte[] manufacturerData) {
    return manufacturerData[PROTOCOL_VERSION_OFFSET];
  }

  protected static ScanResponse parseScanResponse(byte[] data, int responseLength, int randomValueLength)
      throws IllegalArgumentException {
    if (data.length - HEADER_SIZE < responseLength) {
      throw new IllegalArgumentException("Scan response data should be at least " + responseLength + " bytes");
    }
    // In the V2 case, responseLength 16 and randomValueLength 9 make random bytes 5 to 13 and the
    // response bytes 14 to 20, so data must be at least 21 bytes long.
    int resOffset = HEADER_SIZE + randomValueLength;
    byte[] random = Arrays.copyOfRange(data, HEADER_SIZE, resOffset);
    byte[] resp = Arrays.copyOfRange(data, resOffset, responseLength + HEADER_SIZE);
    return new ScanResponse(random, resp);
  }
}
