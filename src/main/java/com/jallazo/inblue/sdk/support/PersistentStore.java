/*
 * Static wrapper over one private SharedPreferences file shared by the whole SDK. init must run
 * before any other method, since every read and write goes through the preferences and editor it
 * creates.
 */
package com.jallazo.inblue.sdk.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentStore {

    private static final String PREFS_NAME = "inblue_sdk_persistent_values";

    static SharedPreferences preferences;
    /**
     * One editor is reused by every write, so puts from different callers share its pending
     * changes until the next commit.
     */
    static SharedPreferences.Editor editor;

    public static int getInt(String key, int defaultValue)
    {
        return preferences.getInt(key, defaultValue);
    }

    public static String getString(String key, String defaultValue)
    {
        return preferences.getString(key, defaultValue);
    }

    public static void clear()
    {
        // clear uses apply, which writes in the background, while the put and remove methods use
        // commit, which writes before returning.
        editor.clear();
        editor.apply();
    }

    public static void init(Context context)
    {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static boolean getBoolean(String key)
    {
        return preferences.getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        return preferences.getBoolean(key, defaultValue);
    }

    public static String getStringOrNull(String key)
    {
        return preferences.getString(key, null);
    }

    public static void putInt(String key, int value)
    {
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putString(String key, String value)
    {
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean flag) {
        editor.putBoolean(key, flag);
        editor.commit();
    }

    public static void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

}
