package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v4;

import com.jallazo.inblue.communication.vehicle.sdk.CustomerInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingInfo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents the Encrypted status field, present in the InBlue protocol v4
 * advertising frame.
 */
public class EncryptedStatus {


    /**
     * The status is one AES block; it is read from offset 17 of the frame, so frames need at least
     * 33 bytes.
     */
    private static final int STATUS_LENGTH = 16;
    /**
     * Offsets here index into the decrypted 16-byte block, not into the advertising frame.
     */
    private static final int STATUS_OFFSET = 4;
    private static final byte STATUS_CODE_0 = 0x00;
    private static final byte STATUS_CODE_1 = 0x01;
    private static final byte STATUS_CODE_2 = 0x02;
    private static final byte STATUS_CODE_3 = 0x03;
    private static final byte STATUS_CODE_4 = 0x04;
    private static final int PAYLOAD_FLAG_OFFSET = 5;
    private static final int OEM_CUSTOM_OFFSET = 5;
    private static final byte CUSTOM_CODE_0 = 0x00;
    private static final byte CUSTOM_CODE_1 = 0x01;
    private static final byte CUSTOM_CODE_2 = 0x02;
    private static final byte CUSTOM_CODE_3 = 0x03;
    private static final int DAIMLER_OFFSET = 5;
    private static final byte VARIANT_CODE_0 = 0x00;
    private static final byte VARIANT_CODE_1 = 0x01;
    private static final byte VARIANT_CODE_2 = 0x02;

    /**
     * The array is already a private copy made by fromByteArray.
     */
    private byte[] encryptedBytes;

    private EncryptedStatus(byte[] response) {
        encryptedBytes = response;
    }

    /**
     * Performs a AES decryption of 128 bits (16 bytes) from a 128 bits (16 bytes) key
     *
     * @param field The 16-byte field to decrypt
     * @param key   The AES key
     * @return Decrypted field
     * @throws RuntimeException if the {@code field} or the {@code key} is not exactly 16
     *         bytes long
     */
    private byte[] decryptAes(byte[] field, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return cipher.doFinal(field);
        } catch (IllegalBlockSizeException | BadPaddingException |
                InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }

    /**
     * Reads an encrypted status from a byte array, if available.
     *
     * @param advertisingFrame        The advertising frame to read.
     * @param encryptedStatusOffset Offset where the status begins in the advertising frame.
     * @return The {@link EncryptedStatus} read in the advertising frame.
     * @throws IllegalArgumentException if the given array has less than 16 bytes left after the
     *                                  given offset.
     */
    public static EncryptedStatus fromByteArray(byte[] advertisingFrame, int encryptedStatusOffset)
            throws IllegalArgumentException {
        // Checks that 16 bytes remain after the offset so copyOfRange never pads with zeros.
        if (advertisingFrame.length - encryptedStatusOffset < STATUS_LENGTH) {
            throw new IllegalArgumentException("Encrypted status should be at least "
                    + STATUS_LENGTH + " bytes");
        }
        return new EncryptedStatus(Arrays.copyOfRange(advertisingFrame, encryptedStatusOffset,
                encryptedStatusOffset + STATUS_LENGTH));
    }

    /**
     * Decrypt the status from the given {@code encryptedStatus}.
     *
     * @param initialDecodedData   A {@link ScanInfo} object containing all information before
     *                             decryption of the data.
     * @param hexKdf The Key Derivation Function generated from CIDPU
     * @return the decrypted {@link ScanInfo} object containing all information.
     */
    public ScanInfo decrypt(ScanInfo initialDecodedData, byte[] hexKdf) {

        //Decrypt the Encrypted Status
        byte[] decryptedData = decryptAes(encryptedBytes, hexKdf);

        ScanInfo.Builder builder = new ScanInfo.Builder();
        CustomerInfo customerInfo;
        CustomerInfo.MIBInfo mibInfo;
        CustomerInfo.GeelyInfo geelyInfo;
        CustomerInfo.DaimlerInfo daimlerInfo;

        //initialize the builder with data already read
        builder.setAntennaId(initialDecodedData.getAntennaId())
                .setChannelId(initialDecodedData.getChannelId())
                .setMode(initialDecodedData.getMode())
                .setVersion(initialDecodedData.getVersion())
                .setResynchro(initialDecodedData.getResynchro())
                .setOemId(initialDecodedData.getOemId());

        // add the decoded data to the builder
        byte initialStatus = decryptedData[STATUS_OFFSET];
        // Ajar bits are active-low (a clear bit means ajar) while the lock and ignition bits are
        // active-high.
        builder.setTrunkAjarStatus((initialStatus & 0x08) == 0)
                .setTrunkLockStatus((initialStatus & 0x04) != 0)
                .setIgnitionStatus((initialStatus & 0x10) != 0)
                .setLockStatus((initialStatus & 0x01) != 0)
                .setDoorsAjarStatus((initialStatus & 0x02) == 0)
                .setEngineStatus(STATUS_CODE_0)
                .setHoodAjar(false);

        AdvertisingInfo.OemId oemId = AdvertisingInfo.OemId.getFromValue(initialDecodedData.getOemId());
        // An unknown OEM id leaves customer info unset; a known id with no specific case sets an
        // empty CustomerInfo.
        if (oemId != null) {
            //decrypt customer info depending on OEM ID
            customerInfo = new CustomerInfo();
            switch (oemId) {
                case MIB:
                case P2:
                    // MIB and P2 share the bit layout of byte 5: bit 7 is crankshaft, bits 6 and 5
                    // are custom statuses.
                    boolean useCrankShaft = (byte) (decryptedData[OEM_CUSTOM_OFFSET] & 0x80) != 0;
                    mibInfo = new CustomerInfo.MIBInfo(useCrankShaft);
                    customerInfo.setMIBInfo(mibInfo);
                    byte customStatus1 = (byte) (decryptedData[OEM_CUSTOM_OFFSET] & 0x40);
                    byte customStatus2 = (byte) (decryptedData[OEM_CUSTOM_OFFSET] & 0x20);
                    builder.setCustomStatus1(customStatus1 != 0)
                            .setCustomStatus2(customStatus2 != 0);
                    break;
                case GEELY:
                    byte variant1 = (byte) (decryptedData[OEM_CUSTOM_OFFSET] & 0x80);
                    byte variant2 = (byte) (decryptedData[OEM_CUSTOM_OFFSET] & 0x40);
                    byte variant3 = (byte) (decryptedData[OEM_CUSTOM_OFFSET] & 0x20);
                    byte variant4 = (byte) (decryptedData[OEM_CUSTOM_OFFSET] & 0x10);
                    boolean withRearDoor = variant1 != 0;
                    boolean withFrontDoor = variant2 != 0;
                    boolean withPreKey = variant3 != 0;
                    boolean withRangeExtender = variant4 != 0;
                    // The v4 frame gives no alarm or trunk variant bits for Geely, so these stay
                    // false.
                    boolean withAlarm = false;
                    boolean alarmActive = false;
                    boolean withTrunkOnly = false;
                    boolean withTrunk = false;
                    geelyInfo = new CustomerInfo.GeelyInfo(withRearDoor, withFrontDoor, withPreKey,
                            withRangeExtender, withAlarm, alarmActive, withTrunkOnly, withTrunk);
                    customerInfo.setGeelyInfo(geelyInfo);
                    break;
                case DAIMLER:
                    // Daimler data is bytes 5 to 8 (4 bytes) of the decrypted block.
                    daimlerInfo = new CustomerInfo.DaimlerInfo(Arrays.copyOfRange(decryptedData, DAIMLER_OFFSET, 9));
                    customerInfo.setDaimlerInfo(daimlerInfo);
                    break;
                default:
                    break;
            }
            builder.setCustomerInfo(customerInfo);
        }

        return builder.build();
    }

}
