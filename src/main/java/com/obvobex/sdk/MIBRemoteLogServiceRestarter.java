/*
 * Broadcast receiver that the one-shot AlarmManager alarm, armed by its own scheduleAlarm, wakes
 * to relaunch the upload service. scheduleAlarm derives the delay from lock and foreground state,
 * pending logs and the error count, and persists the target time for forwardLog to compare.
 * onReceive checks the remote-log and background settings and whether the service already runs. It
 * then starts the service plainly when the app is visible, or binds and promotes it to foreground
 * on API 26+. The context field is set by the Context constructor or by onReceive, and every other
 * method uses it.
 */
package com.obvobex.sdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

/**
 * Broadcast receiver called by the AlarmManager to relaunch the Remotelog service
 */

public final class MIBRemoteLogServiceRestarter extends BroadcastReceiver {
    private static String tag = "MIBRemoteLogServiceRestarter"; 
    /**
     * Null on an instance made with the no-argument constructor until onReceive assigns it.
     */
    private Context context;

    /**
     * Required so the system can instantiate the receiver when the alarm broadcast arrives.
     */
    public MIBRemoteLogServiceRestarter() {
    }

    /**
     * Null when no alarm time is stored or the read fails; onStartCommand removes the key when the
     * service starts.
     */
    static Long getRestartTime(){
        Long scheduledTime = null;
        try {
            scheduledTime = SecurePrefs.getLong("MIB_BKG_LOG_RESTART_TIME");
        }catch(MIBException e){
            MIBLog.logErrorThrowableRecorded(tag,"Cannot read BKG_LOG_RESTART_TIME_KEY in shared settings", e, false);
        }
        return scheduledTime;
    }

    /**
     * Matches running services by class name against MIBRemoteLogService.
     */
    private boolean isServiceRunning(){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MIBRemoteLogService.class.getName().equals(service.service.getClassName())) {
                MIBLog.logVerboseRecorded(tag, "Service " + tag + " is running.", false);
                return true;
            }
        }
        MIBLog.logVerboseRecorded(tag, "Service MIBLogRemoteService isn't running.", false);
        return false;
    }

    /**
     * On a locked device, the foreground delay is used only when the app is in the foreground,
     * logs are queued and no error is counted. Otherwise the locked case uses the background
     * delay. Example: locked, foreground, logs queued, errorCount 1 gives the background delay. A
     * failed log query counts as no logs.
     */
    long getDelay(){
        boolean hasLog = false;
        try {
            hasLog = LogDatabase.getInstance().hasLogs();
        }catch(MIBException e){
            MIBLog.logErrorThrowableRecorded(tag, "Cannot check if there are logs in db", e, false);
        }
        boolean lockedDevice = MIBHelpers.isDeviceLockedOrSleeping(context);
        boolean inForeground =  MIBHelpers.isAppInForeground(context);
        int errorCount = MIBRemoteLogService.getErrorCount();
        if(lockedDevice){
            if(inForeground && hasLog && errorCount == 0){
                return MIBManager.Configuration.getDelayRemoteLogForeground();
            }else{
                return MIBManager.Configuration.getDelayRemoteLogBackground();
            }
        }else{
            if(MIBHelpers.isAppInForeground(context)) {
                return MIBManager.Configuration.getDelayRemoteLogForeground();
            } else {
                return MIBManager.Configuration.getDelayRemoteLogBackground();
            }
        }
    }

    /**
     * The fixed request code with FLAG_CANCEL_CURRENT replaces the pending intent of any earlier
     * call. The target time is persisted before the alarm is set, and the alarm is still set if
     * persisting fails.
     */
    void scheduleAlarm() {
        MIBLog.logEnter(tag);
            Intent intent = new Intent(context, MIBRemoteLogServiceRestarter.class);
            PendingIntent sender = PendingIntent.getBroadcast(context, 666001, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long delay = getDelay();
            // Wall-clock milliseconds, matching the RTC_WAKEUP alarm type used below.
            long scheduledTime = System.currentTimeMillis() + delay;
            try {
                SecurePrefs.putLong("MIB_BKG_LOG_RESTART_TIME", scheduledTime);
            }catch(MIBException e){
                MIBLog.logErrorRecorded(tag, "Failed to update settings for BKG_LOG_RESTART_TIME_KEY, with value " + delay, false);
            }
            MIBLog.logVerboseRecorded(tag, "Schedule a new mib log server call in: " + delay + "ms.", false);
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime, sender);
    }

    /**
     * Used only by the API 26+ bind path in onReceive; the callbacks other than onServiceConnected
     * only log.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MIBRemoteLogService.LocalBinder binder = (MIBRemoteLogService.LocalBinder) service;
            MIBRemoteLogService myService = binder.getService();

            Intent intentFgd = new Intent(context, MIBRemoteLogService.class);
            MIBLog.logVerboseRecorded(tag, "in onServiceConnected: App is not running or is in background => start foreground service", false);
                startForegroundService(intentFgd);
                MIBLog.logVerboseRecorded(tag, "in onServiceConnected: do not wait for onStartCommand and launch startForeground", false);
                // Runs right after startForegroundService on the bound instance, so the foreground
                // promotion does not wait for onStartCommand.
                myService.startForegroundNotification();
                // Unbinding is done after the start request, so the service keeps running as a
                // started service.
                context.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MIBLog.logVerboseRecorded(tag,"MIBRemoteLogService is disconnected", false);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            MIBLog.logVerboseRecorded(tag,"Binding has dead", false);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            MIBLog.logVerboseRecorded(tag,"Bind was null", false);
        }
    };

    /**
     * The context must be stored first, since isServiceRunning, getDelay and the start helpers all
     * use the field. The service is skipped when remote log is off. It is also skipped when
     * background mode is off and the app is not visible. Example: background off, app in the
     * foreground but device locked returns here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        MIBLog.logVerboseRecorded(tag, "Restart Intent received", false);
        this.context = context;
        try {
            SecurePrefs.init(context);
        }catch(MIBException e){
            MIBLog.logErrorThrowable(tag,"OnReceive, cannot get shared prefs", e);
            return;
        }
        if (!MIBManager.isRemoteLogEnabled()) {
            MIBLog.logVerboseRecorded(tag, "Remote log is disabled => don't start the service", false);
            return;
        }else{
            if (!MIBRemoteLogService.isBackgroundServiceEnabled() && !(MIBHelpers.isAppInForeground(this.context) && !MIBHelpers.isDeviceLockedOrSleeping(context))) {
                MIBLog.logVerboseRecorded(tag, "Background remote log is disabled => don't start the service", false);
                return;
            }
        }
        if (isServiceRunning()) {
            MIBLog.logVerboseRecorded(tag,"Service already running => don't restart the service.", false);
            return;
        }

        MIBLog.logVerboseRecorded(tag, "Trying to restart the log service.", false);
        Intent intentLog = new Intent(context, MIBRemoteLogService.class);
        // Reset before choosing a path; only the startForegroundService helper sets it back to
        // true.
        MIBRemoteLogService.startingForeground = false;
        // On API 26+ with the app not visible, the service is bound rather than started. If
        // binding throws a RuntimeException, it falls back to a direct startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (!MIBHelpers.isAppInForeground(this.context) || MIBHelpers.isDeviceLockedOrSleeping(this.context))) {
            MIBLog.logVerboseRecorded(tag, "App is not running or in background or device is locked => start foreground service", false);
            try {
                MIBLog.logVerboseRecorded(tag, "Bind service RemoteLogService", false);
                context.getApplicationContext().bindService(intentLog, connection, Context.BIND_AUTO_CREATE);
            } catch (RuntimeException e) {
                MIBLog.logVerboseRecorded(tag, "Fail to bind service RemoteLogService, try to start foreground service", false);
                MIBLog.logVerboseRecorded(tag, "in onReceive: App is not running or is in background => start foreground service", false);
                startForegroundService(intentLog);
            }
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                MIBLog.logVerboseRecorded(tag, "App is in foreground => start background service", false);
            else
                MIBLog.logVerboseRecorded(tag, "Start service", false);
            // Marks the intent as a plain start; the foreground helper sets the same extra to
            // true.
            intentLog.putExtra("MIB_BKG_LOG_START_FOREGROUND_SERVICE", false);
            context.startService(intentLog);
        }
    }
    /**
     * Flags both the intent extra and the static field before asking the system for a foreground
     * start.
     */
    private void startForegroundService(Intent intent){
        intent.putExtra("MIB_BKG_LOG_START_FOREGROUND_SERVICE", true);
        MIBRemoteLogService.startingForeground = true;
        context.startForegroundService(intent);
    }

    /**
     * Used inside the SDK to schedule alarms without waiting for a broadcast.
     */
    MIBRemoteLogServiceRestarter(Context context){
        this.context = context;
    }
}
