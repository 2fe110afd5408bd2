package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v2.AdvertisingParserV2;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v3.AdvertisingParserV3;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v4.AdvertisingParserV4;

import java.util.ArrayList;

/**
 * This class allows to parse manufacturer data received from an advertising signal and returns a ScanInfo object containing the information
 */
public final class AdvertisingInfo {

  private static final String TAG = "IBL/AdvertisingInfo";

  /**
   * Parse a manufacturer data structure and find if its crypted id matches a Cipdu from a list
   *
   * @param manufacturerData the field received from scan response
   * @param cidpuList        the list of Cidpus to be tested against the manufacturer data
   * @return the Cidpu that corresponds to this manufacturer data among the list, empty string if none matches
   * @throws IllegalArgumentException if the protocol version is unknown
   */
  public static String getMatchingCidpu(
      byte[] manufacturerData, ArrayList<String> cidpuList) throws IllegalArgumentException{
    // Reads byte 0 before any length check, so a null or empty array fails here with a
    // NullPointerException or ArrayIndexOutOfBoundsException rather than an
    // IllegalArgumentException.
    byte protocolVersion = AdvertisingParser.getProtocolVersion(manufacturerData);
    switch (protocolVersion) {
      case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2:
        return AdvertisingParserV2.getMatchingCidpu(manufacturerData, cidpuList);
      case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V3:
      // Version 3 with the top bit set goes to the same V3 parser.
      case ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE:
        return AdvertisingParserV3.getMatchingCidpu(manufacturerData, cidpuList);
      case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V4:
        return AdvertisingParserV4.getMatchingCidpu(manufacturerData, cidpuList);
      default:
        // The byte is formatted in hex, e.g. 0x05 gives "Unknown protocol version: 05".
        throw new IllegalArgumentException("Unknown protocol version: " + String.format("%02X", protocolVersion));
    }
  }

  /**
   * Parse a manufacturer data structure and return corresponding {@link ScanInfo} instance
   *
   * @param manufacturerData a field received from scan response
   * @param cidpu            the cidpu used for protocol versions 3 and 4
   * @return a {@link ScanInfo} instance
   * @throws IllegalArgumentException if input manufacturerData is data invalid
   */
  public static ScanInfo parseManufacturerData(byte[] manufacturerData, String cidpu) throws IllegalArgumentException {
    if (manufacturerData == null) {
      throw new IllegalArgumentException("Manufacturer data field is null");
    }
    // Five bytes is the common header, version through status, that every parser reads from.
    if (manufacturerData.length < 5) {
      throw new IllegalArgumentException("Manufacturer data field is too short");
    }
    byte protocolVersion = AdvertisingParser.getProtocolVersion(manufacturerData);
    switch (protocolVersion) {
      case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2:
        return AdvertisingParserV2.parseManufacturerData(manufacturerData);
      case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V3:
      case ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE:
        return AdvertisingParserV3.parseManufacturerData(manufacturerData, cidpu);
      case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V4:
        return AdvertisingParserV4.parseManufacturerData(manufacturerData, cidpu);
      default:
        throw new IllegalArgumentException("Unknown protocol version: " + String.format("%02X", protocolVersion));
    }
  }

  /**
   * Enumeration describing OemId
   */
  public enum OemId {
    /**
     * P2
     */
    P2((byte) 0),
    /**
     * MIB
     */
    MIB((byte) 1),
    /**
     * GEELY
     */
    GEELY((byte) 2),
    /**
     * DAIMLER
     */
    DAIMLER((byte) 3);

    private byte value;

    private OemId(byte val) {
      value = val;
    }

    /**
     * Get the corresponding OemId given its byte value
     *
     * @param val the byte value
     * @return the matching OemId, or null if none matches
     */
    public static OemId getFromValue(byte val) {

      // Linear scan over the four constants; an unknown byte yields null, which callers must
      // handle.
      for (OemId it : OemId.values()) {
        if (it.value == val) {
          return it;
        }
      }
      return null;
    }

    public byte get() {
      return value;
    }
  }

}
