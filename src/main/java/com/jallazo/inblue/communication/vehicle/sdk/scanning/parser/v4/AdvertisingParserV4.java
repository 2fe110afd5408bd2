package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v4;

import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingParser;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.ScanResponse;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;

/**
 * This class is in charge of parsing the Advertising data v4.
 */
public final class AdvertisingParserV4 extends AdvertisingParser {

    private static final String TAG = "IBL/AdvertisingParserV4";
    private static final int PROTOCOL_VERSION = 4;
    /**
     * Frames shorter than this are rejected before any fixed offset is read, so OEM_ID_INDEX (33)
     * is always inside the array.
     */
    private static final int MIN_DATA_LENGTH = 34;
    private static final int RANDOM_OFFSET = 12;
    private static final int RANDOM_LENGTH = 8;
    private static final int ENCRYPTED_STATUS_OFFSET = 17;
    private static final int OEM_ID_INDEX = 33;

    /**
     * Get the {@link String} matching CIDPU in the advertising frame.
     *
     * @param manufacturerData : the part of the advertising package in which info must be parsed.
     * @param cidpus           : the {@link ArrayList} of {@link String} storing all the CIDPU
     * @return the {@link String} CIDPU (stored permanently on the phone) matching the value stored
     *         in the hashed ID (stored in the manufacturerData, transformed at each advertising
     *         package with a random number). {@code empty String} if not found. Not {@code null}
     *
     * @throws IllegalArgumentException if {@code manufacturerData} is too short
     */
    public static String getMatchingCidpu(byte[] manufacturerData, ArrayList<String> cidpus) {
        if (manufacturerData.length < MIN_DATA_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }

        // A frame that passes the length check but still fails to parse is only logged, and the
        // method then returns an empty string instead of throwing.
        ScanResponse scanData = null;
        try {
            scanData = parseScanResponse(manufacturerData);
        } catch (IllegalArgumentException e) {
            LogManager.e(TAG, "error when getting matching Cidpu: " + e.getMessage(), e);
        }

        // if advertising data can be read
        if (scanData != null) {
            // the vehicle send a compressed Random
            RandomValueFromVehicle randomVal = new RandomValueFromVehicle(scanData.getRandom());
            // the vehicle send a compressed CryptedID
            CryptedId idFromVehicle = new CryptedId(scanData.getPartialCryptedID());

            // Each stored CIDPU is tried in list order and the first match wins; an empty list
            // gives an empty string.
            for (String cidpu : cidpus) {
                // the app stored the complete HexaCIDPU string, which is converted to bytes
                final byte[] cidpuBytes = Utils.hexStringToByteArray(cidpu);
                // The phone recomputes the crypted ID from its own CIDPU and the vehicle's random;
                // only the key that produced the frame gives equal bytes.
                CryptedId encryptedId = CryptedId.fromCidpuAndRandom(cidpuBytes, randomVal);
                if (idFromVehicle.equals(encryptedId)) {
                    return cidpu; // if the vehicle and phone CryptedID match, we found our CIDPU
                }
            }
        }
        // Callers test for "no match" with an empty string; null is never returned.
        return "";
    }

    /**
     * Parse the bytes from the advertising package and get the information concerning the
     * vehicle into a human usable format.
     *
     * @param manufacturerData : the part of the advertising package in which info must be parsed.
     * @param hexaCidpu        : hexa {@link String} CIDPU.
     * @return a {@link ScanInfo} object containing info in human usable format concerning the
     *         vehicle
     *
     * @throws IllegalArgumentException if {@code manufacturerData} content cannot be interpreted
     */
    public static ScanInfo parseManufacturerData(byte[] manufacturerData,
                                                 String hexaCidpu) throws IllegalArgumentException {
        if (manufacturerData.length < MIN_DATA_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }

        ScanInfo.Builder builder = new ScanInfo.Builder();
        // get protocol version
        builder.setVersion(getProtocolVersion(manufacturerData));

        // get antenna id : 2 bits at the end of first byte
        // ((the id is flipped, so we flip it back (we use tilde operator), so 0 becomes 1
        // and is not shifted out first, then shift on 6 bits, and take the last twoBits)
        builder.setAntennaId((byte) ((byte) (~((manufacturerData[1] & 0xC0) >> 6)) & 0x03));

        // get BLE channel id : the last 2 bits of second byte
        builder.setChannelId((byte) (manufacturerData[1] & 0x03));

        // get mode : the 3 last bits in Application flags
        ScanMode mode = (new ScanMode.BuilderProtocolV3()).build(
                (byte) (manufacturerData[4] & 0x07));
        // Mode decoding reuses the protocol v3 builder, so v4 shares v3's mode bit values.
        builder.setMode(mode);

        // get resync : 2 bytes Big Endian
        builder.setResynchro((short) ((manufacturerData[2] << 8) + (manufacturerData[3] & 0xFF)));

        // Always true after the MIN_DATA_LENGTH check (34 > 33), so the warning branch is never
        // taken.
        if (manufacturerData.length > OEM_ID_INDEX) {
            builder.setOemId(manufacturerData[OEM_ID_INDEX]);
        } else {
            LogManager.w(TAG, "Manufacturer data does not contain enough data to get OEM_ID");
        }

        // Build partial scanInfo
        ScanInfo partialscanInfo = builder.build();

        //Get the new ScanInfo with EncryptedStatus if the CIDPU is known
        if (!TextUtils.isEmpty(hexaCidpu)) {
            // The first 32 hex characters (16 bytes) form the AES-128 key; a CIDPU shorter than 32
            // characters makes substring throw.
            byte[] hexaKdf = Utils.hexStringToByteArray(hexaCidpu.substring(0, 32));
            EncryptedStatus encryptedStatus =
                    EncryptedStatus.fromByteArray(manufacturerData, ENCRYPTED_STATUS_OFFSET);
            // The status is decrypted after the partial build because decrypt copies its fields
            // into a new ScanInfo.
            partialscanInfo = encryptedStatus.decrypt(partialscanInfo, hexaKdf);
        }

        return partialscanInfo;
    }

    private static ScanResponse parseScanResponse(byte[] data) throws IllegalArgumentException {
        return AdvertisingParser.parseScanResponse(data, RANDOM_OFFSET, RANDOM_LENGTH);
    }
}
