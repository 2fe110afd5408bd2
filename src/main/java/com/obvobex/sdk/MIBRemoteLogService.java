/*
 * Queues SDK log lines in a local database and uploads them from an Android service in batches of
 * up to 100. When the server accepts a batch, the service deletes it; when the upload fails, it
 * hands the batch back with resetToNew. forwardLog is the entry point: it passes each line to the
 * client listener, stores non-verbose lines, and while the app is in the foreground arms the
 * restarter alarm. The restarter later starts this service, and onStartCommand reloads the
 * persisted notification settings, may promote the service to foreground, and calls
 * processLogRequest. The notification settings live in static fields mirrored in SecurePrefs, so a
 * service restarted by the system can reload them. onDestroy decides whether the next attempt is
 * scheduled, which closes the loop.
 */
package com.obvobex.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that sends the stored log lines to the remote log server
 */
public final class MIBRemoteLogService extends Service {

    /**
     * Returned by every onBind call; its backgroundOff flag is refreshed from backgroundEnabled on
     * each bind.
     */
    private final LocalBinder binder = new LocalBinder();
    static String tag = "MIBRemoteLogService";
    
    /**
     * Static and replaced by each sendLogs call, so it only ever holds the most recently launched
     * upload.
     */
    static LogDnaIngestRequest logRequest;
    /**
     * Set by the restarter: true just before it calls startForegroundService, false before any
     * other start path.
     */
    static boolean startingForeground;
    /**
     * In-memory copy of the persisted flag; loadSettings overwrites it from SecurePrefs, so a
     * change made here without storeSettings is lost on the next load.
     */
    static boolean backgroundEnabled;
    /**
     * Stays -1 until enableBackgroundLog sets it; loadSettings keeps the current value when no
     * stored id is found.
     */
    static int iconId = -1;
    static String channelTitle;
    static String title;
    static String message;

    /**
     * Lets the restarter, bound in the same process, reach the service instance and call
     * startForegroundNotification directly instead of waiting for onStartCommand.
     */
    class LocalBinder extends Binder {
        boolean backgroundOff = false;

        MIBRemoteLogService getService() {
            return MIBRemoteLogService.this;
        }
    }

    /**
     * Persists the notification settings so that a service recreated by the system can rebuild its
     * notification. It also zeroes the error count, so the next getDelay on a locked device can
     * pick the shorter foreground delay.
     */
    static void enableBackgroundLog(Context context,
                                    int iconId,
                                    String channelTitle,
                                    String title,
                                    String message) {

        MIBLog.logVerboseRecorded(tag, "The remote log background mode is enabled", false);
        backgroundEnabled = true;
        MIBRemoteLogService.iconId = iconId;
        MIBRemoteLogService.channelTitle = channelTitle;
        MIBRemoteLogService.title = title;
        MIBRemoteLogService.message = message;

        // Must run after the assignments above, because storeSettings reads the static fields
        // rather than the parameters.
        storeSettings(context);
        resetErrorCount();
    }

    /**
     * Save all setting in case restarted by system
     */
    private static void storeSettings(Context context){
        // Initialises SecurePrefs itself because this may be the first SDK call to touch it; every
        // value is stored as a string, and a failure on any put skips the remaining ones.
        try {
            SecurePrefs.init(context);
            SecurePrefs.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED",
                    backgroundEnabled ? "true" : "false");
            SecurePrefs.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_ICON_ID",
                    iconId+"");
            SecurePrefs.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_CHANNEL_TITLE_ID",
                    channelTitle);
            SecurePrefs.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_TITLE_ID",
                    title);
            SecurePrefs.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_MSG",
                    message);
        }catch(MIBException e){
            MIBLog.logErrorThrowableRecorded(tag, "Cannot store shared settings", e, false);
        }
    }

    /**
     * Read-modify-write of the persisted counter: a stored 2 becomes 3, and if the read fails
     * getErrorCount yields 0, so 1 is written.
     */
    static void incrementErrorCount(){
        int errCnt = getErrorCount() + 1;
        try {
            SecurePrefs.putInteger("REMOTE_LOG_ERR_CNT", errCnt);
        }catch(MIBException e){
            MIBLog.logErrorRecorded(tag, "Cannot increase remote log error count", false);
        }
    }

    static void resetErrorCount(){
        try {
            SecurePrefs.putInteger("REMOTE_LOG_ERR_CNT", 0);
        }catch(MIBException e){
            MIBLog.logErrorRecorded(tag, "Cannot reset remote log error count", false);
        }
    }

    /**
     * Returns 0 both when the key has never been written and when reading it fails.
     */
    static int getErrorCount(){
        int errCnt = 0;
        try {
            Integer count = SecurePrefs.getInteger("REMOTE_LOG_ERR_CNT");
            if(count != null)
                errCnt = count;
        }catch(MIBException e){
            MIBLog.logErrorRecorded(tag, "Cannot get remote log error count ", false);
        }
        return errCnt;
    }

    /**
     * Anything other than the exact string "true", including a missing value, disables background
     * mode and returns early. That leaves the notification fields as they were. A read failure
     * midway also leaves the remaining fields unchanged.
     */
    void loadSettings(){
        try {
            String enabled = SecurePrefs.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED");
            backgroundEnabled = "true".equals(enabled);
            if(!backgroundEnabled)
                return;
            Integer iconNb = SecurePrefs.getInteger("MIB_BKG_LOG_SERVICE_NOTIFICATION_ICON_ID");
            if(iconNb != null)
                MIBRemoteLogService.iconId = iconNb;
            else MIBLog.logErrorRecorded(tag,
                    "Icon resource Id not found in shared settings  => no icon displayed in notification",
                    false);
            MIBRemoteLogService.channelTitle = SecurePrefs.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_CHANNEL_TITLE_ID");
            MIBRemoteLogService.title = SecurePrefs.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_TITLE_ID");
            MIBRemoteLogService.message = SecurePrefs.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_MSG");

        }catch(MIBException e){
            MIBLog.logErrorThrowableRecorded(tag, "Cannot read shared settings", e, false);
        }
    }

    /**
     * Reloads settings so a system-restarted service uses the stored title, message and icon. It
     * then registers a low-importance channel under a fixed id and promotes the service to
     * foreground. NotificationChannel needs API 26, and both callers reach this only on API 26 or
     * later.
     */
    void startForegroundNotification() {
        MIBLog.logVerboseRecorded(tag, "Start a foreground service", false);
        loadSettings();
        NotificationChannel mChannel = new NotificationChannel("com.obvobex.sdk.MIB_NOTIF_CHANNEL", MIBRemoteLogService.channelTitle, NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) {
            MIBLog.logErrorRecorded(tag,"Cannot get NOTIFICATION_SERVICE", false);
            return;
        }
        notificationManager.createNotificationChannel(mChannel);
        Notification.Builder builder = new Notification.Builder(this, "com.obvobex.sdk.MIB_NOTIF_CHANNEL")
                .setSmallIcon(MIBRemoteLogService.iconId)
                .setContentTitle(MIBRemoteLogService.title)
                .setContentText(MIBRemoteLogService.message);
        Notification notification = builder.build();
        // The notification id is a fixed constant. After startForegroundService the system expects
        // this call promptly, which is why the restarter's bind callback calls it directly.
        startForeground(6666003, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Reports the background flag as it stands at bind time; it is not updated while the
        // binding lasts.
        binder.backgroundOff = !backgroundEnabled;
        return binder;
    }

    @Override
    public void onCreate() {
        // If preparing the log context fails, the SDK logger may not be usable, so the error goes
        // to android.util.Log directly and onCreate stops there.
        String lTag = "/MIB/" + tag;
        if(getBaseContext() != null){
            try {
                MIBManager.getInstance().prepareLogContext(getBaseContext());
            }catch(MIBException e){
                Log.e(lTag, "onCreate: fail to initLog", e);
                return;
            }
        }
        if(MIBLog.Level.VERBOSE == MIBLog.getLevel())
            Log.v(lTag, "Instantiate service");
    }

    /**
     * Schedules another attempt when the app is visible (in the foreground and not locked or
     * sleeping), or when background mode and remote log are on and logs are still queued. It
     * closes the database afterwards, and finally guarantees super.onDestroy runs even after an
     * exception.
     */
    @Override
    public void onDestroy() {
        try {

            if(getBaseContext() != null){
                MIBManager.getInstance().prepareLogContext(getBaseContext());
            }

            MIBLog.logVerboseRecorded(tag, "onDestroy", false);
            loadSettings();
            boolean hasLog = false;
            if (backgroundEnabled) {
                // Logs are only counted in background mode; otherwise hasLog stays false, so
                // restartBackgroundService cannot be true.
                hasLog = LogDatabase.getInstance().hasLogs();
                if (!hasLog)
                    MIBLog.logDebugRecorded(tag, "Has no log to send", false);
            }
            // Example: app in the foreground but device locked gives false here, so an attempt is
            // scheduled only through the background condition below.
            boolean restartLateral = MIBHelpers.isAppInForeground(this) && !MIBHelpers.isDeviceLockedOrSleeping(this);
            boolean restartBackgroundService = backgroundEnabled && MIBManager.isRemoteLogEnabled() && hasLog;
            if(restartLateral || restartBackgroundService) {
                if(restartLateral)
                    MIBLog.logVerboseRecorded(tag, "Since the app is in foreground, schedule a new attempt.", false);
                else{
                    MIBLog.logVerboseRecorded(tag, "Since app is not in foreground and all logs aren't already, schedule a new attempt.", false);
                }
                MIBRemoteLogServiceRestarter restarter = new MIBRemoteLogServiceRestarter(this);
                restarter.scheduleAlarm();
            }
            else
                MIBLog.logVerboseRecorded(tag, "Since the app is down or in background or device is locked and no more logs are awaited or the background log is disabled, do not relaunch the log service.", false);
            // A MIBException from prepareLogContext or hasLogs jumps past both the scheduling and
            // this close.
            LogDatabase.getInstance().close();
        } catch (MIBException e) {
            MIBLog.logErrorThrowableRecorded(tag, "Cannot check if has log to send", e, false);
        }finally{
            super.onDestroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns START_STICKY so the system recreates the service after killing it, which is why
        // the settings are reloaded here first. Foreground promotion happens only on API 26+, with
        // background mode on and the app not visible. Every other case runs as a plain service.
        MIBLog.logVerboseRecorded(tag, "onStartCommand => id: " + startId, false);
        loadSettings();
        // Clearing the stored restart time makes forwardLog see no pending alarm (null), so the
        // next foreground log schedules a new one.
        SecurePrefs.remove("MIB_BKG_LOG_RESTART_TIME");
        if(backgroundEnabled && !(MIBHelpers.isAppInForeground(this) && !MIBHelpers.isDeviceLockedOrSleeping(this))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundNotification();
        }
        else
            MIBLog.logVerboseRecorded(tag, "Start a background service", false);
        processLogRequest(intent);
        return START_STICKY;
    }

    /**
     * Reads the persisted flag instead of the static field, so the answer does not depend on
     * loadSettings having run. It is false on a missing value or a read failure.
     */
    static boolean isBackgroundServiceEnabled(){
        boolean backgroundServiceIsEnabled = false;
        try {
            String isEnabled = SecurePrefs.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED");
            backgroundServiceIsEnabled = "true".equals(isEnabled);
        } catch (MIBException e) {
            MIBLog.logErrorThrowableRecorded(tag, "Cannot read backgroundServiceIsEnabled from shared settings", e, false);
        }
        return backgroundServiceIsEnabled;
    }

    /**
     * Both callbacks end with stopSelf, which hands control to onDestroy and its rescheduling
     * decision. Success deletes the sent entries and zeroes the error count. Failure increments
     * the count, which lengthens the next delay on a locked device, and calls resetToNew on the
     * batch.
     */
    void sendLogs(final LogDatabase.LogBatch batch, JSONObject ojLogLines){
        ArrayList<String> arrTags = new ArrayList<>();
        arrTags.add("MIBSDK_ANDROID");
        arrTags.add("MIBSDK_ANDROID_4.10.1-store");
        logRequest = new LogDnaIngestRequest(this, arrTags){
            @Override
            protected void onResponse(JSONObject response) {
                MIBLog.logVerboseRecorded("MIBRequestPostLogDna", "Remote log successfully sent", false);
                try {
                    batch.deleteSent(MIBRemoteLogService.this.getBaseContext());
                }catch(MIBException e){
                    MIBLog.logErrorThrowableRecorded("MIBRequestPostLogDna", "isSuccessfullySent error", e, false);
                }
                MIBRemoteLogService.resetErrorCount();
                MIBRemoteLogService.this.stopSelf();
            }

            @Override
            protected void onErrorResponse(MIBException e) {
                if(MIBLog.Level.VERBOSE == MIBLog.getLevel())
                    MIBLog.logErrorThrowableRecorded("MIBRequestPostLogDna", "Failed to send logs",e,false);
                MIBRemoteLogService.incrementErrorCount();
                try {
                    batch.resetToNew(MIBRemoteLogService.this.getBaseContext());

                }catch(MIBException e1){
                    if(MIBLog.Level.VERBOSE == MIBLog.getLevel())
                        MIBLog.logErrorThrowableRecorded("MIBRequestPostLogDna", "hasFailedToSend error", e1, false);
                }
                MIBRemoteLogService.this.stopSelf();
            }


        };
        // The service is stopped only from the callbacks above, never right after this call.
        logRequest.launch(ojLogLines, false);
    }

    /**
     * Builds the body as {"lines": [...]}, one object per fetched entry. Each object carries the
     * timestamp, level, app package from the device info, formatted text and parsed context meta.
     * The intent argument is not read.
     */
    void processLogRequest(Intent intent){
        try {
            MIBLog.logDebugRecorded(tag, "Processing push Log request", false);

            LogDatabase.init(this);
            LogDatabase.LogBatch batch = LogDatabase.getInstance().fetchBatch(100);
            JSONObject jsnLogLines = new JSONObject();
            JSONArray jsnLines = new JSONArray();
            JSONObject jsnDeviceInfo = MIBHelpers.getDeviceInfoJson(this.getBaseContext());
            for(LogDatabase.LogEntry entry : batch.getEntries()){
                JSONObject jsnObject = new JSONObject();
                String detail = entry.getDetail();
                jsnObject.put("timestamp", entry.getTimestamp());
                jsnObject.put("level", entry.getLevel());
                jsnObject.put("app", jsnDeviceInfo.get("APP_PKG_NAME"));
                // Example: tag "Net", text "timeout", detail "x" gives "/Net/ timeout / detail:
                // x"; an empty detail gives "/Net/ timeout".
                jsnObject.put("line", String.format("/%s/ %s%s", entry.getTag(),entry.getText(),MIBHelpers.isEmpty(detail) ? "" : " / detail: " + detail));
                jsnObject.put("meta", entry.parseCtxInfo());
                jsnLines.put(jsnObject);
            }
            // With nothing fetched, the service stops at once, and onDestroy then decides whether
            // to try again.
            if(jsnLines.length() == 0) {
                MIBLog.logVerboseRecorded(tag, "No log lines to send. Stop the service", false);
                this.stopSelf();
            }
            else {
                jsnLogLines.put("lines", jsnLines);
                sendLogs(batch, jsnLogLines);
                MIBLog.logVerboseRecorded(tag, "Attempt to send all data to server", false);
            }
        }catch(MIBException e) {
            MIBLog.logErrorThrowableRecorded(tag, "Fail to process log", e, false);
        }catch (JSONException e) {
            MIBLog.logErrorThrowableRecorded(tag, "Failed to create json", e, false);
        }
    }

    /**
     * LogDatabase must be initialised first, because scheduleAlarm calls getDelay, which queries
     * LogDatabase.getInstance().
     */
    static void restartLogService(Context context){
        LogDatabase.init(context);
        MIBRemoteLogServiceRestarter restarter = new MIBRemoteLogServiceRestarter(context);
        restarter.scheduleAlarm();
    }

    /**
     * A null context returns before the listener is even called. Exceptions thrown by the listener
     * are caught and logged. Verbose lines are never stored. The parameter tag shadows the static
     * field, hence the qualified MIBRemoteLogService.tag below.
     */
    static void forwardLog(Context context, MIBLog.Level level, String tag, String text, Throwable t) {
        if(context == null)
            return;
        MIBListener listener = MIBManager.getInstance().getListener();
        if(listener != null){
            try {
                listener.onLog(level, tag, text, t);
            } catch (Exception e) {
                MIBLog.logErrorThrowable(MIBRemoteLogService.tag, "Client code exception", e);
            }
        }
        if(MIBManager.isRemoteLogEnabled() && level != MIBLog.Level.VERBOSE) {
            LogDatabase.init(context);
            JSONObject jsnCtxInfo = MIBManager.getInstance().getContextInfo();
            try {
                LogDatabase.getInstance().insertLog(level, tag, text, jsnCtxInfo, t);
            }catch(MIBException e){
                MIBLog.logErrorThrowableRecorded(MIBRemoteLogService.tag, "Fail to add log to db", e, false);
            }
            //restart service
            if (MIBHelpers.isAppInForeground(context)) {
                long restarterDelay = MIBManager.Configuration.getDelayRemoteLogForeground();
                long timeNow = System.currentTimeMillis();
                Long scheduledTime = MIBRemoteLogServiceRestarter.getRestartTime();
                // Keeps an alarm that is already due within the foreground delay. Example with a
                // delay of 30000 ms: an alarm 10000 ms ahead is kept. An alarm 60000 ms ahead, one
                // already in the past, or none at all causes a reschedule.
                if (scheduledTime == null || scheduledTime - timeNow > restarterDelay || scheduledTime - timeNow < 0) {
                    MIBRemoteLogServiceRestarter restarter = new MIBRemoteLogServiceRestarter(context);
                    restarter.scheduleAlarm();
                }
            }
        }
    }
}
