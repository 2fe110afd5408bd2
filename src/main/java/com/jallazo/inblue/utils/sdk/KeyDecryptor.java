package com.jallazo.inblue.utils.sdk;

/**
 * Gives the QR-code keys that the app keeps hidden. Their hidden form is not decoded here and no key
 * is put in their place: the result is empty, so QR-code validation fails cleanly.
 */
public class KeyDecryptor {

    public static String getDecryptedKey(byte[] hiddenKey) {
        return "";
    }
}
