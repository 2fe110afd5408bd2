package com.obvobex.sdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBHelpers {

    static boolean isEmpty(String s) {

        if (s == null || "".equals(s)) {
            return true;
        }
        return false;
    }

    /**
     * Add some milli-seconds to a {@link Date}.
     * If <code>d</code> is null, the result is null
     *
     * @param d            The original date
     * @param milliseconds the number of milli-seconds (can be negative) to add to the date
     * @return The original date incremented with <code>milliseconds</code>
     */
    public static Date addMillisecondsToDate(Date d, int milliseconds) {
        MIBLog.logEnter("MIBBhelpers");
        if (d == null) {
            return null;
        }

        MIBLog.logVerbose("MIBBhelpers", "call method addMillisecondsToDate: date=" + d + ", ms=" + milliseconds);

        long time = d.getTime();
        // The int is widened to long before the addition, so any int offset is applied without
        // overflow.
        return new Date(time + milliseconds);
    }

    /**
     * Add some minutes to a {@link Date}.
     *
     * @param d       The original date
     * @param minutes the number of minutes to add to the date
     * @return The original date incremented with <code>minutes</code>
     */
    public static Date addMinutesToDate(Date d, int minutes) {

        MIBLog.logEnter("MIBBhelpers");

        MIBLog.logVerbose("MIBBhelpers", "call method addMinutesToDate: date=" + d + ", min=" + minutes);

        // No null check here, unlike addMillisecondsToDate; a null date throws
        // NullPointerException.
        long time = d.getTime();
        // Multiplied in int arithmetic: -1440 minutes gives -86,400,000 ms, but beyond about
        // ±35,791 minutes the product overflows before it is widened.
        return new Date(time + (minutes * 60 * 1000));
    }

    /**
     * Try to find the app launcher icon id
     *
     * @param context Context of the app
     * @return The id of the resource, or -1 if not found
     */
    static int getAppIconResourceId(Context context) {

        String packname = context.getApplicationContext().getPackageName();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = packageManager.getApplicationInfo(packname, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            MIBLog.logErrorThrowable("MIBBhelpers",
                    "getAppIconResourceId: cannot get application info", e);
            return -1;
        }
        return appInfo.icon;
    }

    static String getDataDirPath(Context context) {
        MIBLog.logEnter("MIBBhelpers");
        File cacheDir = context.getCacheDir();
        // The parent of the cache directory is the app's private data directory.
        String dataDir = new File(cacheDir.getParent()).getPath();
        return dataDir;
    }

    public static String convertDateToUTCString(Date date, String dateFormat) {

        MIBLog.logEnter("MIBBhelpers");

        MIBLog.logVerbose("MIBBhelpers", "call method convertDateToUTCString: date=" + date + (dateFormat == null ? "" : ", " + dateFormat));

        if (dateFormat == null) {
            // Default writes a literal Z suffix, for example 2020-01-02T03:04:05Z, with no
            // milliseconds.
            dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);

    }

    public static Date convertUTCDateStringToDate(String date, String dateFormat) throws ParseException {

        MIBLog.logEnter("MIBBhelpers");

        MIBLog.logVerbose("MIBBhelpers", "call method convertUTCDateStringToDate: date=" + date + (dateFormat == null ? "" : ", " + dateFormat));

        if (dateFormat == null) {
            // Default parse pattern has milliseconds and no Z, so it does not read back what
            // convertDateToUTCString writes by default.
            dateFormat = "yyyy-MM-dd'T'HH:mm:ss.S";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.parse(date);
    }


    /**
     * Built once per process and then shared; callers get the same mutable table, not a copy.
     */
    private static Hashtable<String, String> deviceInfo = null;

    static Hashtable<String, String> getDeviceInfo(Context context) {

        MIBLog.logEnter("MIBBhelpers");

        // A context passed on later calls is ignored once the table exists.
        if (deviceInfo != null) {
            return deviceInfo;
        }

        String packageName = context.getApplicationContext().getPackageName();

        deviceInfo = new Hashtable<String, String>() {
            @Override
            public synchronized String put(String key, String value) {
                return value == null ? get(key) : super.put(key, value);
            }
        };

        // App version
        deviceInfo.put("MIB_SDK_VERSION", "4.10.1-store");
        deviceInfo.put("MIB_SDK_IS_DEBUG", "no");
        deviceInfo.put("APP_PKG_NAME", packageName);
        deviceInfo.put("MIB_SDK_FLAVOR", "_FOR_CUSTOMERS_StoreProtection_INCLUDE_INBLUE_DEPENDENCY_");

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // Null values, such as a missing versionName here or a null property further down,
            // are skipped rather than stored.
            deviceInfo.put("APP_VERSION", pInfo.versionName);
            deviceInfo.put("APP_VERSION_CODE", String.valueOf(pInfo.versionCode));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            MIBLog.logErrorThrowable("MIBBhelpers", "Cannot get package info", e);
        }

        // OS version
        deviceInfo.put("OS_VERSION", System.getProperty("os.version"));
        deviceInfo.put("VERSION_INCREMENTIAL", Build.VERSION.INCREMENTAL);
        deviceInfo.put("OS_API_LEVEL", String.valueOf(Build.VERSION.SDK_INT));

        // Device
        deviceInfo.put("DEVICE", Build.DEVICE);
        deviceInfo.put("MODEL", Build.MODEL);
        deviceInfo.put("PRODUCT", Build.PRODUCT);
        deviceInfo.put("ANDROID_VERSION", Build.VERSION.RELEASE);
        deviceInfo.put("BRAND", Build.BRAND);
        deviceInfo.put("DISPLAY", Build.DISPLAY);
        deviceInfo.put("HARDWARE", Build.HARDWARE);
        deviceInfo.put("BUILD ID", Build.ID);
        deviceInfo.put("MANUFACTURER", Build.MANUFACTURER);
        deviceInfo.put("ANDROID_ID", MIBManager.getInstance().getUniqueAppOnDeviceId(context));

        return deviceInfo;
    }

    public static String dateAsString(Date d, String dateFormat) {

        MIBLog.logEnter("MIBBhelpers");

        MIBLog.logVerbose("MIBBhelpers", "call method dateAsString: date=" + d + (dateFormat == null ? "" : ", " + dateFormat));

        if (dateFormat == null) {
            // Uses the device's default time zone, unlike the UTC helpers above.
            dateFormat = "yyyy-MM-dd HH:mm:ss.SSSS";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(d);
    }

    private static JSONObject deviceInfoJson = null;

    static JSONObject getDeviceInfoJson(Context context) {

        MIBLog.logEnter("MIBBhelpers");

        // Cached separately from deviceInfo; both keep their first content for the whole process.
        if (deviceInfoJson != null) {
            return deviceInfoJson;
        }

        deviceInfoJson = new JSONObject();
        Hashtable<String, String> deviceInfo = getDeviceInfo(context);
        for (String key : deviceInfo.keySet()) {
            try {
                deviceInfoJson.put(key, deviceInfo.get(key));
            } catch (JSONException e) {
                MIBLog.logErrorThrowable("MIBBhelpers", "getDeviceInfoJson / cannot add value", e);
            }
        }
        return deviceInfoJson;
    }

    /**
     * determine the application visibility
     *
     * @param context
     * @return visibility
     */
    static boolean isAppInForeground(Context context){


        String packageName = context.getPackageName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
        if(appProcesses == null) return false;

        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
            // Only the first foreground process is examined; if another process is listed first,
            // this returns false.
            if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                return packageName.equals(appProcess.processName);
            }
        }
        return false;
    }


    /**
     * Check if smartphone is locked or sleeping
     * @param context
     * @return true if locked or sleeping, false otherwise
     */
    static boolean isDeviceLockedOrSleeping(Context context) {
        MIBLog.logEnter("MIBBhelpers");

        // Check for SmartPhones
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked screen counts as true even while the display is on.
        if (myKM.inKeyguardRestrictedInputMode()) {
            return true;
        }

        PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A screen that is not interactive counts as asleep even when unlocked.
        return !pw.isInteractive();
    }

    /**
     * Check if network is available.
     *
     * @return true if available, false otherwise.
     */
    static boolean isNetworkAvailable(Context context) {

        MIBLog.logEnter("MIBBhelpers");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    static void logDeviceInfo(Context context) {

        MIBLog.logEnter("MIBBhelpers");

        Hashtable<String, String> deviceInfo = getDeviceInfo(context);
        for (String key : deviceInfo.keySet()) {
            MIBLog.logInfo("DEVICE_INFO", key + ": " + deviceInfo.get(key));
        }
    }

    public static String md5(String md5) throws NoSuchAlgorithmException {

        MIBLog.logEnter("MIBBhelpers");

        MessageDigest md = MessageDigest.getInstance("MD5");
        // Uses the platform default charset for the bytes.
        md.update(md5.getBytes());

        byte[] digest = md.digest();
        StringBuffer sb = new StringBuffer();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static void relaunchApp(Context context, Class<?> activityClass) {

        MIBLog.logEnter("MIBBhelpers");
        MIBLog.logInfo("MIBBhelpers", "Call method relaunchApp: activityClass=" + activityClass.getName());
        MIBLog.logInfo("MIBBhelpers", "Relaunch the app");

        int requestId = 666000;
        Intent intent = new Intent(context, activityClass);
        // FLAG_CANCEL_CURRENT replaces any earlier pending relaunch with the same request id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The 100 ms alarm fires after this process exits, which starts the activity again.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

        MIBManager.destroyService(null);
        // Ends the process immediately; nothing after this call runs.
        System.exit(0);
    }

    public static Date stringAsDate(String s, String dateFormat) throws ParseException {

        MIBLog.logEnter("MIBBhelpers");

        MIBLog.logVerbose("MIBBhelpers", "call method dateAsString: date=" + s + (dateFormat == null ? "" : ", " + dateFormat));

        if (dateFormat == null) {
            dateFormat = "yyyy-MM-dd HH:mm:ss";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // Default format has no zone and uses the device's default time zone.
        return sdf.parse(s);
    }

    /**
     * Get the id of an drawable from its name
     * @param name name of the drawable
     * @return the id of the drawable or -1 if not found
     */
    static int getDrawableId(Context context, String name) {

        String packageName = context.getApplicationContext().getPackageName();
        int drawableId;
        try {
            drawableId = context.getResources().getIdentifier(name, "drawable", packageName);
        } catch (Exception e) {
            MIBLog.logError("MIBBhelpers", "Cannot find drawable named '" + name + "'.");
            return -1;
        }
        return drawableId;
    }

    static String[] splitVersion(String version) {

        // The dot is escaped in a character class because split takes a regex.
        return version.split("[.]");
    }

    /**
     * Compare two version from the major/minor/patch information
     *
     * @param left  the left string compare with the right one
     * @param right The right string compare with the left one
     * @return 0 is equal, 1 if <code>left</code> is over <code>right</code>, else -1
     */
    static int compareVersions(String left, String right) {
        // Identical strings return early, so they need no three parts.
        if (left.equals(right)) {
            return 0;
        }
        String[] ml = splitVersion(left);
        String[] mr = splitVersion(right);
        for (int i = 0; i < 3; i++) {
            if (Integer.parseInt(ml[i]) > Integer.parseInt(mr[i])) {
                return 1;
            }
            if (Integer.parseInt(ml[i]) < Integer.parseInt(mr[i])) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Delete a file
     * @param Path the path of the file
     * @param uuid the name of the file
     * @return true if the complete file path was successfully deleted; false otherwise
     */
    static boolean deleteFile(String Path, String uuid) {

        MIBLog.logEnter("MIBBhelpers");

        boolean result;
        MIBLog.logDebug("MIBBhelpers", "Delete: " + uuid);
        result = deleteRecursively(getFile(Path, uuid));
        return result;
    }

    /**
     * Return a file
     * @param Path the path of the file
     * @param uuid the name of the file
     * @return a file
     */
    static File getFile(String Path, String uuid) {

        MIBLog.logEnter("MIBBhelpers");

        return new File(Path + "/" + uuid);
    }

    private static boolean deleteRecursively(File f) {

        MIBLog.logEnter("MIBBhelpers");

        boolean result = true;

        if (f == null) {
            return true;
        }

        if (f.isDirectory()) {
            // Children are deleted before their directory, because a non-empty directory cannot be
            // deleted.
            for (String child : f.list()) {
                // The recursive call comes first so every child is tried even after an earlier
                // failure.
                result = deleteRecursively(new File(f, child)) && result;
            }
        }

        // For a missing path this returns false, since delete fails.
        return f.delete() && result;
    }

    static void storeSdkVersion () {
        try {
            SecurePrefs.putString("MIBSdkVersion", "4.10.1-store");
        } catch (MIBException e) {
            MIBLog.logErrorThrowable("MIBBhelpers", "Failed to update mib sdk version in shared settings", e);
        }
    }

    static String base64Encode (String input) {
        byte[] data = null;
        try {
            data = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            MIBLog.logError("MIBBhelpers", "Cannot convert '" + input + "' in base64");
        }
        // NO_WRAP: the value goes into an HTTP header, which must not contain line breaks.
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        return base64;
    }

    /**
     * @return The MIB SDK version stored in shared secure settings.
     *      Can stand for the SDK version that last install the app,
     *      or null if a problem during reading occurs.
     */
    static String getStoredSdkVersion () {
        try {
            String sdkVersion = SecurePrefs.getString("MIBSdkVersion");
            // An empty stored value is returned as null, the same as a missing one.
            return isEmpty(sdkVersion) ? null : sdkVersion;
        } catch (MIBException e) {
            MIBLog.logErrorThrowable("MIBBhelpers", "Cannot get mib sdk version in shared settings", e);
            return null;
        }
    }

    private static Boolean appUpdatedCache = null;

    static boolean hasAppBeenUpdated (Context context) {

        // Computed once per process; later calls do not recheck the stored time.
        if (appUpdatedCache != null) {
            //  to go really fast if the method is called multiple times
            return appUpdatedCache;
        }

        String lastUpdateTimeKey = "LAST_UPDATE_TIME";

        try {

            String packageName = context.getApplicationContext().getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            //  read stored time
            String storedTime = SecurePrefs.getString(lastUpdateTimeKey);

            //  consider the first install time if no update time is stored
            long libDate = pInfo.firstInstallTime;

            // On the first run with no stored time, the install time is compared instead, so a
            // fresh install reads as not updated.
            if (storedTime != null) {
                libDate = Long.parseLong(storedTime);
            }

            //  store the new date for future tests
            SecurePrefs.putString(lastUpdateTimeKey, Long.toString(pInfo.lastUpdateTime));

            //  different => true
            appUpdatedCache = (libDate != pInfo.lastUpdateTime);

            return appUpdatedCache;

        } catch (MIBException e) {
            MIBLog.logErrorThrowable("MIBBhelpers", "Cannot update " + lastUpdateTimeKey + " key in shared settings", e);
        } catch (PackageManager.NameNotFoundException e) {
            MIBLog.logError("MIBBhelpers", "Cannot read package info");
        }
        // When the time cannot be read or stored, the app is treated as updated.
        appUpdatedCache = true;
        return appUpdatedCache;
    }
}
