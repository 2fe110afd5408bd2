package com.obvobex.secure.sdk;

/*
 * STAND-IN for the device's TEE / secure element SDK (the Trusted Application that holds the
 * virtual keys), which cannot be had. It keeps the TA state in a file under
 * Context.getFilesDir()/tee and computes every answer with javax.crypto from its stored secrets.
 *
 * Shared formats (the local platform server stand-in in stubs/stand/platform issues them):
 * - consent (hex): C0 | 01 | taInstanceId(16)
 * - DGI (hex): one or more records tag(2, big-endian) | len(1) | value(len)
 *     0101 personalize: sidpu(16) | signKey(32) | puk(6 ASCII) | keyId (UTF-8, rest)
 *     0102 add key:     cidpu(32) | tsr(4) | start(4) | end(4) | rights(1) | secret(16)   (dates: BE Unix seconds)
 *     0103 remove key:  cidpu(32)
 * - challenge response: HMAC-SHA256(secret, challenge | control | protocol)[0..16)
 * - derivation parameters: nonce(16) | HMAC-SHA256(secret, "deriv" | version | nonce) ..., 64 bytes for version 4, else 32
 * - sync request: cidpu(32) | trxSync(16) | HMAC-SHA256(secret, "sync" | trxSync)[0..16)
 * - request signature: HMAC-SHA256(signKey, stringToSign)
 */

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecureKeyManager {

    public static final int TAG_PERSONALIZE = 0x0101;
    public static final int TAG_ADD_KEY = 0x0102;
    public static final int TAG_REMOVE_KEY = 0x0103;
    public static final int MAX_KEYS = 10;
    public static final int PIN_TRIES = 3;
    public static final int PUK_TRIES = 5;
    private static final String TAG = "SecureKeyManager";
    private static final String TA_VERSION = "1.0.0";
    private static final String KEY_PREFIX = "key.";
    private static final SecureKeyManager INSTANCE = new SecureKeyManager();

    /** PIN status; the ordinal follows PinCodeResponse.PinError. */
    public enum Status { NO_ERROR, WRONG_PIN, PIN_BLOCKED, OTHER_ERROR, PIN_NOT_SET }

    public static class KeyCheckResult {
        public final int remainingTries;
        public final Status status;

        KeyCheckResult(int remainingTries, Status status) {
            this.remainingTries = remainingTries;
            this.status = status;
        }
    }

    public static class VirtualKey2 {
        private final byte[] cidpu, tsr, start, end;
        private final byte rights;

        VirtualKey2(byte[] cidpu, byte[] record) {
            this.cidpu = cidpu;
            tsr = Arrays.copyOfRange(record, 0, 4);
            start = Arrays.copyOfRange(record, 4, 8);
            end = Arrays.copyOfRange(record, 8, 12);
            rights = record[12];
        }

        public byte[] getKeyHash() { return cidpu.clone(); }
        public byte[] getSalt() { return tsr.clone(); }
        public byte[] getNonce() { return start.clone(); }
        public byte[] getChecksum() { return end.clone(); }
        public byte getTag() { return rights; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Properties state = new Properties();
    private File stateFile;
    private String androidId;
    /** cidpu -> the PIN request the vehicle sent, waiting for presentPin */
    private final Map<String, byte[]> pendingPinRequests = new TreeMap<>();

    public static SecureKeyManager getInstance() {
        return INSTANCE;
    }

    /** Loads the TA state from files/tee; creates the device identity on first use. */
    public synchronized void initialize(Context context) throws Exception {
        File dir = new File(context.getFilesDir(), "tee");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new MSRException(0x01, "Cannot create TEE storage " + dir);
        }
        stateFile = new File(dir, "ta.properties");
        state.clear();
        pendingPinRequests.clear();
        if (stateFile.exists()) {
            try (FileInputStream in = new FileInputStream(stateFile)) {
                state.load(in);
            }
        }
        if (state.getProperty("deviceKey") == null) {
            state.setProperty("deviceKey", hex(randomBytes(32)));
            state.setProperty("uniqueId", UUID.randomUUID().toString());
            save();
        }
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            Log.w(TAG, "No ANDROID_ID, the unique id stands in", e);
            androidId = null;
        }
    }

    /** true once a TA has been installed from a consent */
    public synchronized boolean isInitialized() {
        return Boolean.parseBoolean(state.getProperty("installed"));
    }

    /** Installs the TA from the platform's consent: C0 | version 01 | taInstanceId(16). */
    public synchronized void setKeyEntry(int env, String consentHex) throws MSRException {
        checkReady();
        byte[] consent;
        try {
            consent = unhex(consentHex);
        } catch (IllegalArgumentException e) {
            throw new MSRException(0x10, "Consent is not hex");
        }
        if (consent.length != 18 || consent[0] != (byte) 0xC0 || consent[1] != 0x01) {
            throw new MSRException(0x11, "Invalid TA consent");
        }
        state.setProperty("env", Integer.toString(env));
        state.setProperty("taInstanceId", hex(Arrays.copyOfRange(consent, 2, 18)));
        state.setProperty("installed", "true");
        save();
    }

    /** Executes one platform operation (DGI records, see the header comment). */
    public synchronized void unlockKey(int env, String dgiHex) throws Exception {
        checkReady();
        if (!isInitialized()) {
            throw new MSRException(0x20, "TA not installed");
        }
        if (!Integer.toString(env).equals(state.getProperty("env"))) {
            throw new MSRException(0x21, "Operation for another environment");
        }
        byte[] dgi = unhex(dgiHex);
        int pos = 0;
        while (pos < dgi.length) {
            if (pos + 3 > dgi.length) throw new MSRException(0x22, "Truncated DGI header");
            int tag = ((dgi[pos] & 0xFF) << 8) | (dgi[pos + 1] & 0xFF);
            int len = dgi[pos + 2] & 0xFF;
            if (pos + 3 + len > dgi.length) throw new MSRException(0x22, "Truncated DGI " + Integer.toHexString(tag));
            byte[] v = Arrays.copyOfRange(dgi, pos + 3, pos + 3 + len);
            pos += 3 + len;
            if (tag == TAG_PERSONALIZE && len > 54) {
                state.setProperty("sidpu", hex(Arrays.copyOfRange(v, 0, 16)));
                state.setProperty("signKey", hex(Arrays.copyOfRange(v, 16, 48)));
                state.setProperty("puk", new String(v, 48, 6, StandardCharsets.US_ASCII));
                state.setProperty("pukTries", Integer.toString(PUK_TRIES));
                state.setProperty("keyId", new String(v, 54, len - 54, StandardCharsets.UTF_8));
            } else if (tag == TAG_ADD_KEY && len == 61) {
                String cidpu = hex(Arrays.copyOfRange(v, 0, 32));
                if (state.getProperty(KEY_PREFIX + cidpu) == null && keys().size() >= MAX_KEYS) {
                    throw new MSRException(0x23, "Key table full");
                }
                state.setProperty(KEY_PREFIX + cidpu, hex(Arrays.copyOfRange(v, 32, 61)));
            } else if (tag == TAG_REMOVE_KEY && len == 32) {
                String cidpu = hex(v);
                state.remove(KEY_PREFIX + cidpu);
                pendingPinRequests.remove(cidpu);
            } else {
                throw new MSRException(0x24, "Unknown DGI " + Integer.toHexString(tag) + " length " + len);
            }
        }
        save();
    }

    /** The key table, one entry per virtual key. The TA serves one service provider, so appId selects nothing. */
    public synchronized ArrayList<VirtualKey2> loadVirtualKeys(String appId) {
        ArrayList<VirtualKey2> list = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : keys().entrySet()) {
            list.add(new VirtualKey2(unhex(e.getKey()), e.getValue()));
        }
        return list;
    }

    /** Challenge response: HMAC-SHA256(secret, challenge | control | protocol), 16 bytes. */
    public synchronized byte[] processBlock(String cidpuHex, String appId, byte[] challenge, byte control, byte protocol) throws Exception {
        byte[] secret = secretOf(cidpuHex);
        return Arrays.copyOf(hmac(secret, challenge, new byte[]{control, protocol}), 16);
    }

    /** Derivation parameters: a fresh nonce followed by its MAC under the key secret (64 bytes for v4, else 32). */
    public synchronized byte[] exchangeKeyData(String cidpuHex, String appId, byte version) throws Exception {
        byte[] secret = secretOf(cidpuHex);
        byte[] nonce = randomBytes(16);
        byte[] mac = hmac(secret, "deriv".getBytes(StandardCharsets.US_ASCII), new byte[]{version}, nonce);
        byte[] out = new byte[version == 4 ? 64 : 32];
        System.arraycopy(nonce, 0, out, 0, 16);
        for (int i = 16; i < out.length; i++) out[i] = mac[(i - 16) % mac.length];
        return out;
    }

    /** Time-sync request for the platform: cidpu | trxSync | HMAC(secret, "sync" | trxSync)[0..16). */
    public synchronized byte[] deriveKey(String cidpuHex, String appId, byte[] trxSync16) throws Exception {
        byte[] secret = secretOf(cidpuHex);
        byte[] mac = hmac(secret, "sync".getBytes(StandardCharsets.US_ASCII), trxSync16);
        byte[] out = new byte[32 + trxSync16.length + 16];
        System.arraycopy(unhex(cidpuHex), 0, out, 0, 32);
        System.arraycopy(trxSync16, 0, out, 32, trxSync16.length);
        System.arraycopy(mac, 0, out, 32 + trxSync16.length, 16);
        return out;
    }

    /** Signature of a platform request: HMAC-SHA256 with the personalized signing key (device key before). */
    public synchronized byte[] fetchKeyBytes(String stringToSign) throws Exception {
        checkReady();
        String k = state.getProperty("signKey", state.getProperty("deviceKey"));
        return hmac(unhex(k), stringToSign.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized KeyCheckResult presentPin(String cidpuHex, String pin) {
        if (state.getProperty(KEY_PREFIX + norm(cidpuHex)) == null) return new KeyCheckResult(pinTries(), Status.OTHER_ERROR);
        KeyCheckResult r = verifyPin(pin == null ? new byte[0] : pin.getBytes(StandardCharsets.UTF_8));
        if (r.status == Status.NO_ERROR) pendingPinRequests.remove(norm(cidpuHex));
        return r;
    }

    /** The PIN status. */
    public synchronized KeyCheckResult throwInitError() {
        if (state.getProperty("pin") == null) return new KeyCheckResult(PIN_TRIES, Status.PIN_NOT_SET);
        return new KeyCheckResult(pinTries(), pinTries() == 0 ? Status.PIN_BLOCKED : Status.NO_ERROR);
    }

    public synchronized KeyCheckResult getPukStatus() {
        if (state.getProperty("puk") == null) return new KeyCheckResult(0, Status.OTHER_ERROR);
        int tries = Integer.parseInt(state.getProperty("pukTries", "0"));
        return new KeyCheckResult(tries, tries == 0 ? Status.PIN_BLOCKED : Status.NO_ERROR);
    }

    /** Changes the PIN; when none is set yet, any old PIN is accepted. */
    public synchronized KeyCheckResult checkKeyStatus(byte[] oldPin, byte[] newPin) throws Exception {
        if (newPin == null || newPin.length != 6) return new KeyCheckResult(pinTries(), Status.OTHER_ERROR);
        if (state.getProperty("pin") != null) {
            KeyCheckResult r = verifyPin(oldPin);
            if (r.status != Status.NO_ERROR) return r;
        }
        state.setProperty("pin", hex(pinHash(newPin)));
        state.setProperty("pinTries", Integer.toString(PIN_TRIES));
        save();
        return new KeyCheckResult(PIN_TRIES, Status.NO_ERROR);
    }

    /** Unblocks with the PUK: the PIN is cleared and must be set again. */
    public synchronized KeyCheckResult unlockPin(byte[] puk) throws Exception {
        String stored = state.getProperty("puk");
        if (stored == null) return new KeyCheckResult(0, Status.OTHER_ERROR);
        int tries = Integer.parseInt(state.getProperty("pukTries", "0"));
        if (tries == 0) return new KeyCheckResult(0, Status.PIN_BLOCKED);
        if (!MessageDigest.isEqual(stored.getBytes(StandardCharsets.US_ASCII), puk)) {
            state.setProperty("pukTries", Integer.toString(--tries));
            save();
            return new KeyCheckResult(tries, tries == 0 ? Status.PIN_BLOCKED : Status.WRONG_PIN);
        }
        state.setProperty("pukTries", Integer.toString(PUK_TRIES));
        state.remove("pin");
        state.setProperty("pinTries", Integer.toString(PIN_TRIES));
        save();
        return new KeyCheckResult(PUK_TRIES, Status.PIN_NOT_SET);
    }

    /** Takes the vehicle's 32-byte PIN request for a known key: 0 accepted, 1 unknown key, 2 bad request. */
    public synchronized int providePinRequest(String cidpuHex, byte option, byte[] request32) {
        String cidpu = norm(cidpuHex);
        if (state.getProperty(KEY_PREFIX + cidpu) == null) return 1;
        if (request32 == null || request32.length != 32) return 2;
        pendingPinRequests.put(cidpu, request32.clone());
        return 0;
    }

    /** The maximum number of keys. */
    public int getRetryCount() { return MAX_KEYS; }

    /** The Sidpu set by personalization (null before). */
    public synchronized byte[] getPayload() {
        String s = state.getProperty("sidpu");
        return s == null ? null : unhex(s);
    }

    public synchronized String getUniqueId() { return state.getProperty("uniqueId", ""); }
    public synchronized String getAuthToken() { return state.getProperty("keyId", getUniqueId()); }
    public synchronized String getAndroidId() { return androidId != null ? androidId : getUniqueId(); }
    /** Device id: a digest of the device key. */
    public synchronized String getSignature() throws Exception {
        checkReady();
        return hex(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(unhex(state.getProperty("deviceKey"))), 16));
    }
    public String getDeviceCode() { return TA_VERSION; }
    /** TA identifier: the instance id of the installed TA. */
    public synchronized String getSessionKey() { return state.getProperty("taInstanceId", ""); }
    public synchronized String getVersionString() { return "TA-" + TA_VERSION + "-" + getSessionKey(); }
    public String getLabel() { return "InBlue TA"; }
    public synchronized String getToken() { return state.getProperty("taInstanceId", getUniqueId()); }
    public String getDisplayName() { return "TEE stand-in"; }

    // ---- internals ----

    private KeyCheckResult verifyPin(byte[] pin) {
        if (state.getProperty("pin") == null) return new KeyCheckResult(PIN_TRIES, Status.PIN_NOT_SET);
        int tries = pinTries();
        if (tries == 0) return new KeyCheckResult(0, Status.PIN_BLOCKED);
        try {
            if (MessageDigest.isEqual(unhex(state.getProperty("pin")), pinHash(pin))) {
                state.setProperty("pinTries", Integer.toString(PIN_TRIES));
                save();
                return new KeyCheckResult(PIN_TRIES, Status.NO_ERROR);
            }
            state.setProperty("pinTries", Integer.toString(--tries));
            save();
            return new KeyCheckResult(tries, tries == 0 ? Status.PIN_BLOCKED : Status.WRONG_PIN);
        } catch (Exception e) {
            Log.e(TAG, "PIN check failed", e);
            return new KeyCheckResult(tries, Status.OTHER_ERROR);
        }
    }

    private int pinTries() {
        return Integer.parseInt(state.getProperty("pinTries", Integer.toString(PIN_TRIES)));
    }

    private byte[] pinHash(byte[] pin) throws Exception {
        return hmac(unhex(state.getProperty("deviceKey")), "pin".getBytes(StandardCharsets.US_ASCII), pin);
    }

    private TreeMap<String, byte[]> keys() {
        TreeMap<String, byte[]> map = new TreeMap<>();
        for (String name : state.stringPropertyNames()) {
            if (name.startsWith(KEY_PREFIX)) map.put(name.substring(KEY_PREFIX.length()), unhex(state.getProperty(name)));
        }
        return map;
    }

    private byte[] secretOf(String cidpuHex) throws MSRException {
        String record = state.getProperty(KEY_PREFIX + norm(cidpuHex));
        if (record == null) throw new MSRException(0x30, "Unknown virtual key " + cidpuHex);
        return Arrays.copyOfRange(unhex(record), 13, 29);
    }

    private void checkReady() throws MSRException {
        if (stateFile == null) throw new MSRException(0x02, "TEE not initialized");
    }

    private void save() throws MSRException {
        try (FileOutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "TEE stand-in state");
        } catch (Exception e) {
            throw new MSRException(0x03, "Cannot store TEE state: " + e.getMessage());
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] p : parts) mac.update(p);
        return mac.doFinal();
    }

    private static String norm(String cidpuHex) {
        return cidpuHex == null ? "" : cidpuHex.toUpperCase(java.util.Locale.ROOT);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0) throw new IllegalArgumentException("Odd or null hex");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Not hex: " + s);
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }
}
