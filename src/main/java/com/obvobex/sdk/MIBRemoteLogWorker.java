/*
 * Buffers SDK log entries in a local database and uploads them in batches through a
 * self-rescheduling WorkManager one-time job. dispatchLog hands each log to the client listener;
 * when remote logging is on and the level is not VERBOSE, it stores the entry and, in foreground,
 * may reschedule the job. doWork initialises logging and settings, loads the background flag, then
 * processLogs builds a JSON payload and sendLogs blocks until a request callback sets lastResult.
 * Success marks the batch sent, resets the stored error count and schedules the next run. Failure
 * increments the count, marks the batch failed and returns retry so WorkManager backs off.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Worker's doWork runs on a WorkManager background thread, which lets sendLogs block on a latch
 * until the request callback fires.
 */
public class MIBRemoteLogWorker extends Worker {
/**
 * Written by processLogs and by both request callbacks, and returned by doWork; processLogs sets
 * it to success before anything else can change it.
 */
@NonNull
    private Result lastResult;

    public MIBRemoteLogWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Static reference to the most recent upload request, replaced on every sendLogs call.
     */
    private static MIBRequestPostLogDna logRequest;

    /**
     * In-memory copy of the stored background flag, set by enableBackgroundMode and
     * loadBackgroundSetting.
     */
    private static boolean backgroundLogEnabled;

    /**
     * Chooses between the configured foreground and background delays. Example: both helpers
     * report true, the database has logs and the error count is 0, so the foreground delay is
     * used; with an error count of 2 the background delay is used instead.
     */
    private static long getRemoteLogDelay(Context context) {
        boolean hasLogInDatabase = false;
        //check if there are any logs in db that can be send to the server
        try {
            // If the query fails, hasLogInDatabase stays false, which steers the background branch
            // toward the background delay.
            hasLogInDatabase = (LogDatabase.getInstance().hasLogs());
        } catch (MIBException e) {
            MIBLog.log("MIBRemoteLogWorker", "Cannot check if there are logs in db", e, false);
        }

        boolean appIsInBackground = MIBHelpers.isAppBackground(context);
        boolean appIsInForeground = MIBHelpers.isAppInForeground(context);
        // Count of consecutive upload failures kept in settings; a value above 0 blocks the
        // foreground delay in the branch below.
        int errorCount = getErrorCount();

        if (appIsInBackground) {
            //if app is in foreground, there are logs in db and no previous error -> use foreground delay
            if (appIsInForeground && hasLogInDatabase && errorCount == 0) {
                return MIBManager.Configuration.getDelayRemoteLogForeground();
            }
            return MIBManager.Configuration.getDelayRemoteLogBackground();
        }

        // Reached only when isAppBackground is false; the foreground check alone then picks the
        // delay.
        return (MIBHelpers.isAppInForeground(context)) ?
                MIBManager.Configuration.getDelayRemoteLogForeground() :
                MIBManager.Configuration.getDelayRemoteLogBackground();
    }

    /**
     * Called from the success callback and from dispatchLog; each call computes a fresh delay and
     * replaces any pending run.
     */
    private static void scheduleWorker(@NonNull Context context) {
        // Init settings
        try {
            // Settings must be ready before the flags are read and the restart time is written; if
            // they are not, nothing is scheduled.
            MIBSettings.init(context, false);
        } catch (MIBException e) {
            MIBLog.log("MIBRemoteLogWorker", "Cannot get shared prefs", e, false);
            return;
        }

        //don't schedule if remote log is disabled
        if (!MIBManager.isRemoteLogEnabled()) {
            MIBLog.log("MIBRemoteLogWorker", "Remote log is disabled => don't start the worker", false);
            return;
        }

        //don't schedule if bkg is disabled and app is not in foreground
        if (!isBackgroundServiceEnabled() && !(MIBHelpers.isAppInForeground(context) && !MIBHelpers.isAppBackground(context))) {
            MIBLog.log("MIBRemoteLogWorker", "Background remote log is disabled => don't start the worker", false);
            return;
        }

        final WorkManager workManager = WorkManager.getInstance(context);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        long delayBeforeStart = getRemoteLogDelay(context);
        // Estimated wall-clock start, persisted below for dispatchLog; the real start can come
        // later while the network constraint is unmet.
        long newStartTime = System.currentTimeMillis() + delayBeforeStart;

        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MIBRemoteLogWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(delayBeforeStart, TimeUnit.MILLISECONDS)
                .addTag("REMOTE_LOG_WORKER")
                //if the work fails, then reschedule it after 10 seconds
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                .build();

        MIBLog.log("MIBRemoteLogWorker", "Push remote log worker to the workManager. Worker is starting in " + delayBeforeStart + " ms", false);

        // REPLACE drops any unfinished work under this name, so only the newest request with the
        // latest delay stays queued.
        workManager.enqueueUniqueWork(
                "REMOTE_LOG_WORKER",
                ExistingWorkPolicy.REPLACE,
                workRequest
        );

        try {
            // Written after enqueueing; if this fails, dispatchLog compares against the previous
            // stored time.
            MIBSettings.set("MIB_BKG_LOG_RESTART_TIME", newStartTime);
        } catch (MIBException e) {
            MIBLog.logWarning("MIBRemoteLogWorker", "Failed to update settings for BKG_LOG_RESTART_TIME_KEY, with value " + delayBeforeStart, false);
        }
    }

    /**
     * Reads up to 100 stored entries, turns them into a "lines" JSON array and uploads it,
     * returning the Result the worker reports.
     */
    private Result processLogs( @NonNull final Context context) {
        MIBLog.log("MIBRemoteLogWorker", "Processing push Log request", false);

        // Default outcome; the JSON and MIBException catches below and an interrupted wait leave
        // it unchanged.
        lastResult = Result.success();

        try {
            // Prepares and sends push log request
            LogDatabase.initialize(context);
            final LogDatabase.LogBatch batch = LogDatabase.getInstance().getBatch(100);

            final JSONObject logMessage = new JSONObject();
            JSONArray lines = new JSONArray();

            final JSONObject appInfo = MIBHelpers.getAppInfo(context);

            for (LogDatabase.LogEntry e : batch.getEntries()) {
                JSONObject line = new JSONObject();
                final String detail = e.getDetail();
                line.put("timestamp", e.getTimestamp());
                line.put("level", e.getLevel());
                line.put("app", appInfo.get("APP_PKG_NAME"));
                line.put("tag", e.getTag());
                // Message is "/tag/level/ source", with " / detail: d" appended only when the
                // detail is non-empty.
                line.put("message", String.format("/%s/%s/ %s%s", e.getTag(), e.getLevel(), e.getSource(), MIBHelpers.isEmpty(detail)?"":(" / detail: " + detail)));
                line.put("meta", e.getMeta());
                lines.put(line);
            }

            //don't make a server call if there are no lines to send
            final int lineLength = lines.length();
            // An empty batch returns failure, so WorkManager does not retry and no new run is
            // scheduled here; the next one comes from dispatchLog.
            if (lineLength == 0) {
                MIBLog.log("MIBRemoteLogWorker", "No log lines to send. Don't schedule a new attempt.", false);
                lastResult = Result.failure();
                return lastResult;
            }

            logMessage.put("lines", lines);

            MIBLog.log("MIBRemoteLogWorker", "Trying to send all data to server...", false);
            // Blocks until one of the request callbacks updates lastResult.
            sendLogs(context, batch, logMessage);
        } catch (MIBException me) {
            MIBLog.log("MIBRemoteLogWorker", "Fail to process log", me, false);
        }
        catch (JSONException e) {
            MIBLog.log("MIBRemoteLogWorker", "Failed to create json", e, false);
        }

        return lastResult;

    }

    /**
     * Returns 0 when the key is absent or the read fails.
     */
    private static int getErrorCount() {
        try {
            Integer errorCount = MIBSettings.getInteger("REMOTE_LOG_ERR_CNT");
            return (errorCount != null) ? errorCount : 0;
        } catch (MIBException e) {
            MIBLog.logWarning("MIBRemoteLogWorker", "Cannot get remote log error count ", false);
            return 0;
        }
    }

    /**
     * When the read fails the count is taken as 0, so the stored value becomes 1.
     */
    private static void incrementErrorCount() {
        final int count = getErrorCount();
        try {
            MIBSettings.set("REMOTE_LOG_ERR_CNT", count + 1);
        } catch (MIBException e) {
            MIBLog.logWarning("MIBRemoteLogWorker", "Cannot increase remote log error count", false);
        }
    }

    /**
     * Called after a successful upload and when background mode is enabled.
     */
    private static void resetErrorCount() {
        try {
            MIBSettings.set("REMOTE_LOG_ERR_CNT", 0);
        } catch (MIBException e) {
            MIBLog.logWarning("MIBRemoteLogWorker", "Cannot reset remote log error count", false);
        }
    }

    /**
     * Order matters: logging is initialised first so later MIBLog calls work, and settings before
     * loadBackgroundSetting reads them; either failure returns failure, which WorkManager does not
     * retry.
     */
    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();

        // Init log configuration
        try {
            MIBManager.getInstance().initLog(context);
        } catch (MIBException e) {
            Log.e("/MIB/MIBRemoteLogWorker", "doWork: fail to initLog", e);
            return Result.failure();
        }

        try {
            MIBSettings.init(context, false);
        } catch (MIBException e) {
            Log.e("MIBRemoteLogWorker", "Cannot start work", e);
            return Result.failure();
        }

        loadBackgroundSetting();
        return processLogs(context);
    }

    /**
     * Persists the flag as "true" and clears the error count so the next delay calculation is not
     * held at the background delay.
     */
    static void enableBackgroundMode(Context context) {
        MIBLog.logDebug("MIBRemoteLogWorker", "The remote log background mode is enabled", false);
        backgroundLogEnabled = true;
        storeBackgroundSetting(context);
        resetErrorCount();
    }

    /**
     * Any stored value other than "true", including a missing one, gives false; on a read error
     * the previous in-memory value is kept.
     */
    void loadBackgroundSetting() {
        try {
            backgroundLogEnabled = "true".equals(MIBSettings.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED"));
        } catch (MIBException e) {
            MIBLog.log("MIBRemoteLogWorker", "Cannot read shared settings", e, false);
        }
    }
    /**
     * A latch of count 1 is released by whichever callback runs, turning the asynchronous request
     * into a blocking call for doWork.
     */
    private void sendLogs(final Context context, final LogDatabase.LogBatch batch, JSONObject logMessage) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        final ArrayList<String> appTokenList = new ArrayList<>();
        appTokenList.add("MIBSDK_ANDROID");

        logRequest = new MIBRequestPostLogDna(context, appTokenList) {
            @Override
            protected void onResponse(JSONObject jsonResponse) throws JSONException {
                MIBLog.log("MIBRequestPostLogDna", "Remote log successfully sent", false);
                try {
                    // The finally block still sets success, reschedules and releases the latch if
                    // marking the batch as sent throws.
                    batch.markSent(context);
                    resetErrorCount();
                } catch (MIBException e) {
                    MIBLog.log("MIBRequestPostLogDna", "isSuccessfullySent error", e, false);
                } finally {
                    lastResult = Result.success();
                    // queue new delayed worker (condition is checked inside scheduleWorker)
                    scheduleWorker(context);
                    countDownLatch.countDown();
                }
            }

            @Override
            protected void onErrorResponse(MIBException err) {
                MIBLog.log("MIBRequestPostLogDna", "Failed to send logs", err, false);
                // Incremented before marking so a later delay calculation sees the failure.
                incrementErrorCount();
                try {
                    batch.markFailed(context);
                } catch (MIBException e) {
                    MIBLog.log("MIBRequestPostLogDna" , "hasFailedToSend error", e, false);
                } finally {
                    // Retry makes WorkManager rerun this request after the linear backoff set in
                    // scheduleWorker.
                    lastResult = Result.retry();
                    countDownLatch.countDown();
                }
            }
        };
        logRequest.launch(logMessage, false);

        try {
            // If interrupted, the method returns with whatever lastResult holds at that moment.
            countDownLatch.await();
        } catch (InterruptedException e) {
            MIBLog.log("MIBRemoteLogWorker", "countDownLatch await failure", e, false);
        }
    }

    /**
     * Initialises settings itself because enableBackgroundMode may run outside doWork.
     */
    private static void storeBackgroundSetting(Context context) {
        try {
            MIBSettings.init(context, false);
            MIBSettings.set("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED",
                    (backgroundLogEnabled ? "true" : "false"));
        } catch (MIBException e) {
            MIBLog.log("MIBRemoteLogWorker", "Cannot store shared settings", e, false);
        }
    }

    /**
     * Null when the key is missing or the read fails; dispatchLog treats null as no run scheduled.
     */
    static Long getRestartTime() {
        Long restartTime = null;
        try {
            restartTime = MIBSettings.getLong("MIB_BKG_LOG_RESTART_TIME");
        } catch (MIBException e) {
            MIBLog.log("MIBRemoteLogWorker", "Cannot read BKG_LOG_RESTART_TIME_KEY in shared settings", e, false);
        }
        return restartTime;
    }

    /**
     * Work is wrapped in a Runnable passed to DelayedTask with argument 0, so the listener call
     * and database write happen inside that task.
     */
    static void dispatchLog(@NonNull final Context context,
                            @Nullable final MIBLog.Level level,
                            @NonNull final String tag,
                            @NonNull final String message,
                            @Nullable final Throwable throwable) {
        // context is needed to store the log
        if (context == null) {
            return;
        }

        new DelayedTask(new Runnable() {
            @Override
            public void run() {
                MIBListener listener = MIBManager.getInstance().getListener();
                if (listener != null) {
                    try {
                        // Client listener exceptions are caught so storing the entry still
                        // happens.
                        listener.onLog(level, tag, message, throwable);
                    } catch (Exception e) {
                        MIBLog.log("MIBRemoteLogWorker", "Client code exception", e);
                    }
                }
                // VERBOSE entries are never stored; a null level passes this check and is stored.
                if (MIBManager.isRemoteLogEnabled() && level != MIBLog.Level.VERBOSE) {
                    // Store entry in Db
                    LogDatabase.initialize(context);

                    JSONObject extra = MIBManager.getInstance().getLogExtras();
                    try {
                        LogDatabase.getInstance().addLog(level, tag, message, extra, throwable);
                    } catch (MIBException e) {
                        MIBLog.log("MIBRemoteLogWorker", "Fail to add log to db", e, false);
                    }

                    /*
                    when we add a log, we try to restart the log server calls
                    if the app is in foreground, there is a condition where
                    the last dispatched server call terminates and, after that, a new
                    log is added
                    This means that in the end call a new server call was dispatched
                    with a wrong delay
                     */
                    if (MIBHelpers.isAppInForeground(context)) {
                        //same time that would be set in getRemoteLogDelay if app is in foreground
                        long hypotheticDelay = MIBManager.Configuration.getDelayRemoteLogForeground();
                        final long now = System.currentTimeMillis();
                        final Long nextCallTime = getRestartTime();
                        /*
                        reschedule next mib log server call if any of these are true:
                            1) the next scheduled call is null (this means that there isn't any call scheduled);
                            2) the time of the next scheduled call is further away than the foreground delay;
                            3) the time of the next scheduled call is in the past
                         */
                        if (nextCallTime == null || nextCallTime - now > hypotheticDelay || nextCallTime - now < 0) {
                            MIBLog.log("MIBRemoteLogWorker", "App is in foreground => reschedule next mib log server call", false);
                            scheduleWorker(context);
                        }
                    }
                }
            }
        },
                0
        );
    }

    /**
     * Returns whether the remote log background mode is enabled.
     */
    static boolean isBackgroundEnabled() {
        // Returns the in-memory flag, which can differ from isBackgroundServiceEnabled until
        // loadBackgroundSetting or enableBackgroundMode runs.
        return backgroundLogEnabled;
    }

    /**
     * Reads the stored flag on every call; a missing value or read error gives false.
     */
    static boolean isBackgroundServiceEnabled() {
        try {
            return "true".equals(MIBSettings.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED"));
        } catch (MIBException e) {
            MIBLog.log("MIBRemoteLogWorker", "Cannot read backgroundServiceIsEnabled from shared settings", e, false);
        }
        return false;
    }

}
