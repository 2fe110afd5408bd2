package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v3;

import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingInfo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingParser;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v4.AdvertisingParserV4;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v4.EncryptedStatus;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;

/**
 * This class is in charge of parsing the Advertising data v3 (0x03, and 0x83 for Daimler
 * vehicles). The frame uses the same layout as v4: header, 8-byte random, 4-byte crypted id,
 * 16-byte encrypted status and the OEM id.
 */
public final class AdvertisingParserV3 extends AdvertisingParser {

    /**
     * Version byte of a Daimler vehicle: version 3 with the top bit set.
     */
    private static final byte DAIMLER_VERSION = (byte) 0x83;
    /**
     * 34 bytes = OEM id index 33 + 1. The encrypted status fills bytes 17 to 32 (17 + 16 = 33).
     */
    private static final int MIN_DATA_LENGTH = 34;
    private static final int ENCRYPTED_STATUS_OFFSET = 17;
    private static final int OEM_ID_INDEX = 33;

    /**
     * Get the CIDPU among {@code cidpus} whose crypted id matches the advertising frame.
     *
     * @param manufacturerData the part of the advertising package in which info must be parsed
     * @param cidpus           the CIDPUs to be tested against the manufacturer data
     * @return the matching CIDPU, empty string if none matches
     * @throws IllegalArgumentException if {@code manufacturerData} is too short
     */
    public static String getMatchingCidpu(byte[] manufacturerData, ArrayList<String> cidpus) {
        // same frame layout as v4: random and crypted id at the same offsets
        return AdvertisingParserV4.getMatchingCidpu(manufacturerData, cidpus);
    }

    /**
     * Parse the bytes from the advertising package into a {@link ScanInfo}. The encrypted status
     * is decrypted only when the CIDPU is known.
     *
     * @param manufacturerData the part of the advertising package in which info must be parsed
     * @param hexaCidpu        hexa CIDPU, may be empty
     * @return the decoded {@link ScanInfo}
     * @throws IllegalArgumentException if {@code manufacturerData} content cannot be interpreted
     */
    public static ScanInfo parseManufacturerData(byte[] manufacturerData, String hexaCidpu) throws IllegalArgumentException {
        if (manufacturerData.length < MIN_DATA_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }

        byte version = getProtocolVersion(manufacturerData);
        ScanInfo.Builder builder = new ScanInfo.Builder();
        builder.setVersion(version);
        // antenna id: top 2 bits of byte 1, sent inverted
        builder.setAntennaId((byte) ((byte) (~((manufacturerData[ANTENNA_ID_AND_MODE_OFFSET] & 0xC0) >> 6)) & 0x03));
        // BLE channel id: low 2 bits of byte 1
        builder.setChannelId((byte) (manufacturerData[ANTENNA_ID_AND_MODE_OFFSET] & 0x03));
        builder.setMode(new ScanMode.BuilderProtocolV3().build((byte) (manufacturerData[STATUS_OFFSET] & 0x07)));
        // resync: 2 bytes big endian
        builder.setResynchro((short) ((manufacturerData[RESYNCHRO_OFFSET] << 8) + (manufacturerData[RESYNCHRO_OFFSET + 1] & 0xFF)));
        // A Daimler version byte names the OEM itself; otherwise the OEM id follows the status
        builder.setOemId(version == DAIMLER_VERSION ? AdvertisingInfo.OemId.DAIMLER.get() : manufacturerData[OEM_ID_INDEX]);

        ScanInfo partialScanInfo = builder.build();

        // With no matching cidpu (empty string), the status stays encrypted and the partial info
        // is returned.
        if (!TextUtils.isEmpty(hexaCidpu)) {
            // Only the first 32 hex characters (16 bytes) of the cidpu are used. A shorter cidpu
            // makes substring throw StringIndexOutOfBoundsException.
            byte[] hexaKdf = Utils.hexStringToByteArray(hexaCidpu.substring(0, 32));
            EncryptedStatus encryptedStatus = EncryptedStatus.fromByteArray(manufacturerData, ENCRYPTED_STATUS_OFFSET);
            partialScanInfo = encryptedStatus.decrypt(partialScanInfo, hexaKdf);
        }
        return partialScanInfo;
    }
}
