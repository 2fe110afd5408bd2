/*
 * Static helpers for device and key security: a character shift, a lock-screen check, creation of
 * an RSA key pair in the Android Keystore with lookup of its certificate, and a device identifier.
 * createKey and getCertificateBase64 work on the same alias. createKey does nothing when the alias
 * already exists, and getCertificateBase64 returns null unless a private key is stored under that
 * alias.
 */
package com.obvobex.sdk;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

class SecurityHelper {

    /**
     * Adds 6 to each UTF-16 code unit, so "abc" becomes "ghi"; values near the top of the char
     * range wrap around through the cast.
     */
    static String shiftChars(String text) {
        MIBLog.logEnter("MIBSecurityHelper");
        StringBuilder newStr = new StringBuilder(text);
        for (int i = 0; i < newStr.length(); i++) {
            newStr.setCharAt(i, (char)(newStr.charAt(i) + 6));
        }
        return newStr.toString();
    }

    /**
     * Throws DEVICE_HAS_NO_AUTHENTICATION when the keyguard service is missing or reports the
     * device as not secured.
     */
    static void checkDeviceSecure(Context context) throws MIBException{
        KeyguardManager myKeyguardManager = (KeyguardManager) context.
                getSystemService(Context.KEYGUARD_SERVICE);
        if (myKeyguardManager == null || !myKeyguardManager.isDeviceSecure()) {
            throw new MIBException(MIBError.Name.DEVICE_HAS_NO_AUTHENTICATION);
        }
    }

    static void createKey(Context context,String keyAlias)
            throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        MIBLog.logEnter("MIBSecurityHelper");

        if (keyExists(keyAlias)) {
            MIBLog.logVerbose("MIBSecurityHelper", "key already exists");
            return;
        }

        // The certificate is valid from now for one year, with subject CN= plus the alias and a
        // serial number equal to the absolute value of the alias hash code.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setSubject(new X500Principal("CN=" + keyAlias))
                .setSerialNumber(BigInteger.valueOf(Math.abs(keyAlias.hashCode())))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        gen.initialize(spec);
        gen.generateKeyPair();
    }

    // Return certificate associated to key
    static private Certificate getCertificate(String alias) {
        MIBLog.logEnter("MIBSecurityHelper");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded before it can be queried.
            keyStore.load(null);

            // A certificate is returned only when a private key exists under the alias; any
            // keystore error is logged and yields null.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            if (privateKey == null) {
                MIBLog.logWarn("MIBSecurityHelper", "No key found under alias: " + alias);
                return null;
            }

            return keyStore.getCertificate(alias);
        }
        catch (Exception e) {
            MIBLog.logErrorThrowable("MIBSecurityHelper", e.getMessage(), e);
            return null;
        }
    }

    // Return the certificate associated with the private key, Base64 encoded.
    static String getCertificateBase64(String certAlias) {
        MIBLog.logEnter("MIBSecurityHelper");
        Certificate certificate = getCertificate(certAlias);
        if (certificate == null) return null;

        try {
            // NO_WRAP gives the encoding on a single line with no line breaks.
            return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    static private boolean keyExists(String alias) {
        MIBLog.logEnter("MIBSecurityHelper");
        // Below API level 18, or on any keystore error, this returns false, so createKey goes on
        // to generate a pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                return keyStore.containsAlias(alias);
            }
            catch (Exception e) {
                MIBLog.logErrorThrowable("MIBSecurityHelper", e.getMessage(), e);
            }
        }
        return false;
    }

    // Derivate deviceId from serial
    static String getDeviceId(Context context) {
        MIBLog.logEnter("MIBSecurityHelper");
        try {
            // Build.SERIAL is read through reflection; an empty or null value, or any failure,
            // falls back to the ANDROID_ID secure setting.
            @SuppressLint("HardwareIds") String serialNumber = (String) Build.class.getField("SERIAL").get(null);
            if (TextUtils.isEmpty(serialNumber)) {
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return serialNumber;
        }
        catch (Exception ignored) {
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
