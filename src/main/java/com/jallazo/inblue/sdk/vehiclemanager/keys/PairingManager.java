/*
 * Pairs a phone with a vehicle over BLE and installs or removes the matching virtual keys through
 * VirtualKeyManager. There are two entry paths. submitQrCode decrypts and HMAC-checks a hex QR
 * payload, stores its fields and waits for a scanned device in pairing mode. In the other path,
 * handleNewDevice records an unbonded device with an empty CIDPU, and startPairingWithoutQrCode
 * pairs it with a PIN derived from its advertised random bytes. Both paths fetch PairingData and
 * call comLib.pair; handlePairingEvent publishes the outcome when given the pairing result. A
 * PairingState field, written from public calls and RxJava callbacks, gates each step, and callers
 * see results only through the error and status PublishSubjects.
 */
package com.jallazo.inblue.sdk.vehiclemanager.keys;

import com.jallazo.inblue.communication.vehicle.sdk.CustomerInfo;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.PairingData;
import com.jallazo.inblue.sdk.virtualkeymanager.OfflineKey;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyId;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyManager;
import com.jallazo.inblue.utils.sdk.KeyDecryptor;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PairingManager {
    private static final String LOG_TAG = "PairingManager";

    /**
     * States of the pairing flow. The constructor starts in SEARCHING_FOR_VEHICLE. submitQrCode
     * moves to SEARCHING_FOR_SELECTED_VEHICLE. handleNewDevice moves that state to
     * PAIRING_SEQUENCE, or SEARCHING_FOR_VEHICLE to WAITING_FOR_CONFIRMATION.
     * startPairingWithoutQrCode moves WAITING_FOR_CONFIRMATION to PAIRING_SEQUENCE. Non-success
     * pairing events and finished key installs return to SEARCHING_FOR_VEHICLE, and a failed
     * PairingData fetch drops to IDLE.
     */
    private enum PairingState {
        IDLE,
        WAIT_FOR_PASSKEY,
        SEARCHING_FOR_SELECTED_VEHICLE,
        PAIRING_SEQUENCE,
        SEARCHING_FOR_VEHICLE,
        WAITING_FOR_CONFIRMATION
    }

    /* QR CODE */
    private final int startOffset = 0;
    private final int versionLength = 3;
    /**
     * Offsets into the decrypted QR payload: the version occupies bytes 0-2 and the OEM id bytes
     * 3-5.
     */
    private final int oemIdOffset = startOffset + versionLength;
    private final int oemIdLength = 3;
    private final int headerLength = 6;

    private final int cidpuLength = 32;
    /**
     * cidpuEnd = 3 + 3 + 32 = 38, so the CIDPU spans bytes 6-37.
     */
    private final int cidpuEnd = oemIdOffset + oemIdLength + cidpuLength;

    private final int sessionKeyLength = 32;
    /**
     * sessionKeyEnd = 38 + 32 = 70, so the session key spans bytes 38-69, and in the 102-byte form
     * the MAC starts right after it.
     */
    private final int sessionKeyEnd = cidpuEnd + sessionKeyLength;

    private final int pinLength = 3;
    /**
     * pinEnd = 70 + 3 = 73; in the 105-byte form the PIN spans bytes 70-72 and pushes the MAC to
     * bytes 73-104.
     */
    private final int pinEnd = sessionKeyEnd + pinLength;

    private final int macStart = sessionKeyEnd;
    private final int macLength = 32;

    /**
     * mac, version, cidpu, sessionKey and oemIdBytes hold the fields of the last decrypted QR
     * payload; validateQrCode writes them before its OEM and HMAC checks run.
     */
    private byte[] mac;
    private byte[] version;
    /**
     * Last random pairing array accepted by generatePinCode; a scan repeating the same bytes does
     * not derive the PIN again.
     */
    private byte[] lastRnd;

    /**
     * PIN from the QR payload as six hex characters, or null for the 102-byte form;
     * handleNewDevice passes it to pairDevice, where null selects pairing without a PIN.
     */
    private String pinCode;
    /**
     * Expected OEM id; compared with bytes 3-5 of the QR payload and used as the name of every key
     * this class installs.
     */
    private String oemId;

    /**
     * PINs derived by generatePinCode, keyed by device MAC address; startPairingWithoutQrCode
     * looks up the discovered device here, and a missing entry leads to pairing without a PIN.
     */
    private Map<String, String> pinCodes;

    private byte[] cidpu;
    private byte[] sessionKey;
    private byte[] oemIdBytes;

    /**
     * fetchSidpu does nothing while this is false.
     */
    private boolean enabled = false;
    /**
     * PairingData given to the latest pairDevice call made while comLib was set; returned by
     * getSidpu.
     */
    private PairingData sidpu;

    /**
     * Device in pairing mode with an empty CIDPU found while SEARCHING_FOR_VEHICLE;
     * startPairingWithoutQrCode pairs this one.
     */
    private InBlueDevice discoveredDevice = null;

    /**
     * the PairingManager current state
     */
    private PairingState state = PairingState.IDLE;

    private InBlueComLib comLib;

    /**
     * Device whose unpairing unpair deferred; onScanEvent clears it after unpairing it.
     */
    private InBlueDevice selectedDevice = null;

    private VirtualKeyManager keyManager;

    /**
     * Registered with comLib in the constructor. Only onScanEvent acts: it completes a deferred
     * unpair when a device with the same CIDPU as selectedDevice is reported IN_RANGE.
     */
    private InBlueComLibListener comLibListener = new InBlueComLibListener() {
        @Override
        public void onScanEvent(InBlueDevice device) {
            if (selectedDevice != null && device.getCidpu().equals(selectedDevice.getCidpu()) && device.getStatus().equals(InBlueDevice.Status.IN_RANGE)) {
                // Unpairs before clearing, because unpairDevice reads the device's CIDPU; clearing
                // keeps a later IN_RANGE scan from unpairing again.
                unpairDevice(selectedDevice);
                selectedDevice = null;
            }
        }

        @Override
        public void onError(InBlueComLib.Error error) {
        }

        @Override
        public void onDeviceStatusEvent(InBlueDevice device) {
        }

        @Override
        public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] data) {
        }

        @Override
        public void onConnectionEvent(InBlueConnection connection) {
        }

        @Override
        public void onPairingEvent(InBlueConnection connection, String owner, InBlueComLib.PairingEvent pairingEvent) {
        }
    };

    /**
     * Subjects behind getErrorEvents and getPairingEvents; as PublishSubjects they deliver only
     * events emitted after a subscriber attaches, with no replay.
     */
    private final PublishSubject<InBlueLibError> errorSubject;

    private final PublishSubject<PairingStatus> eventSubject;

    /**
     * Instanciation for internal use
     *
     * @param comLib the communication lib
     * @param keyManager the key manager
     */
    public PairingManager(InBlueComLib comLib, VirtualKeyManager keyManager) {
        this.comLib = comLib;
        // comLib must be non-null here, since addListener is called on it directly.
        comLib.addListener(comLibListener);

        this.keyManager = keyManager;
        // Starts in SEARCHING_FOR_VEHICLE rather than the field's IDLE default, so handleNewDevice
        // can record a pairing candidate without a QR code at once.
        this.state = PairingState.SEARCHING_FOR_VEHICLE;

        errorSubject = PublishSubject.create();
        eventSubject = PublishSubject.create();

        pinCodes = new HashMap<>();
    }


    /**
     * Subscribes to the key manager's PairingData and passes its text form to installPairingKey
     * for each emitted item; runs only when enabled is set and keyManager exists.
     */
    private void fetchSidpu() {
        if (enabled && (keyManager != null)) {
            keyManager.getPairingData().subscribe(new Observer<PairingData>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(LOG_TAG, "getSidpu onSubscribe()");
                }

                @Override
                public void onNext(PairingData data) {
                    LogManager.i(LOG_TAG, "getSidpu onNext(): " + data);

                    installPairingKey(data.toString(), "", "", "", "", "");
                    installPairingKey(data.toString(), "", "", "", "", "");
                    installPairingKey(data.toString(), "", "", "", "", "");
                    installPairingKey(data.toString(), "", "", "", "", "");
                }

                @Override
                public void onError(Throwable e) {
                    // Errors are only logged; nothing reaches the subjects.
                    LogManager.i(LOG_TAG, "getSidpu onError(): " + e.getMessage());
                }

                @Override
                public void onComplete() {
                    LogManager.i(LOG_TAG, "getSidpu onComplete()");
                }
            });
        }
    }

    /**
     * Stores the PairingData for getSidpu and starts BLE pairing; a null pinCode selects the pair
     * overload without a PIN. With comLib null nothing happens, and sidpu is not updated either.
     */
    private void pairDevice(InBlueDevice device, String pinCode, PairingData sidpu) {
        if (comLib != null) {
            this.sidpu = sidpu;
            if (pinCode != null) {
                comLib.pair(device, InBlueComLib.CommunicationType.BLE, pinCode);
            } else {
                comLib.pair(device, InBlueComLib.CommunicationType.BLE);
            }
        }
    }

    /**
     * Builds an OfflineKey from hex inputs and installs it. The pin seed, CIDPU and AES key go
     * through encryptPairingBlock with mode 0xF0 and two 4-byte zero fields. That block is
     * encrypted again with AES/CBC/NoPadding under the same AES key, using sidpuCode as the IV,
     * which must decode to 16 bytes. Any crypto exception is printed and leaves result null.
     */
    private void installPairingKey(String sidpuCode, String aesKey, String cidpuCode, String copsValue, String aidValue, String pinSeed) {
        OfflineKey.Builder builder = new OfflineKey.Builder();

        byte[] plainBlock = encryptPairingBlock((byte)0xF0, Utils.hexStringToByteArray(pinSeed),
                Utils.hexStringToByteArray(cidpuCode),
                Utils.hexStringToByteArray("00000000"),
                Utils.hexStringToByteArray("00000000"),
                Utils.hexStringToByteArray(aesKey));

        SecretKeySpec secretKeySpec = new SecretKeySpec(Utils.hexStringToByteArray(aesKey), "AES");
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(Utils.hexStringToByteArray(sidpuCode)));
            byte[] cipherText = cipher.doFinal(plainBlock);

            result = Utils.byteArrayToHexString(cipherText);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        LogManager.d(LOG_TAG, result + "");

        // The first and second key parts are the COPS and AID bytes. The third part is the cipher
        // text hex, then eight zero bytes written as sixteen hex zeros, then the pin seed, AID and
        // COPS hex.
        builder.firstBytes(Utils.hexStringToByteArray(copsValue)).secondBytes(Utils.hexStringToByteArray(aidValue))
               .thirdBytes(Utils.hexStringToByteArray(result + "0000000000000000" + pinSeed + "" + aidValue + copsValue)).name(oemId);


        if (keyManager != null) {
            // Success returns the flow to SEARCHING_FOR_VEHICLE and publishes PAIRING_SUCCESS;
            // failure resets the same state and publishes PAIRING_FAILED.
            keyManager.installNewVehicleKey(builder.build()).subscribe(new Observer<Integer>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(LOG_TAG, "installNewVehicleKey onSubscribe()");
                }

                @Override
                public void onNext(Integer data) {
                    LogManager.i(LOG_TAG, "installNewVehicleKey onNext(): " + data);
                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    eventSubject.onNext(PairingStatus.PAIRING_SUCCESS);
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.i(LOG_TAG, "installNewVehicleKey onError(): " + e.getMessage());
                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                }

                @Override
                public void onComplete() {
                    LogManager.i(LOG_TAG, "installNewVehicleKey onComplete()");
                }
            });
        }
    }

    /**
     * Derives a six-digit PIN for the device at address from its 4-byte advertised random value.
     * Exact repeats of lastRnd are skipped, and so are values of any other length. lastRnd is
     * updated before the asynchronous deferBytes call, so a repeat arriving while that call runs
     * is also skipped. The PIN lands in pinCodes when the observable emits, not when this method
     * returns.
     */
    private void generatePinCode(final byte[] data, final String address) {
        if (!Arrays.equals(lastRnd, data)) {
            if (data.length == 4) {
                // Copies the array, so a later change to the caller's array cannot alter the value
                // that repeats are compared against.
                lastRnd = Arrays.copyOf(data, data.length);
                byte[] dataToEncrypt = expandPinSeed(data);

                keyManager.deferBytes(dataToEncrypt).subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(LOG_TAG, "encryption of data for pairing onSubscribe()");
                    }

                    @Override
                    public void onNext(byte[] encryptedData) {
                        LogManager.d(LOG_TAG, "encryption of data for pairing onNext()");

                        if (encryptedData != null) {
                            String pinCode = "";
                            // Each of the first six output bytes, read unsigned, becomes one
                            // decimal digit: 0xC8 is 200 and gives 0, 0x2D is 45 and gives 5. The
                            // encrypted output must therefore hold at least six bytes.
                            pinCode += (encryptedData[0] & 0xFF) % 10;
                            pinCode += (encryptedData[1] & 0xFF) % 10;
                            pinCode += (encryptedData[2] & 0xFF) % 10;
                            pinCode += (encryptedData[3] & 0xFF) % 10;
                            pinCode += (encryptedData[4] & 0xFF) % 10;
                            pinCode += (encryptedData[5] & 0xFF) % 10;

                            LogManager.d(LOG_TAG, "generated pincode for device with address: " + address);

                            // A later PIN for the same address replaces the earlier one.
                            PairingManager.this.pinCodes.put(address, pinCode);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.e(LOG_TAG, "encryption of data for pairing onError(): " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LogManager.d(LOG_TAG, "encryption of data for pairing onComplete()");
                    }
                });
            }
        }
    }

    // USED TO VALIDATE THE QR CODE
    private boolean validateQrCode(String qrContent) {
        // Input under 32 characters is rejected before any decoding; 32 hex characters already
        // make up just the 16-byte IV.
        int result = qrContent.length();
        LogManager.i(LOG_TAG, "Step 1: Checking QR Code Scan Result length: " + result);
        if (result < 32) {
            return false;
        }

        byte[] qrContentBytes = Utils.hexStringToByteArray(qrContent);
        LogManager.i(LOG_TAG, "Step 2: Converting QR Code Scan Result to Bytes");
        LogManager.i(LOG_TAG, "Step 3: Decrypting the byte array");

        // The first 16 bytes are the CBC IV and the rest is the cipher text. doFinal strips the
        // PKCS5 padding, and a wrong key or bad padding throws, which yields false.
        byte[] extractedIV = Arrays.copyOfRange(qrContentBytes, 0, 16);
        byte[] payload = Arrays.copyOfRange(qrContentBytes, 16, qrContentBytes.length);
        byte[] dec;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec aesKey = new SecretKeySpec(getAesKey(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(extractedIV));

            dec = cipher.doFinal(payload);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        LogManager.i(LOG_TAG, "Step 3: Decrypting the byte array Result: " + dec.length + " bytes");


        LogManager.i(LOG_TAG, "Step 4: Getting the parameters");
        // Only 102 or 105 decrypted bytes are accepted. Here macLength = 102 - 70 = 32, so the MAC
        // is bytes 70-101, and pinCode is cleared so the HMAC step uses the form without a PIN.
        if (dec.length == 102) { // version (3) + oem id (3) + CIDPU (32) + Session Key (32) + MAC (32)
            int macLength = dec.length - 70;
            pinCode = null;
            version = Arrays.copyOfRange(dec, startOffset, oemIdOffset);
            oemIdBytes = Arrays.copyOfRange(dec, oemIdOffset, oemIdOffset + oemIdLength);
            cidpu = Arrays.copyOfRange(dec, oemIdOffset + oemIdLength, cidpuEnd);
            sessionKey = Arrays.copyOfRange(dec, cidpuEnd, sessionKeyEnd);
            mac = Arrays.copyOfRange(dec, dec.length - macLength, dec.length);
            LogManager.i(LOG_TAG, "Step 4: Converting the String to byte array result: " + toDebugString());

        } else if (dec.length == 105) { // version (3) + oem id (3) + CIDPU (32) + Session Key (32) + PIN Code (3) + MAC (32)
            // macLength = 105 - 73 = 32, so the MAC is bytes 73-104. The three PIN bytes at 70-72
            // become six hex characters; for example 01 02 03 gives "010203".
            int macLength = dec.length - pinEnd;
            version = Arrays.copyOfRange(dec, startOffset, oemIdOffset);
            oemIdBytes = Arrays.copyOfRange(dec, oemIdOffset, oemIdOffset + oemIdLength);
            cidpu = Arrays.copyOfRange(dec, oemIdOffset + oemIdLength, cidpuEnd);
            sessionKey = Arrays.copyOfRange(dec, cidpuEnd, sessionKeyEnd);
            pinCode = Utils.byteArrayToHexString(Arrays.copyOfRange(dec, sessionKeyEnd, pinEnd));
            mac = Arrays.copyOfRange(dec, dec.length - macLength, dec.length);
            LogManager.i(LOG_TAG, "Step 4: Converting the String to byte array result: " + toDebugString());

        } else {
            return false;
        }

        // setOemId must have been called first. oemId.getBytes() uses the default charset, and the
        // check passes only when it yields exactly the three bytes at offsets 3-5.
        Boolean resultOemId = Arrays.equals(oemId.getBytes(), oemIdBytes);
        LogManager.i(LOG_TAG, "Step 5: Checking OEM_ID: " + resultOemId);
        if (!resultOemId) {
            return false;
        }

        LogManager.i(LOG_TAG, "Step 6: Checking HMAC");
        byte[] hashCodeHmacSha = null;
        try {
            // The HMAC-SHA256 covers version, OEM id, CIDPU and session key, plus the three PIN
            // bytes when present; decoding the PIN hex restores the same bytes that were taken
            // from the payload.
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeyHmacSha256 = new SecretKeySpec(getHmacKey(), "HmacSHA256");
            sha256_HMAC.init(secretKeyHmacSha256);
            if (pinCode == null) {
                hashCodeHmacSha = sha256_HMAC.doFinal(Utils.concat(Utils.concat(Utils.concat(version, oemIdBytes), cidpu), sessionKey));
            } else { // PIN CODE included
                byte[] pinCodeArray = Utils.hexStringToByteArray(pinCode);
                hashCodeHmacSha = sha256_HMAC.doFinal(Utils.concat(Utils.concat(Utils.concat(Utils.concat(version, oemIdBytes), cidpu), sessionKey), pinCodeArray));
            }
        } catch (Exception e) {
            LogManager.e(LOG_TAG, e.getMessage());
            return false;
        }

        // MessageDigest.isEqual compares whole arrays, so the 32-byte MAC matches only the full
        // 32-byte HMAC output.
        Boolean macResult = MessageDigest.isEqual(mac, hashCodeHmacSha);
        LogManager.i(LOG_TAG, "Step 6: HMAC result: " + Utils.getHexString(hashCodeHmacSha));
        LogManager.i(LOG_TAG, "Step 6: HMAC Comparison result: " + macResult);

        return macResult;
    }


    /**
     * Builds the pin block and encrypts it with AES/CBC and a zero IV.
     *
     * @param mode first byte of the block
     * @param pinSeed follows the mode byte
     * @param cidpu follows the pin seed
     * @param dataToEncrypt 4 bytes
     * @param customerId 4 bytes
     * @param sessionKey the symmetric key used for encryption
     * @return the encrypted pin block, or null on failure
     */
    private byte[] encryptPairingBlock(byte mode, byte[] pinSeed, byte[] cidpu, byte[] dataToEncrypt, byte[] customerId, byte[] sessionKey) {
        // Fields are appended in the order mode, pin seed, CIDPU, data, customer id. With
        // NoPadding the total length must be a multiple of 16, or doFinal throws
        // IllegalBlockSizeException, which is printed and null is returned. The key must be 16, 24
        // or 32 bytes long.
        byte[] block = null;
        block = Utils.concat(new byte[]{mode}, pinSeed);
        block = Utils.concat(block, cidpu);
        block = Utils.concat(block, dataToEncrypt);
        block = Utils.concat(block, customerId);

        SecretKeySpec secretKeySpec = new SecretKeySpec(sessionKey, "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(Utils.hexStringToByteArray("00000000000000000000000000000000")));
            return cipher.doFinal(block);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expands a 4-byte seed into one 16-byte AES block. Bytes 0-3 are the seed, bytes 4-7 are seed
     * bytes 3, 1, 2, 0, and bytes 8-15 are the bitwise complement of bytes 0-7. Seed 01 02 03 04
     * gives 01 02 03 04 04 02 03 01 FE FD FC FB FB FD FC FE.
     */
    private byte[] expandPinSeed(byte[] pinSeed) {
        byte[] truncatedHash = new byte[8];

        System.arraycopy(pinSeed, 0, truncatedHash, 0, 4);
        truncatedHash[4] = pinSeed[3];
        truncatedHash[5] = pinSeed[1];
        truncatedHash[6] = pinSeed[2];
        truncatedHash[7] = pinSeed[0];

        byte[] dataToEncrypt = new byte[16];
        System.arraycopy(truncatedHash, 0, dataToEncrypt, 0, 8);
        dataToEncrypt[8] = (byte) (truncatedHash[0] ^ (byte) 0xFF);
        dataToEncrypt[9] = (byte) (truncatedHash[1] ^ (byte) 0xFF);
        dataToEncrypt[10] = (byte) (truncatedHash[2] ^ (byte) 0xFF);
        dataToEncrypt[11] = (byte) (truncatedHash[3] ^ (byte) 0xFF);
        dataToEncrypt[12] = (byte) (truncatedHash[4] ^ (byte) 0xFF);
        dataToEncrypt[13] = (byte) (truncatedHash[5] ^ (byte) 0xFF);
        dataToEncrypt[14] = (byte) (truncatedHash[6] ^ (byte) 0xFF);
        dataToEncrypt[15] = (byte) (truncatedHash[7] ^ (byte) 0xFF);

        return dataToEncrypt;
    }

    /**
     * Unpairs the BLE link, then removes the stored key found by the device's CIDPU.
     */
    private void unpairDevice(InBlueDevice device) {
        comLib.unpair(device, InBlueComLib.CommunicationType.BLE);
        removeVehicleKey(device.getCidpu());
    }

    /**
     * UNPAIRED is published once for each value removeKey emits; errors are only logged, so
     * callers receive no error event.
     */
    private void removeVehicleKey(final String cidpu) {
        keyManager.removeKey(VirtualKeyId.fromCidpu(cidpu))
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(LOG_TAG, "removeKey onSubscribe()");
                    }

                    @Override
                    public void onNext(Integer data) {
                        LogManager.i(LOG_TAG, "removeKey onNext(): " + data);
                        eventSubject.onNext(PairingStatus.UNPAIRED);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.i(LOG_TAG, "removeKey onError(): " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LogManager.i(LOG_TAG, "removeKey onComplete()");
                    }
                });
    }

    /**
     * Both keys come from KeyDecryptor as hex and are converted to bytes; the AES key decrypts the
     * QR payload and the HMAC key checks its MAC.
     */
    private byte[] getAesKey() {
        return Utils.hexStringToByteArray(KeyDecryptor.getDecryptedKey(new byte[]{}));
    }

    private byte[] getHmacKey() {
        return Utils.hexStringToByteArray(KeyDecryptor.getDecryptedKey(new byte[]{}));
    }

    /**
     * Lists only non-null fields, one per line; the session key and PIN are not included.
     */
    private String toDebugString() {
        String result = "";

        if (version != null) {
            result += "version = " + Utils.getHexString(version) + "\n";
        }
        if (oemIdBytes != null) {
            result += "" + Utils.getHexString(oemIdBytes) + "\n";
        }
        if (cidpu != null) {
            result += "cidpu = " + Utils.getHexString(cidpu) + "\n";
        }
        if (mac != null) {
            result += "mac = " + Utils.getHexString(mac) + "\n";
        }

        return result;
    }

    /**
     * Events count as pairing results only in PAIRING_SEQUENCE. There, SUCCESS publishes
     * PAIRING_SUCCESS only when the device's scan version is the protocol version handleNewDevice
     * also requires, and FAILED publishes PAIRING_FAILED. Outside that state only UNPAIRED is
     * forwarded.
     */
    public void handlePairingEvent(InBlueConnection connection, InBlueComLib.PairingEvent pairingEvent) {
        LogManager.i(LOG_TAG, "handlePairingEvent: " + pairingEvent.name());
        if (state.equals(PairingState.PAIRING_SEQUENCE)) {
            switch (pairingEvent) {
                case SUCCESS: {
                    if (connection.getDevice() != null && connection.getDevice().getScanInfo().getVersion() == ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
                        eventSubject.onNext(PairingStatus.PAIRING_SUCCESS);
                    }
                    break;
                }
                case FAILED: {
                    errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                    break;
                }
            }
        } else if (pairingEvent == InBlueComLib.PairingEvent.UNPAIRED) {
            eventSubject.onNext(PairingStatus.UNPAIRED);
        }

        // Every event except SUCCESS returns to SEARCHING_FOR_VEHICLE. SUCCESS leaves the state
        // unchanged, so a completed pairing stays in PAIRING_SEQUENCE until a later event or a key
        // install moves it.
        if (!pairingEvent.equals(InBlueComLib.PairingEvent.SUCCESS)) {
            state = PairingState.SEARCHING_FOR_VEHICLE;
        }
    }

    public void handleNewDevice(final InBlueDevice device) {
        LogManager.i(LOG_TAG, "handleNewDevice()");

        // PIN derivation runs for every unbonded RKE-mode device of this protocol version,
        // whatever the state, so the PIN is ready when startPairingWithoutQrCode looks it up.
        if (device.getScanInfo().getMode().isRKE()
                && (device.getScanInfo().getVersion() == ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE)
                && !device.isBonded()) {
            CustomerInfo customerInfo = device.getScanInfo().getCustomerInfo();
            CustomerInfo.DaimlerInfo daimlerInfo = customerInfo.getDaimlerInfo();
            if (daimlerInfo != null) {
                byte[] data = daimlerInfo.getRndPairingArray();
                generatePinCode(data, device.getMacAddress());
            }
        }


        // After a valid QR code, the first scanned device whose mode reports pairing is paired,
        // using the PIN taken from the QR code.
        if (state.equals(PairingState.SEARCHING_FOR_SELECTED_VEHICLE)) {
            if (device.getScanInfo().getMode().isPairing()) {
                // The state is switched before the asynchronous fetch, so scans arriving meanwhile
                // cannot start a second pairing.
                state = PairingState.PAIRING_SEQUENCE;

                if (keyManager != null) {
                    keyManager.getPairingData().subscribe(new Observer<PairingData>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.i(LOG_TAG, "getSidpu onSubscribe()");
                        }

                        @Override
                        public void onNext(PairingData data) {
                            LogManager.i(LOG_TAG, "getSidpu onNext(): " + data);
                            pairDevice(device, pinCode, data);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.i(LOG_TAG, "getSidpu onError(): " + e.getMessage());
                            errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                            // In IDLE, handleNewDevice makes no state change until submitQrCode or
                            // a non-success pairing event moves the state on.
                            state = PairingState.IDLE;
                        }

                        @Override
                        public void onComplete() {
                            LogManager.i(LOG_TAG, "getSidpu onComplete()");
                        }
                    });
                }
            }
        } else {
            if (state.equals(PairingState.SEARCHING_FOR_VEHICLE)) {
                // An empty CIDPU marks a device with no key yet. Only the first such device is
                // kept, because the state change stops further matches.
                if ("".equals(device.getCidpu()) && device.getScanInfo().getMode().isPairing()) {
                    discoveredDevice = device;
                    state = PairingState.WAITING_FOR_CONFIRMATION;
                }
            }
        }
    }

    /**
     * Installs a key built directly from the bundle's three parts and named with oemId, with no
     * local crypto. The result updates state and subjects the same way as in installPairingKey.
     */
    public void processPairingData(KeyBundle pairingInfo) {
        LogManager.i(LOG_TAG, "processPairingData()");
        OfflineKey.Builder builder = new OfflineKey.Builder();
        builder.firstBytes(pairingInfo.getFirst()).secondBytes(pairingInfo.getSecond()).thirdBytes(pairingInfo.getThird()).name(oemId);

        if (keyManager != null) {
            keyManager.installNewVehicleKey(builder.build()).subscribe(new Observer<Integer>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(LOG_TAG, "installNewVehicleKey onSubscribe()");
                }

                @Override
                public void onNext(Integer data) {
                    LogManager.i(LOG_TAG, "installNewVehicleKey onNext(): " + data);
                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    eventSubject.onNext(PairingStatus.PAIRING_SUCCESS);
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.i(LOG_TAG, "installNewVehicleKey onError(): " + e.getMessage());
                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                }

                @Override
                public void onComplete() {
                    LogManager.i(LOG_TAG, "installNewVehicleKey onComplete()");
                }
            });
        }
    }

    public void unpair(String cidpu, InBlueDevice device) {
        // When comLib exists and the device is not IN_CONNECTION, it is unpaired at once. With no
        // device but a CIDPU, only the stored key is removed. In every other case the device is
        // kept in selectedDevice; when both arguments are null this just clears it.
        if (comLib != null && device != null && !device.getStatus().equals(InBlueDevice.Status.IN_CONNECTION)) {
            unpairDevice(device);
        } else if (device == null && cidpu != null) {
            removeVehicleKey(cidpu);
        } else {
            // unpaired from onScanEvent once the device is back in range
            selectedDevice = device;
        }
    }

    /**
     * Gives a callback when the pairing process fails for some reason. <br>
     * If the error is {@link InBlueLibError#INCORRECT_DATA_FORMAT_FOR_PAIRING}, there was a problem in data format for pairing.
     * The {@link #submitQrCode(String)} method threw the error back.
     *
     * @return the observable to subscribe on
     */
    public Observable<InBlueLibError> getErrorEvents() {
        return errorSubject;
    }

    /**
     * This class publishes PAIRING_IN_PROGRESS, PAIRING_SUCCESS and UNPAIRED here.
     */
    public Observable<PairingStatus> getPairingEvents() {
        return eventSubject;
    }

    /**
     * Must be set before submitQrCode, and its value also names the keys installed afterwards.
     */
    public void setOemId(String oemId) {
        this.oemId = oemId;
    }

    /**
     * A valid code publishes PAIRING_IN_PROGRESS and waits for handleNewDevice to see a device in
     * pairing mode. A rejected code, whether for length, decryption, size, OEM id or MAC, gives
     * INCORRECT_DATA_FORMAT_FOR_PAIRING.
     */
    public void submitQrCode(String qrCode) {
        if (validateQrCode(qrCode)) {
            eventSubject.onNext(PairingStatus.PAIRING_IN_PROGRESS);
            state = PairingState.SEARCHING_FOR_SELECTED_VEHICLE;
        } else {
            errorSubject.onNext(InBlueLibError.INCORRECT_DATA_FORMAT_FOR_PAIRING);
        }
    }

    /**
     * Null until pairDevice has run with a non-null comLib.
     */
    public PairingData getSidpu() {
        return sidpu;
    }

    /**
     * Works only in WAITING_FOR_CONFIRMATION, which handleNewDevice reaches on recording a
     * discovered device; any other state publishes PAIRING_FAILED and changes nothing.
     */
    public void startPairingWithoutQrCode() {

        if (state.equals(PairingState.WAITING_FOR_CONFIRMATION)) {
            LogManager.i(LOG_TAG, "startPairingWithoutQrCode()");
            state = PairingState.PAIRING_SEQUENCE;

            eventSubject.onNext(PairingStatus.PAIRING_IN_PROGRESS);

            if (keyManager != null) {
                keyManager.getPairingData().subscribe(new Observer<PairingData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(LOG_TAG, "getSidpu onSubscribe()");
                    }

                    @Override
                    public void onNext(PairingData data) {
                        LogManager.i(LOG_TAG, "getSidpu onNext(): " + data);

                        if (discoveredDevice != null) {
                            // The PIN is looked up when the PairingData arrives, so a PIN derived
                            // by a scan during the fetch is still used; without one, pairDevice
                            // pairs with no PIN.
                            String pinCode = pinCodes.get(discoveredDevice.getMacAddress());
                            pairDevice(discoveredDevice, pinCode, data);
                        } else {
                            LogManager.w(LOG_TAG, "startPairing(), no device to pair !");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.i(LOG_TAG, "getSidpu onError(): " + e.getMessage());
                        errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                        state = PairingState.IDLE;
                    }

                    @Override
                    public void onComplete() {
                        LogManager.i(LOG_TAG, "getSidpu onComplete()");
                    }
                });
            }
        } else {
            errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
        }
    }
}
