package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v2;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingParser;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.ScanResponse;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;

/**
 * Parser for v2 manufacturer data fields
 */
public final class AdvertisingParserV2 extends AdvertisingParser {
  /**
   * Header of 5 plus a 16-byte response gives 21 bytes.
   */
  private static final int MIN_DATA_LENGTH = 21;
  private static final int RESPONSE_LENGTH = 16;
  /**
   * Used as the random length: 9 random bytes leave a 7-byte crypted id, the full CryptedId
   * length.
   */
  private static final int RESPONSE_OFFSET = 9;
  private static final String TAG = "IBL/AdvertisingParserV2";

  /**
   * Parse a manufacturer data structure and find if its crypted id matches a Cidpu from a list
   * @param manufacturerData the field received from scan response
   * @param cidpuList the list of Cidpus to be tested against the manufacturer data
   * @return the Cidpu that corresponds to this manufacturer data among the list, empty string if none matches
   * @throws IllegalArgumentException if the manufacturer data field is too short
   */
  public static String getMatchingCidpu(byte[] manufacturerData, ArrayList<String> cidpuList) {
    if (manufacturerData.length < MIN_DATA_LENGTH) {
      throw new IllegalArgumentException("Manufacturer data field is too short");
    }

    ScanResponse scanResponse = null;

    // A parse error is logged and the method falls through to return an empty string, so callers
    // see "no match" instead of an exception.
    try {
      scanResponse = parseScanResponse(manufacturerData);
    } catch (IllegalArgumentException e) {
      LogManager.e(TAG, "error when getting matching Cidpu: " + e.getMessage(), e);
    }
    if (scanResponse != null) {
      RandomValueFromVehicle random = new RandomValueFromVehicle(scanResponse.getRandom());
      CryptedId crypted = new CryptedId(scanResponse.getPartialCryptedID());

      // Each candidate costs one AES encryption; the first matching cidpu wins, so list order
      // matters when two match.
      for (String cidpu : cidpuList) {
        if (crypted.equals(CryptedId.fromCidpuAndRandom(Utils.hexStringToByteArray(cidpu), random))) {
          return cidpu;
        }
      }
    }

    return "";
  }

  /**
   * Create a ScanInfo object from the information contained in the manufacturer data of a v2 advertising packet
   */
  public static ScanInfo parseManufacturerData(byte[] data) throws IllegalArgumentException {
    if (data.length < MIN_DATA_LENGTH) {
      throw new IllegalArgumentException("Manufacturer data field is too short");
    }

    ScanInfo.Builder builder = new ScanInfo.Builder();
    builder.setVersion(AdvertisingParser.getProtocolVersion(data));
    // Masking with 0xFC then shifting right by 6 keeps only the top two bits, so the antenna id is
    // 0 to 3; the low six bits are the mode.
    builder.setAntennaId((byte) ((data[ANTENNA_ID_AND_MODE_OFFSET] & 0xFC) >> 6));
    builder.setMode(new ScanMode.BuilderProtocolV2().build((byte) (data[ANTENNA_ID_AND_MODE_OFFSET] & 0x3F)));
    builder.setResynchro((short) ((data[RESYNCHRO_OFFSET] << 8) + (data[RESYNCHRO_OFFSET + 1] & 0xFF)));
    // Ajar flags are inverted: a set bit means closed, so a clear bit reports ajar.
    builder.setLockStatus((data[STATUS_OFFSET] & 0x01) == 0x01)
        .setDoorsAjarStatus((data[STATUS_OFFSET] & 0x02) != 0x02)
        .setTrunkLockStatus((data[STATUS_OFFSET] & 0x04) == 0x04)
        .setTrunkAjarStatus((data[STATUS_OFFSET] & 0x08) != 0x08)
        .setIgnitionStatus((data[STATUS_OFFSET] & 0x10) == 0x10)
        .setCustomStatus1((data[STATUS_OFFSET] & 0x20) == 0x20)
        .setCustomStatus2((data[STATUS_OFFSET] & 0x40) == 0x40)
        .setCustomStatus3((data[STATUS_OFFSET] & 0x80) == 0x80)
        .setEngineStatus((byte) 0).setHoodAjar(false);
    return builder.build();
  }

  public static ScanResponse parseScanResponse(byte[] data) throws IllegalArgumentException {
    return AdvertisingParser.parseScanResponse(data, RESPONSE_LENGTH, RESPONSE_OFFSET);
  }

}
