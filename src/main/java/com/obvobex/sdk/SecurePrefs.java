/*
 * Static façade over an encrypted SecurePreferences store in which every value is kept as a string
 * and typed getters parse it back. init must run first: it has SecurityHelper create a key under a
 * fixed alias, takes the store password from that key's certificate or from the device id, opens
 * the store, and only then sets instance. The getters and putters call checkInitialized and throw
 * MIB_SDK_NOT_INITIALIZED before init, while remove silently does nothing. Typed getters return
 * null rather than throwing when a stored string is missing or cannot be parsed.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.securepreferences.SecurePreferences;

class SecurePrefs {
    private static final String TAG = "MIBSharedSecureSettings";
    private static final String MIB_SECURE_PREFERENCES = "mibPreferences";
    private static final String MIB_ENCRYPTION_ALIAS = "mibSdkSecure";

    private static SecurePreferences preferences;
    private static SecurePrefs instance;

    private static void checkInitialized() throws MIBException {
        // Both fields must be set; init assigns instance only once the store is open.
        if (instance == null || preferences == null) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }
    }

    static Boolean getBoolean(String key) throws MIBException {
        checkInitialized();

        String valueString = preferences.getString(key, null);
        if (MIBHelpers.isEmpty(valueString)) {
            return null;
        }
        // Matching is exact and case-sensitive, so "TRUE" logs an error and yields null.
        if ("true".equals(valueString)) {
            return true;
        }
        if ("false".equals(valueString)) {
            return false;
        }

        Log.e(TAG, "Value '" + valueString
            + "' is not 'true' or 'false'");
        return null;
    }

    static Integer getInteger(String key) throws MIBException {
        checkInitialized();

        String valueString = preferences.getString(key, null);

        try {
            if (MIBHelpers.isEmpty(valueString)) {
                return null;
            } else {
                // "42" gives 42. "4.2", or "3000000000" (beyond int range), throws
                // NumberFormatException, which is logged and turned into null.
                return Integer.parseInt(valueString);
            }
        } catch (NumberFormatException e) {
            MIBLog.logErrorThrowable(TAG, "Value '" + valueString + "' is not an " + "integer", e);
        }
        return null;
    }

    static Long getLong(String key) throws MIBException {
        checkInitialized();

        String valueString = preferences.getString(key, null);

        try {
            if (MIBHelpers.isEmpty(valueString)) {
                return null;
            } else {
                // Same rule with long range, so a value written by putInteger reads back here as
                // well.
                return Long.parseLong(valueString);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Value '" + valueString + "' is not an " + "integer", e);
        }
        return null;
    }

    static void remove(String key) {
        // Before init this returns quietly instead of throwing like the other accessors.
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    private SecurePrefs() {
        MIBLog.logEnter(TAG);
    }

    static SecurePrefs init(Context context) throws MIBException {
        MIBLog.logEnter(TAG);
        // A repeat call returns the existing instance and ignores the new context.
        if (instance != null) {
            if (MIBLog.getLevel() == MIBLog.Level.VERBOSE) {
                Log.d("/MIB/MIBSharedSecure", TAG + " already initialized.");
            }
            return instance;
        }
        try {
            SecurityHelper.createKey(context, MIB_ENCRYPTION_ALIAS);
        } catch (Exception e) {
            // A key-creation failure surfaces unchecked, not as MIBException.
            throw new RuntimeException(e);
        }

        String pass = SecurityHelper.getCertificateBase64(MIB_ENCRYPTION_ALIAS);
        if (pass == null) {
            MIBLog.logError(TAG, "No pass defined " );
            pass = SecurityHelper.shiftChars(SecurityHelper.getDeviceId(context));
        }
        preferences = new SecurePreferences(context, pass, MIB_SECURE_PREFERENCES);
        // instance is assigned last, so if the store constructor throws, instance stays null and a
        // later init tries again.
        instance = new SecurePrefs();

        return instance;
    }

    static String getString(String key) throws MIBException {
        checkInitialized();

        // "not_defined" is the absent-key sentinel, so a stored value equal to that literal also
        // reads back as null.
        String value = preferences.getString(key, "not_defined");
        if (value == null) {
            return null;
        }
        return value.equals("not_defined") ? null : value;
    }

    /**
     * put a string value
     * @param key key
     * @param value value
     * @return status
     * @throws MIBException if not correctly initialized
     */
    static boolean putString(String key, String value) throws MIBException {
        checkInitialized();

        SharedPreferences.Editor editor = preferences.edit();
        // Editor.putString returns the editor, so this branch is reached only if that call returns
        // null.
        Object status = editor.putString(key, value);
        if (status == null) {
            Log.e(TAG, "cannot add '" + key + "' with value '" + value + "'");
            return false;
        }
        editor.apply();
        return true;
    }

    static boolean putBoolean(String key, boolean value) throws MIBException {
        // Stored as "true"/"false", exactly the strings getBoolean accepts.
        return putString(key, value ? "true" : "false");
    }

    static boolean putLong(String key, long value) throws MIBException {
        // Stored as decimal text, e.g. -5 becomes "-5". getInteger returns null for a long outside
        // int range.
        return putString(key, "" + value);
    }

    static boolean putInteger(String key, int value) throws MIBException {
        return putString(key, "" + value);
    }
}
