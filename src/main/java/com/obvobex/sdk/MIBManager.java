package com.obvobex.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InBlueLibListener;
import com.jallazo.inblue.sdk.Vehicle;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBManager {
    public static class Configuration {
        /**
         * Get delay in ms to wait for the vehicle to be ready
         *
         * @return delay in ms to wait for the vehicle to be ready
         */
        public static int getDelayWaitForVehicleReady() {
            return MIBCommand.getReadyWaitTimeoutMs();
        }

        /**
         * Set delay in ms to wait for the vehicle to be ready
         *
         * @param delay in ms to wait for the vehicle to be ready
         */
        public static void setDelayWaitForVehicleReady(int delay) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setDelayWaitForVehicleReady: " + delay);
            MIBCommand.setReadyWaitTimeoutMs(delay);
        }

        /**
         * Get the run command after mandatory synchronization flag
         *
         * @return the run command after mandatory synchronization flag
         */
        public static boolean getRunCommandAfterMandatorySynchronization() {
            return runCommandAfterMandatorySync;
        }

        /**
         * Set the run command after mandatory synchronization flag
         *
         * @param flag to given behavior
         */
        public static void setRunCommandAfterMandatorySynchronization(boolean flag) {
            MIBLog.logInfo(TAG, "set runCommandAfterMandatorySynchronization: " + flag);
            runCommandAfterMandatorySync = flag;
        }

        /**
         * Get the command time out
         *
         * @return the command time out
         */
        public static int getCommandVehicleTimeOut() {
            return MIBCommand.getCommandTimeoutMs();
        }

        /**
         * Set the command time out
         *
         * @param delay the command time out
         */
        public static void setCommandVehicleTimeOut(int delay) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setCommandVehicleTimeOut: " + delay);
            MIBCommand.setCommandTimeoutMs(delay);
        }

        /**
         * Get number of retry for a command
         *
         * @return number of retry for a command
         */
        public static int getCommandVehicleMaxRetry() {
            return MIBCommand.getMaxTries();
        }

        /**
         * Set number of retry for a command
         *
         * @param numberOfRetry number of retry for a command
         */
        public static void setCommandVehicleMaxRetry(int numberOfRetry) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "SetCommandVehicleMaxRetry: " + numberOfRetry);
            MIBCommand.setMaxTries(numberOfRetry);
        }

        /**
         * Get TA installation time out
         *
         * @return TA installation time out
         */
        public static int getTaInstallationTimeOut() {
            MIBLog.logEnter(TAG);
            return MIBTa.getInstance().getTimeout();
        }

        /**
         * Set TA installation time out
         *
         * @param timeout TA installation time out
         */
        public static void setTaInstallationTimeOut(int timeout) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setTaInstallationTimeOut: " + timeout);
            MIBTa.getInstance().setTimeout(timeout);
        }

        /**
         * Get the number of retry for request data to vehicle
         *
         * @return number of retry for request data to vehicle
         */
        public static int getRequestDataVehicleMaxRetry() {
            return MIBCommand.getMaxTriesSynchronized();
        }

        /**
         * Set the number of retry for request data to vehicle
         *
         * @param numberOfRetry of retry for request data to vehicle
         */
        public static void setRequestDataVehicleMaxRetry(int numberOfRetry) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setRequestDataVehicleMaxRetry: " + numberOfRetry);
            MIBCommand.setMaxTriesSynchronized(numberOfRetry);
        }

        /**
         * Get in ms the max delay to refresh data cached
         *
         * @return in ms the max delay to refresh data cached
         */
        public static int getMaxDelayToRefreshSyncDataCache() {
            return MIBSyncData.getMaxAge();
        }

        /**
         * Set in ms the max delay to refresh data cached
         *
         * @param delay in ms the delay to refresh data cached
         */
        public static void setMaxDelayToRefreshSyncDataCache(int delay) {
            MIBLog.logInfo(TAG, "setMaxDelayToRefreshSyncDataCache: " + delay + "ms");
            MIBSyncData.setMaxAge(delay);
        }

        /**
         * Get the vehicle out of range delay in ms
         *
         * @return the vehicle out of range delay in ms
         */
        public static int getVehicleOutOfRangeDelay() {
            return MIBVehicle.updatePeriod;
        }

        /**
         * Set the vehicle out of range delay in ms
         *
         * @param delay the vehicle out of range delay in ms
         */
        public static void setVehicleOutOfRangeDelay(int delay) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setVehicleOutOfRangeDelay: " + delay + "ms");
            MIBVehicle.updatePeriod = delay;
        }

        /**
         * Set the delay in ms before sending remote logs while the app is running
         *
         * @param delayMs delay in ms
         */
        public static void setDelayRemoteLogForeground(int delayMs) throws MIBException {
            MIBLog.logInfo(TAG, "setDelayRemoteLogWhenAppRunning: " + delayMs + "ms");
            SecurePrefs.putInteger("DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT", delayMs);
        }

        /**
         * Set the delay in ms before sending remote logs while the app is not running
         *
         * @param delayMs delay in ms
         */
        public static void setDelayRemoteLogBackground(int delayMs) throws MIBException {
            MIBLog.logInfo(TAG, "setDelayRemoteLogWhenAppNotRunning: " + delayMs + "ms");
            SecurePrefs.putInteger("DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT", delayMs);
        }

        /**
         * Get the delay in ms before sending remote logs while the app is running
         *
         * @return the delay in ms, 30000 by default
         */
        public static long getDelayRemoteLogForeground() {
            Long delayForSendingRemoteLogShortWait = null;
            try {
                delayForSendingRemoteLogShortWait = SecurePrefs.getLong("DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT");
            } catch (MIBException pMIBException) {
                MIBLog.logDebug(TAG, "Cannot get DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY settings, use default value 30000ms");
            }
            // Falls back to 30000 ms both when no value is stored and when reading fails.
            return delayForSendingRemoteLogShortWait == null ? 30000 : delayForSendingRemoteLogShortWait;
        }

        /**
         * Get the delay in ms before sending remote logs while the app is not running
         *
         * @return the delay in ms, 300000 by default
         */
        public static long getDelayRemoteLogBackground() {
            Long delayForSendingRemoteLogLongWait = null;
            try {
                delayForSendingRemoteLogLongWait = SecurePrefs.getLong("DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT");
            } catch (MIBException pMIBException) {
                MIBLog.logErrorThrowable(TAG, "Cannot get DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY settings", pMIBException);
            }
            return delayForSendingRemoteLogLongWait == null ? 300000 : delayForSendingRemoteLogLongWait;
        }

        /**
         * Get the time out for vehicle synchronization network request
         *
         * @return the time out for vehicle synchronization network request
         */
        public static int getVehicleTimeSynchronizationNetworkTimeOut() {
            return MIBVehicleTimeSynchroManager.getRequestTimeout();
        }

        /**
         * Set the time out for vehicle synchronization network request
         *
         * @param timeout the time out for vehicle synchronization network request in second
         */
        public static void setVehicleTimeSynchronizationNetworkTimeOut(int timeout) {
            MIBLog.logInfo(TAG, "setVehicleTimeSynchronizationNetworkTimeOut: " + timeout + "s");
            MIBVehicleTimeSynchroManager.setRequestTimeout(timeout);
        }

        public static int getVehicleTimeSynchronizationRetryDelay() {
            return 360000;
        }
    }

    public static final String TAG = "MIBManager";
    private static MIBManager _instance;
    private static final String _sIBAppInstallationId = "IB_APP_INSTALLATION_ID";
    private static final String _sLastKeyUserId = "LAST_KEY_USER";
    private static final String _sMibAppOnDeviceId = "MIB_APP_ON_DEVICE_ID";
    private static final String _sSessionId = "SESSION_ID";
    private static final String _sTaVersion = "TA_VERSION";
    private static final String _sInblueVersion = "INBLUE_VERSION";
    private static final int _RETRY_TIMEOUT_MS = 30000;
    private static final String ENV_COMPONENT = "MIB_ENV";
    private String pushId;
    private InBlueLib inBlueLib;
    private Context _context;
    private CustomAppInitializeRequest appInitRequest;
    private MIBListener listener;
    private boolean _isRefreshKeysRunning = false;
    private boolean _isInitRequested;
    private boolean _forceInstallTa;
    private String fsUserId;
    private Date initDate;
    private boolean initialized = false;
    private static boolean inblueLogEnabled = false;
    private String _keyUserId = null;
    private boolean inblueInitialized = false;
    private ValueObserver<String> pushIdObserver;
    private ValueObserver<Boolean> inblueInitObserver;
    private DelayedAction retryTimer;
    private static boolean initEndedSent;
    private int retryCount = 0;
    private static MIBLog.Level logLevel = MIBLog.Level.VERBOSE;
    private static boolean runCommandAfterMandatorySync = true;
    private String customUserId = null;
    private Map<String, String> customParams;
    private JSONObject customData;
    private int timeoutSeconds = 60;
    private boolean readyNotified;

    private static JSONObject _contextInfo;
    private static String _sessionId;
    private static String fsUserToken;
    private MIBManager() {
    }

    /**
     * Lazily created, process-wide single instance. Several static members read its fields
     * directly.
     */
    public static synchronized MIBManager getInstance() {
        if (_instance == null)
            _instance = new MIBManager();

        return _instance;
    }

    static boolean isRemoteLogEnabled() {
        try {
            Boolean shouldSend = SecurePrefs.getBoolean("IS_REMOTE_LOG_ENABLED");
            return (shouldSend != null && shouldSend);
        } catch (MIBException e) {
            MIBLog.logErrorRecorded(TAG, "Cannot get IS_REMOTE_LOG_ENABLED key in shared settings", false);
            return false;
        }
    }

    static String getFsUserToken() {
        return fsUserToken;
    }

    public static void setMibFsUserToken(String token) {
        fsUserToken = token;
    }

    static synchronized boolean isInBlueLibReady() {
        boolean isNotNul = _instance != null && _instance.inBlueLib != null;

        if (!isNotNul) {
            MIBLog.logWarn(TAG, "InBlue lib instance is null");
        }

        return isNotNul;
    }

    /**
     * Cancel all pending actions and release the sdk resources
     *
     * @param stopBackgroundServiceTask task to call at the end of the operation
     */
    public static void destroyService(Runnable stopBackgroundServiceTask) {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Call method destroyService");

        // Marks the instance uninitialized and drops the listener before cancelling timers and
        // observers, so no late callback reaches the client.
        if (_instance != null) {
            _instance.initialized = false;

            _instance.listener = null;
            // stop the inblue scan
            if (_instance.inBlueLib != null) {
                _instance.inBlueLib.stopScan();
            }
        }

        ValueObserver.cancelAll();

        MIBVehicle.stopKeysObserver();
        MIBVehicle.requestStopLoop();

        MIBBleManager.getInstance().stopBleObserver();

        DelayedAction.cancelAll();

        MIBTa.reset();

        MIBVehicleTimeSynchroManager.reset();

        MIBVehicleTimeSynchroInblueMock.clearInstances();

        LogcatReader.getInstance().stopRecording();

        MIBLog.reset();

        if (stopBackgroundServiceTask != null) {
            stopBackgroundServiceTask.run();
        }
    }

    /**
     * Get MIB sdk version
     *
     * @return the sdk version
     */
    public String getMibSDKVersion() {
        return "4.10.1-store";
    }

    /**
     * Get inblue sdk version
     *
     * @return the inblue sdk version
     */
    public static String getInblueSDKVersion() {
        return InBlueLib.getVersion();
    }

    public boolean isTAInstalled() {
        return MIBTa.getInstance().isInstalled();
    }

    public boolean isTaInstallingOrGoingToInstall() {
        return MIBTa.getInstance().isInstallAllowed();
    }

    public boolean isBLEEnabledOnMobile() {
        return MIBBleManager.getInstance().isBluetoothEnabled();
    }

    /**
     * Check if no command is currently in progress
     *
     * @return true if a command can be sent
     */
    public boolean isReadyToSendCommand() {
        return !MIBCommand.getInstance().isInProgress();
    }

    public boolean isInitialized() {
        return initialized;
    }

    MIBListener getListener() {
        return listener;
    }

    /**
     * Get the push id computed by FirebaseMessaging.
     *
     * @return the push id, or null while it has not been received yet
     */
    String getPushId() {
        // If the push id has not yet been retrieved, try to get it
        if (pushId != null) {
            return pushId;
        }

        final FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        Task<String> pushIdTask = firebaseMessaging.getToken();

        pushIdTask.addOnSuccessListener(new OnSuccessListener<String>() {

            @Override
            public void onSuccess(String pushIdFetched) {
                pushId = pushIdFetched;
            }
        });

        return pushId;
    }

    Date getInitDate() {
        return this.initDate;
    }

    // #########  SDK life cycle management #############

    public void enableMockTimeSynchronization(boolean isEnabled, boolean isMandatory, MIBVehicleTimeSynchroInblueMock.Error mockError) {
        MIBVehicleTimeSynchroInblueMock.setSimulation(isEnabled, isMandatory, mockError);
    }

    public void startBleScan() throws MIBException {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Call startBleScan");
        MIBBleManager.getInstance().startScan();
    }

    public void stopBleScan() throws MIBException {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Call stopBleScan");
        MIBBleManager.getInstance().stopScan();
    }

    public MIBVehicleTable getAllVehicles() {
        return MIBVehicle.vehicles.copy();
    }

    public String getEnvUrl() {
        return MIBEnv.getInstance().getEnvUrl();
    }

    /**
     * Retrieve the app installation id given by the inblue lib
     *
     * @return String
     */
    public String getIbAppInstallationId() {
        try {
            String alreadyStoredId = SecurePrefs.getString(_sIBAppInstallationId);

            if (alreadyStoredId != null) {
                return alreadyStoredId;
            }


            // If already stored id is null, we try to retrieve the id from Inblue.
            if (!inblueInitialized) {
                // id can't be retrieved from Inblue for now.
                MIBLog.logWarn(TAG, "App installation id not yet available. Must wait the full sdk initialization to get it");
                return null;
            }

            // Once fetched from inblue, the id is cached in settings and later calls return it
            // even before inblue is ready.
            JSONObject inBlueIdentificationJson = new JSONObject(inBlueLib.getIdentificationData());
            String ibAppInstallationIdFromInblue = inBlueIdentificationJson.getString("appInstallationId");
            SecurePrefs.putString(_sIBAppInstallationId, ibAppInstallationIdFromInblue);

            return ibAppInstallationIdFromInblue;
        } catch (Exception pException) {
            MIBLog.logErrorThrowable(TAG, "App installation id not yet available. Must wait the full initialization to get it", pException);
            return null;
        }
    }

    /**
     * Allow to retrieve Inblue SDK identification data
     *
     * @return Inblue SDK identification data (JSON string)
     */
    String getIdentificationData() {
        // If inblue is initialized we retrieve data
        if (inblueInitialized) {
            return inBlueLib.getIdentificationData();
        }

        // Else the data can't be retrieved yet
        MIBLog.logWarn(TAG, "Identification data not yet available. Must wait the full sdk initialization to get it");
        return null;
    }


    public MIBLog.Level getLogVerbosity() {
        try {
            String storedLogVerbosity = SecurePrefs.getString("MIB_LOG_LEVEL");
            // DEBUG is the default both when no level is stored and when reading fails.
            return storedLogVerbosity == null ? MIBLog.Level.DEBUG : MIBLog.levelFromName(storedLogVerbosity);
        } catch (MIBException pException) {
            MIBLog.logErrorThrowableRecorded(TAG, "Cannot get MIBLogLevel value in shared settings", pException, false);
            // If exception happens, we do not authorize verbose logs
            return MIBLog.Level.DEBUG;
        }
    }

    public String getPlatformId() {
        return MIBEnv.getInstance().getPlatformId();
    }

    public String getSessionId() {
        // Created lazily and cleared by initStaticVariables, so each full init gets a new session
        // id.
        if (_sessionId == null) {
            _sessionId = UUID.randomUUID().toString();
        }

        return _sessionId;
    }

    public String getSpCode() {
        return MIBEnv.getInstance().getSpCode();
    }

    public String getTAVersion() {
        if (!isInBlueLibReady()) {
            return null;
        }

        return getInBlueLib().getTaVersion();
    }

    public String getUniqueAppOnDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Config setter + MIBLIb initialization : Configure the Moving Life Cycle Management Lib
     * library.
     *
     * @param pListener     MIBListener to be notified of : onInitSuccess event or onError event
     * @param pBaseContext  the base context to call from
     * @param pToken        given by FS
     * @param pEnvironment  The mib environment pointed by this instance
     * @param pLogVerbosity The verbosity choice for MIB and inblue
     * @param pLogInFile    The choice to enable logging into a file.
     * @throws MIBException
     * @see #init(MIBListener, Context, String, MIBEnvironment, MIBLog.Level, boolean, boolean,
     * boolean, String, String, String, String)
     */

    @Deprecated
    public void init(MIBListener pListener, Context pBaseContext, String pToken, MIBEnv.MIBEnvironment pEnvironment, MIBLog.Level pLogVerbosity, boolean pLogInFile)
            throws MIBException {
        if (MIBHelpers.isEmpty(pToken)) {
            throw new MIBException(MIBError.Name.TOKEN_EMPTY);
        }
        init(pListener, pBaseContext, pToken, pEnvironment, pLogVerbosity, pLogInFile, false, false, null, null, null, null);
    }


    /**
     * Config setter + MIBLIb initialization : Configure the Moving Life Cycle Management Lib
     * library.
     *
     * @param pListener                    MIBListener to be notified of : onInitSuccess event or onError event
     * @param pBaseContext                 the base context to call from
     * @param pSpCode                      the sp code
     * @param pAppPushName                 the app push name
     * @param pEnvironment                 The mib environment pointed by this instance
     * @param pLogVerbosity                The verbosity choice for MIB and inblue
     * @param pLogInFile                   The choice to enable logging into a file.
     * @param pActivateRemoteLogForeground Enable the remote log service if set to true
     * @throws MIBException
     * @see #init(MIBListener, Context, String, MIBEnvironment, MIBLog.Level, boolean, boolean,
     * boolean, String, String, String, String)
     */
    public void init(MIBListener pListener, Context pBaseContext, String pSpCode, String  pAppPushName, MIBEnv.MIBEnvironment pEnvironment, MIBLog.Level pLogVerbosity, boolean pLogInFile, boolean pActivateRemoteLogForeground) throws MIBException {
        if (MIBHelpers.isEmpty(pSpCode)) {
            throw new MIBException(MIBError.Name.SPCODE_EMPTY);
        }
        if (MIBHelpers.isEmpty(pAppPushName)) {
            throw new MIBException(MIBError.Name.APP_PUSH_NAME_EMPTY);
        }
        doInitializeWithLogging(pListener, pBaseContext, null, pSpCode, pAppPushName,  pEnvironment, pLogVerbosity, pLogInFile, pActivateRemoteLogForeground, false, -1, null, null, null);
    }

    /**
     * @param pActivateRemoteLogBackground Send log to the server while the app is not running if set to true
     *                                     (only when the remote log service is enabled)
     * @param pIconName                    the icon name to use for service notification, empty to use app icon
     * @param pNotificationTitle           notification title
     * @param pNotificationChannelName     notification channel name
     * @param pNotificationMessage         notification message
     * @see #init(MIBListener, Context, String, MIBEnv.MIBEnvironment, MIBLog.Level, boolean, boolean, boolean)
     */
    public void init(MIBListener pListener, Context pBaseContext, String spCode, String  pAppPushName, MIBEnv.MIBEnvironment pEnvironment, MIBLog.Level pLogVerbosity, boolean pLogInFile, boolean pActivateRemoteLogForeground, boolean pActivateRemoteLogBackground, String pIconName, String pNotificationTitle, String pNotificationChannelName, String pNotificationMessage) throws MIBException {
        if (MIBHelpers.isEmpty(spCode)) {
            throw new MIBException(MIBError.Name.SPCODE_EMPTY);
        }
        if (MIBHelpers.isEmpty(pAppPushName)) {
            throw new MIBException(MIBError.Name.APP_PUSH_NAME_EMPTY);
        }
        int iconId = MIBHelpers.isEmpty(pIconName) ? -1 : MIBHelpers.getDrawableId(pBaseContext, pIconName);
        doInitializeWithLogging(pListener, pBaseContext, null, spCode, pAppPushName, pEnvironment, pLogVerbosity, pLogInFile, pActivateRemoteLogForeground, pActivateRemoteLogBackground, iconId, pNotificationTitle, pNotificationChannelName, pNotificationMessage);
    }

    @Deprecated
    public void init(MIBListener pListener, Context pBaseContext, String pToken, MIBEnv.MIBEnvironment pEnvironment, MIBLog.Level pLogVerbosity, boolean pLogInFile, boolean pActivateRemoteLogForeground) throws MIBException {
        if (MIBHelpers.isEmpty(pToken)) {
            throw new MIBException(MIBError.Name.TOKEN_EMPTY);
        }
        init(pListener, pBaseContext, pToken, pEnvironment, pLogVerbosity, pLogInFile, pActivateRemoteLogForeground, false, null, null, null, null);
    }

    /**
     * @param pBaseContext                 the base context to call from
     * @param pIconName                    the icon name to use for service notification, empty to use app icon
     * @param pNotificationTitle           notification title
     * @param pNotificationChannelName     notification channel name
     * @param pActivateRemoteLogForeground Enable the remote log service if set to true
     * @param pActivateRemoteLogBackground Send log to the server while the app is not running if set to true
     *                                     (only when the remote log service is enabled)
     * @param pEnvironment                 MIBEnvironnement(PROD...)
     * @param pToken                       given by FS
     * @param pIsLoggingLine               The choice to write log in file.
     * @param pLogVerbosity                The verbosity choice for MIB and inblue
     * @param pListener                    MIBListener to be notified of : onInitSuccess event or onError event
     */
    @Deprecated
    public void init(MIBListener pListener, Context pBaseContext, String pToken, MIBEnv.MIBEnvironment pEnvironment, MIBLog.Level pLogVerbosity, boolean pIsLoggingLine, boolean pActivateRemoteLogForeground, boolean pActivateRemoteLogBackground, String pIconName, String pNotificationTitle, String pNotificationChannelName, String pNotificationMessage) throws MIBException {
        if (MIBHelpers.isEmpty(pToken)) {
            throw new MIBException(MIBError.Name.TOKEN_EMPTY);
        }
        int iconId = MIBHelpers.isEmpty(pIconName) ? -1 : MIBHelpers.getDrawableId(pBaseContext, pIconName);

        doInitializeWithLogging(pListener, pBaseContext, pToken, null, null, pEnvironment, pLogVerbosity, pIsLoggingLine, pActivateRemoteLogForeground, pActivateRemoteLogBackground, iconId, pNotificationTitle, pNotificationChannelName, pNotificationMessage);
    }

    private void doInitializeWithLogging(MIBListener pListener, Context pBaseContext, String pToken, String pSpCode, String pAppPushName, MIBEnv.MIBEnvironment pEnvironment, MIBLog.Level pLogVerbosity, boolean pIsLoggingLine, boolean pActivateRemoteLogForeground, boolean pActivateRemoteLogBackground, int pIconId, String pNotificationTitle, String pNotificationChannelName, String pNotificationMessage) throws MIBException {
        // Light init path: when already initialized with a TA installed, the lib is not rebuilt.
        // The listener is notified synchronously, and the TA refresh and vehicle reload happen
        // only when a listener is given.
        if (isInitialized() && isTAInstalled()) {
            MIBLog.logInfo(TAG, "The sdk is already initialized, perform a light initialization.");
            // resetStaticState drops the keys observer reference, so the running one is stopped
            // first and a new one started.
            MIBVehicle.stopKeysObserver();
            MIBVehicle.resetStaticState();
            MIBVehicle.startKeysObserver();

            if (pListener != null) {
                listener = pListener;
                try {
                    pListener.onInitLibEnded(null);
                } catch (Exception e) {
                    MIBLog.logErrorThrowable(TAG, "Client code exception", e);
                }
                MIBListener.logOnInitLibEnded(null);

                MIBTa mibTa = MIBTa.getInstance();
                mibTa.onLightInit();
                MIBVehicle.updateVehicles(inBlueLib.getVehicleViewList());
                mibTa.tryUpdateTA();

                try {
                    pListener.onReadyToSendCommand();
                } catch (Exception e) {
                    MIBLog.logErrorThrowable(TAG, "Client code exception", e);
                }
                MIBListener.logOnReadyToSendCommand();
            }
            return;
        }

        // A full init clears every per-instance flag and all command, vehicle and BLE state first,
        // so no leftover state from an earlier or failed init leaks into this one.
        initStaticVariables();
        MIBCommand.reset();
        MIBVehicle.resetStaticState();
        MIBBleManager.clearInstance();

        addContextInfo(ENV_COMPONENT, pEnvironment.name());
        addContextInfo(_sSessionId, getSessionId());

        // The settings store must be initialized before the setLogVerbosity and save calls below,
        // because they all write to it.
        SecurePrefs.init(pBaseContext);

        // -1 means no icon was named, so the app icon is used for the service notification
        // instead.
        if (pIconId == -1) {
            MIBLog.logDebug(TAG, "Use app icon as notification icon");
            pIconId = MIBHelpers.getAppIconResourceId(pBaseContext);
        }

        MIBLog.logInfo(TAG, "Call method init:  token=" + (pToken == null ? "null" : "***") + ", mibEnvironment=" + pEnvironment + ", MIBLog.Level=" + pLogVerbosity + ", isMIBLogFileEnabled=" + pIsLoggingLine + ", isRemoteLogEnabled=" + pActivateRemoteLogBackground);

        setLogVerbosity(pLogVerbosity);
        saveLogFileEnabled(pIsLoggingLine);
        saveRemoteLogEnabled(pActivateRemoteLogForeground);

        if (!pActivateRemoteLogForeground) {
            MIBLog.logInfo(TAG, "The remote log service is disabled");
        }

        // The background log service starts only when foreground remote logging is enabled as
        // well. Background alone is just logged as disabled.
        if (pActivateRemoteLogForeground && pActivateRemoteLogBackground) {
            MIBRemoteLogService.enableBackgroundLog(pBaseContext, pIconId, pNotificationChannelName, pNotificationTitle, pNotificationMessage);
        } else if (pActivateRemoteLogBackground) {
            MIBLog.logInfo(TAG, "The remote log background mode is disabled.");
        }

        doInitialize(pListener, pBaseContext, pToken, pSpCode, pAppPushName, pEnvironment);
    }

    private void initStaticVariables() {
        Log.d("/MIB/MIBManager/", "initialize static variables");
        _context = null;
        _isRefreshKeysRunning = false;
        _isInitRequested = false;
        pushIdObserver = null;
        inblueInitObserver = null;
        initialized = false;
        _keyUserId = null;
        retryTimer = null;
        fsUserId = null;
        initDate = null;
        retryCount = 0;
        fsUserToken = null;
        _sessionId = null;
        initEndedSent = false;
        inblueLogEnabled = false;
        logLevel = MIBLog.Level.VERBOSE;
        _forceInstallTa = false;
        appInitRequest = null;
        readyNotified = false;
        listener = null;
    }

    private boolean initInProgress = false;

    synchronized void addContextInfo(String pKey, String pValue) {
        if (pValue == null) {
            MIBLog.logVerbose(TAG, "Don't add '" + pKey + "' to log context because value is not yet available");
        } else {
            if (_contextInfo == null) {
                _contextInfo = new JSONObject();
            }

            try {
                _contextInfo.put(pKey, pValue);
            } catch (JSONException e) {
                MIBLog.logErrorThrowable(TAG, "Cannot add context info", e);
            }
        }
    }

    /**
     * Prepares the log managers, add context to the remote log service and provide the MIBManager
     * with some contextual information
     */
    void prepareLogContext(Context pContext) throws MIBException {
        // the log context is prepared only once
        if (initInProgress) return;

        // Runs once per MIBManager instance. Nothing in this class sets initInProgress back to
        // false, so later inits reuse the context built the first time.
        initInProgress = true;
        MIBLog.logEnter(TAG);

        SecurePrefs.init(pContext);
        addContextInfo(_sSessionId, getSessionId());
        String mibAppOnDeviceId = getUniqueAppOnDeviceId(pContext);
        addContextInfo(_sMibAppOnDeviceId, mibAppOnDeviceId);
        String sIBAppInstallationId = getIbAppInstallationId();
        addContextInfo(_sIBAppInstallationId, sIBAppInstallationId);

        MIBLog.init(pContext, isLogFileEnabled());

        // update verbosity
        MIBLog.Level verbosity = getLogVerbosity();
        MIBLog.setLevel(verbosity);

        // add fields directly got by helpers
        addContextFromHelpers("APP_VERSION", pContext);
        addContextFromHelpers("APP_VERSION_CODE", pContext);
        addContextFromHelpers("ANDROID_VERSION", pContext);
        addContextFromHelpers("OS_API_LEVEL", pContext);
        addContextFromHelpers("DEVICE", pContext);
        addContextFromHelpers("MANUFACTURER", pContext);
        addContextFromHelpers("MODEL", pContext);

        // get the non secure stored context info from the shared settings
        addRemoteLogKey(_sLastKeyUserId);
    }

    /**
     * Destroy the current sdk state and run the initialization again with the previous parameters
     */
    public void retryInit() throws MIBException {
        MIBLog.logInfo(TAG, "Call method retryInit");
        final MIBEnv mibEnv = MIBEnv.getInstance();

        // Requires a prior successful init, since the new init reuses its stored environment and
        // log parameters.
        if (!initialized) {
            throw new MIBException(MIBError.Name.CALL_INIT_MIB_BEFORE, "retryInit cannot be call if init wasn't called before.");
        }

        // Teardown runs first, and the new init is started from the completion task so that it
        // never overlaps the cleanup.
        final MIBListener retryListener = listener;
        destroyService(new Runnable() {
            @Override
            public void run() {
                initialized = false;
                initEndedSent = false;

                try {
                    doInitializeWithLogging(retryListener, _context,
                            fsUserId,
                            mibEnv.getSpCode(), mibEnv.getAppPushName(),
                            mibEnv.getEnvironment(), getLogVerbosity(),
                            isLogFileEnabled(), isRemoteLogEnabled(),
                            MIBRemoteLogService.backgroundEnabled, MIBRemoteLogService.iconId, MIBRemoteLogService.title, MIBRemoteLogService.channelTitle, MIBRemoteLogService.message);
                } catch (MIBException me) {
                    sendInitEnded(me);
                }
            }
        });
    }

    synchronized JSONObject getContextInfo() {
        return _contextInfo;
    }

    boolean isInitRequested() {
        return _isInitRequested;
    }

    void markInitRequested() {
        _isInitRequested = true;
    }

    Boolean hasFsUserId() {
        return fsUserId != null;
    }

    boolean isRefreshKeysRunning() {
        return _isRefreshKeysRunning;
    }

    void markRefreshKeysRunning() {
        MIBLog.logEnter(TAG);
        _isRefreshKeysRunning = true;
    }

    void markRefreshKeysDone() {
        MIBLog.logEnter(TAG);
        _isRefreshKeysRunning = false;
    }

    boolean isLogFileEnabled() {
        try {
            Boolean isLogFileEnabledBoolean = SecurePrefs.getBoolean("is_log_file_enabled");
            return isLogFileEnabledBoolean != null && isLogFileEnabledBoolean;
        } catch (MIBException pMIBException) {
            MIBLog.logErrorThrowableRecorded(TAG, "Cannot get isLogFileEnabled value in shared settings", pMIBException, false);
            return false;
        }
    }

    private void saveLogFileEnabled(boolean pLogInFile) {
        try {
            SecurePrefs.putBoolean("is_log_file_enabled", pLogInFile);
        } catch (MIBException pMIBException) {
            MIBLog.logErrorThrowableRecorded(TAG, "Cannot set isLogFileEnabled value in shared settings", pMIBException, false);
        }
    }

    static void saveRemoteLogEnabled(boolean pActivateRemoteLogForeground) {
        try {
            SecurePrefs.putBoolean("IS_REMOTE_LOG_ENABLED", pActivateRemoteLogForeground);
        } catch (MIBException pMIBException) {
            MIBLog.logErrorRecorded(TAG, "failed to add IS_REMOTE_LOG_ENABLED in shared settings", false);
        }
    }

    private synchronized int getRetryCount() {
        return retryCount;
    }

    private synchronized void incrementRetryCount() {
        MIBLog.logEnter(TAG);
        this.retryCount++;
    }

    private synchronized void resetRetryCount() {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "resetCountRetryInitializeUserIfServerError");
        this.retryCount = 0;
    }

    void cancelRetryTimer() {
        MIBLog.logEnter(TAG);
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }

    /**
     * Throws instead of returning null, so callers must check isInBlueLibReady first or only call
     * this after onInitLibEnded.
     */
    static synchronized InBlueLib getInBlueLib() {
        InBlueLib inBlueLib = getInstance().inBlueLib;

        if (inBlueLib == null) {
            throw new RuntimeException("ObvoBex not initialized, wait for onInitLibEnded before processing any action");
        }

        return inBlueLib;
    }

    Context getContext() {
        return _context;
    }

    void notifyRefreshKeys(MIBTa.KeyRetryStatus pKeyRetryStatus, MIBException pMIBException) {
        MIBLog.logEnter(TAG);
        final MIBTa mibTa = MIBTa.getInstance();
        MIBLog.logInfo(TAG, "Refresh keys: " + pKeyRetryStatus.name());

        if (pMIBException != null) {
            MIBLog.logErrorThrowable(TAG, "Refresh keys", pMIBException);
        }

        // disable refresh keys call
        switch (pKeyRetryStatus) {
            case NO_AWAITING_KEY:
            case KEY_REQUEST_FAIL:
            case NO_KEY_RECEIVED_TIME_OUT:
                markRefreshKeysDone();
                break;

            default:
                break;
        }

        ArrayList<MIBKey> receivedKeys = new ArrayList<>();
        ArrayList<MIBKey> awaitedKeys = new ArrayList<>();
        ArrayList<MIBKey> plannedKey = new ArrayList<>();

        // With a token-based user, the key lists come from the TA classification. Otherwise only
        // received keys are reported, read from the current vehicles, and the awaited and planned
        // lists stay empty.
        if (hasFsUserId()) {
            // Get Key information from TA
            receivedKeys = mibTa.getKeys(MIBTa.KeyCategory.RECEIVED);
            awaitedKeys = mibTa.getKeys(MIBTa.KeyCategory.AWAITED);
            plannedKey = mibTa.getKeys(MIBTa.KeyCategory.PLANNED);

        } else {
            // Get Key information from inblue
            for (MIBVehicle mibVehicle : getAllVehicles().getValues()) {
                receivedKeys.add(mibVehicle.getMibKey());
            }
        }

        if (listener != null) {
            MIBListener.logOnRefreshKeys(pKeyRetryStatus, receivedKeys, awaitedKeys, plannedKey, pMIBException);
            try {
                listener.onRefreshKeys(pKeyRetryStatus, receivedKeys, awaitedKeys, plannedKey, pMIBException);
            } catch (Exception e) {
                MIBLog.logErrorThrowable(TAG, "Client code exception", e);
            }
        }
    }

    void onVehicleTableUpdated(MIBVehicleTable pMibVehicleTable) {
        MIBLog.logEnter(TAG);
        MIBTa mibTa = MIBTa.getInstance();

        mibTa.classifyKeys(pMibVehicleTable, null);

        // While keys are still awaited, the pending 30 s timeout restarts on each vehicle table
        // update.
        if (hasFsUserId() && mibTa.hasAwaitedKeys()) {
            if (retryTimer != null) {
                retryTimer.restart();
            }

            // Waiting keys installation
            notifyRefreshKeys(MIBTa.KeyRetryStatus.WAIT_FOR_OTHER_KEYS, null);
        } else {
            cancelRetryTimer();
            // No awaited keys
            notifyRefreshKeys(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, null);
        }
    }

    String getCurrentKeyUserId() {
        return _keyUserId;
    }

    /**
     * @param pKeyUserId the key user id
     */
    @Deprecated
    public void initializeUser(String pKeyUserId) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method initializeUser: keyUserId=" + pKeyUserId);

        initializeUser(pKeyUserId, false);
    }

    /**
     * @param pKeyUserId      the key user id
     * @param pForceInstallTA whether ta installation needs to be done
     */
    @Deprecated
    public void initializeUser(final String pKeyUserId, final boolean pForceInstallTA) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method initializeUser: keyUserId=" + pKeyUserId + ", forceInstallTA=" + pForceInstallTA);

        // add a field regarding last key user to init report
        addContextInfo(_sLastKeyUserId, pKeyUserId);

        setCurrentKeyUserId(pKeyUserId);
        final MIBTa ta = MIBTa.getInstance();
        ta.resetInstallParams();
        _forceInstallTa = pForceInstallTA;

        try {
            requestAppInitialize(pKeyUserId, new ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject pResponse) {
                    try {
                        // forceInstall is skipped while an installation is already running, so a
                        // repeated initializeUser does not start a second install.
                        if (pForceInstallTA && !ta.isInstalling()) {
                            MIBTa.getInstance().forceInstall(pResponse);
                        }
                    } catch (MIBException e) {
                        notifyInitializeUserEnded(pKeyUserId, e);
                    }
                }
            }, null);
        } catch (MIBException e) {
            notifyInitializeUserEnded(pKeyUserId, e);
        }
    }

    /**
     * Initialize the user through the custom app initialize request. The result is notified
     * through onInitializeUserEnded.
     *
     * @param pCustomUserId         the custom user id used by the custom request
     * @param pCustomParams         headers added to the custom request
     * @param pCustomData           body of the custom request
     * @param pKeyUserId            the key user id
     * @param pForceInstallTA       whether ta installation needs to be done
     * @param pAddMibTraceIdsToBody whether the mib trace ids are added to the body
     * @param timeoutSecs           the timeout in seconds
     */
    public void initializeUser(final String pCustomUserId, final Map<String, String> pCustomParams, final JSONObject pCustomData, final String pKeyUserId, final boolean pForceInstallTA, final boolean pAddMibTraceIdsToBody, final int timeoutSecs) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method initializeUser: customUserId=" + pKeyUserId + ", forceInstallTA=" + pForceInstallTA + ", addMibTraceIdsToBody= " + pAddMibTraceIdsToBody + ", timeout= " + timeoutSecs);

        // add a field regarding last key user to init report
        addContextInfo(_sLastKeyUserId, pKeyUserId);

        customUserId = pCustomUserId;
        customParams = pCustomParams;
        customData = pCustomData;
        timeoutSeconds = timeoutSecs;

        setCurrentKeyUserId(pKeyUserId);
        final MIBTa ta = MIBTa.getInstance();
        ta.resetInstallParams();

        if (pCustomUserId != null) {
            // The timeout is given in seconds but the request takes milliseconds, for example 60 s
            // becomes 60000 ms.
            appInitRequest = new CustomAppInitializeRequest(_context, pCustomUserId, pAddMibTraceIdsToBody, timeoutSeconds * 1000);
        }

        _forceInstallTa = pForceInstallTA;

        try {
            requestAppInitializeCustom(getCurrentKeyUserId(), pCustomParams, pCustomData, new ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject pResponse) {
                    MIBTa ta = MIBTa.getInstance();
                    try {
                        if (_forceInstallTa && !ta.isInstalling()) {
                            ta.forceInstall(pResponse);
                        }
                    } catch (MIBException e) {
                        notifyInitializeUserEnded(getCurrentKeyUserId(), e);
                    }
                }
            }, null);
        } catch (MIBException e) {
            notifyInitializeUserEnded(pKeyUserId, e);
        }
    }

    /**
     * Retry to initialize user with the parameters of the last initializeUser call
     */
    public void retryInitializeUser() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call retryInitializeUser");

        MIBTa mibTa = MIBTa.getInstance();
        mibTa.resetInstallParams();

        // The path depends on how init was done. Token-based init has fsUserId set and uses the
        // legacy request. Otherwise the custom request is replayed with the stored custom
        // parameters, and trace ids are never added to the body on this path.
        if (hasFsUserId()) {
            initializeUser(_keyUserId, _forceInstallTa);
        } else {
            initializeUser(customUserId, customParams, customData, _keyUserId, _forceInstallTa, false, timeoutSeconds);
        }
    }

    /**
     * Request the keys available for the current user, installing or updating the TA when needed.
     * The result is notified through onRefreshKeys.
     *
     * @return false if a refresh key request is already running
     */
    public boolean refreshKeys() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method refreshKeys");

        boolean returnValue = false;
        MIBTa mibTa = MIBTa.getInstance();

        // With an FS user token, key availability is not queried. The TA is installed or updated
        // directly, and the method always returns true.
        if (!MIBHelpers.isEmpty(getFsUserToken())) {
            MIBLog.logInfo(TAG, "FS detected, do not check key availabilities");
            returnValue = true;

            if (mibTa.isInstalled()) {
                MIBLog.logInfo(TAG, "TA already installed. Try to update it.");
                mibTa.tryUpdateTA();
            } else {
                MIBLog.logInfo(TAG, "TA not installed. Try to install it.");
                mibTa.tryInstall();
            }

            return returnValue;
        }

        MIBLog.logInfo(TAG, "Requesting server for available keys...");


        // Only one refresh runs at a time. The flag is cleared by the NO_AWAITING_KEY,
        // KEY_REQUEST_FAIL and NO_KEY_RECEIVED_TIME_OUT statuses in notifyRefreshKeys.
        if (isRefreshKeysRunning()) {
            MIBLog.logInfo(TAG, "A refresh key request is already running => abort this one");
        } else {
            returnValue = true;

            markRefreshKeysRunning();

            if (mibTa.isInstalled()) {
                if (hasFsUserId()) {
                    // ta installed : get keys awaiting installation

                    MIBLog.logInfo(TAG, "TA already installed, request for keys if available");

                    refreshKeysForVehicles(MIBVehicle.vehicles);

                } else {
                    MIBLog.logInfo(TAG, "TA already installed, call server to receive keys if at least one is available");
                    notifyRefreshKeys(MIBTa.KeyRetryStatus.TRY_TO_REQUEST_AWAITED_KEYS, null);
                    retryKeyRequest();
                }
            } else {
                if (hasFsUserId()) {
                    MIBLog.logInfo(TAG, "TA not installed, check if there are available keys then request for ta installation");

                    requestInitialKeys();
                } else {
                    MIBLog.logInfo(TAG, "TA not installed, try to install it.");

                    MIBTa.getInstance().tryInstall();
                }
            }
        }

        return returnValue;
    }

    public boolean isBleScanStarted() {
        return MIBBleManager.getInstance().isScanStarted();

    }

    void refreshKeysForVehicles(MIBVehicleTable mibVehicleTable) {
        MIBLog.logEnter(TAG);

        ResponseCallback<MIBException> errorCallback = new ResponseCallback<MIBException>() {
            @Override
            public void onResult(MIBException pMIBException) {
                notifyRefreshKeys(MIBTa.KeyRetryStatus.KEY_REQUEST_FAIL, pMIBException);
            }
        };
        ScheduledTask requestAwaited = new ScheduledTask() {
            @Override
            public void run() {
                notifyRefreshKeys(MIBTa.KeyRetryStatus.TRY_TO_REQUEST_AWAITED_KEYS, null);
                retryKeyRequest();
            }
        };
        ScheduledTask noAwaiting = new ScheduledTask() {
            @Override
            public void run() {
                // No awaited key
                notifyRefreshKeys(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, null);
                // try to update the TA
                MIBTa.getInstance().tryUpdateTA();
            }
        };

        MIBKey.checkKeysWaitingForInstallation(null, getCurrentKeyUserId(), mibVehicleTable, requestAwaited, noAwaiting, errorCallback);
    }

    void retryKeyRequest() {
        MIBLog.logEnter(TAG);
        MIBTa mibTa = MIBTa.getInstance();
        if (mibTa.isInstalled()) {
            // TA installed.
            if (!MIBHelpers.isNetworkAvailable(getContext())) {
                // Without network no timeout is armed, and the refresh stays marked as running
                // until a status that ends it arrives.
                notifyRefreshKeys(MIBTa.KeyRetryStatus.NO_NETWORK, null);

                retryTimer = null;
            } else {
                // If no key arrives within 30000 ms, NO_KEY_RECEIVED_TIME_OUT is reported, which
                // also ends the refresh cycle.
                retryTimer = new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        notifyRefreshKeys(MIBTa.KeyRetryStatus.NO_KEY_RECEIVED_TIME_OUT, null);
                        retryTimer = null;
                    }
                }, _RETRY_TIMEOUT_MS);

                // Try to update TA
                MIBTa.getInstance().tryUpdateTA();
            }
        } else {
            // TA not installed.
            mibTa.tryInstall();
        }
    }

    void requestInitialKeys() {
        MIBLog.logEnter(TAG);

        MIBKey.checkKeysWaitingForInstallation(null, _keyUserId, MIBVehicle.vehicles, new ScheduledTask() {
            public void run() {
                MIBTa.getInstance().tryInstall();
            }
        }, new ScheduledTask() {
            @Override
            public void run() {
                // No Keys
                notifyRefreshKeys(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, null);
            }
        }, new ResponseCallback<MIBException>() {
            @Override
            public void onResult(MIBException pMIBException) {
                // api error
                notifyRefreshKeys(MIBTa.KeyRetryStatus.KEY_REQUEST_FAIL, pMIBException);
            }
        });
    }


    /**
     * Reset entirely the TA and relaunch the app
     *
     * @param pActivityCl the activity class used to relaunch the app
     */
    public void reinitializeTA(Class<?> pActivityCl) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method reinitializeTA: activityClass=" + pActivityCl.getName());

        MIBLog.logInfo(TAG, "Reinitialize the TA and the inblue lib");

        String dataPath = MIBHelpers.getDataDirPath(_context);
        MIBTa.getInstance().uninstall(dataPath);

        MIBHelpers.relaunchApp(_context, pActivityCl);
    }

    /**
     * Set log verbosity for mib and inblue log messages
     *
     * @param pLogLevel level of verbosity desired. Should be one of {@link MIBLog.Level}
     */
    public void setLogVerbosity(MIBLog.Level pLogLevel) {
        try {
            SecurePrefs.putString("MIB_LOG_LEVEL", pLogLevel.name());
        } catch (MIBException pMIBException) {
            MIBLog.logErrorThrowableRecorded(TAG, "Cannot set MIBLogLevel value in shared settings", pMIBException, false);
        }
    }

    static void setLogLevel(MIBLog.Level pLogLevel) {
        MIBLog.logEnter(TAG);
        inblueLogEnabled = true;
        logLevel = pLogLevel;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    // Initialize the obvobex lib

    private void doInitialize(MIBListener pListener, Context pBaseContext, String pKeyUserId, String pSpCode, String  pAppPushName, MIBEnv.MIBEnvironment pEnvironment) throws MIBException {
        prepareLogContext(pBaseContext);

        MIBLog.logEnter(TAG);

        if (pListener == null) {
            throw new MIBException(MIBError.Name.OBVOBEX_LISTENER_NULL);
        }

        if (pBaseContext == null) {
            throw new MIBException(MIBError.Name.BASE_CONTEXT_NULL);
        }

        SecurityHelper.checkDeviceSecure(pBaseContext);

        initEndedSent = false;

        // A second init on an initialized instance returns without notifying the listener. Only
        // retryInit forces a full re-initialization.
        if (initialized) {
            MIBLog.logInfo(TAG, "Init call already performed, do nothing. Use retry init, if you want to force the reinitialization.");
            return;
        } else {
            initialized = true;
        }

        fsUserId = pKeyUserId;

        // update the remote log service
        MIBRemoteLogService.restartLogService(pBaseContext);
        // Must run before storeSdkVersion, otherwise the stored version would already equal the
        // current one and no upgrade would ever be detected.
        checkSdkUpgrade(pBaseContext);
        MIBHelpers.storeSdkVersion();

        // reset the login count retry, if the app developer reruns doInitialize
        resetRetryCount();

        // in debug and verbose, enable inblue logs
        MIBLog.Level verbosity = getLogVerbosity();

        // inblue logs are enabled only for VERBOSE and DEBUG. Other levels keep the value reset by
        // initStaticVariables.
        if (verbosity == MIBLog.Level.VERBOSE || verbosity == MIBLog.Level.DEBUG) {
            inblueLogEnabled = true;
            MIBManager.setLogLevel(verbosity);
        }

        listener = pListener;
        _context = pBaseContext;
        initDate = new Date();

        MIBHelpers.logDeviceInfo(_context);

        CrashHandler.install(_context);

        MIBLog.logInfo(TAG, "Inblue log enabled: " + inblueLogEnabled);
        final MIBEnv mibEnv = MIBEnv.getInstance();

        MIBVehicle.startKeysObserver();

        // A non-empty token selects the token flow, where the env is initialized remotely and
        // errors end init. Otherwise the env is configured locally from the sp code and push name.
        if (!MIBHelpers.isEmpty(pKeyUserId)) {
            mibEnv.initialize(_context, pKeyUserId, pEnvironment, new ThrowingAction() {
                @Override
                public void execute() throws MIBException {
                    observePushIdIsSet();
                }
            }, new ResponseCallback<MIBException>() {
                @Override
                public void onResult(MIBException pMIBException) {
                    sendInitEnded(pMIBException);
                }
            });
        } else {
            mibEnv.configure(pSpCode, pAppPushName, pEnvironment);
            observePushIdIsSet();
        }
    }

    /**
     * Sets initEndedSent before anything else, because notifyReadyToSendCommand needs it to be
     * true to fire.
     */
    private void notifyInitLibEnded() {
        initEndedSent = true;

        MIBBleManager.getInstance().startBleObserver();

        if (listener != null) {
            MIBListener.logOnInitLibEnded(null);
            try {
                listener.onInitLibEnded(null);
            } catch (Exception e) {
                MIBLog.logErrorThrowable(TAG, "Client code exception", e);
            }
            notifyReadyToSendCommand();
        }
    }

    private static void sendInitEnded(MIBException pMibException) {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "tryToSendOnInitEnded, error: " + (pMibException == null ? "null" : pMibException.toString()));

        MIBManager mibManager = MIBManager.getInstance();
        MIBListener mibListener = mibManager.getListener();

        if (mibListener == null) {
            MIBLog.logDebug(TAG, "tryToSendOnInitEnded / listener null, nothing to do => quit the method");
            return;
        }

        // Guards the single onInitLibEnded per init cycle. doInitialize clears initEndedSent, and
        // the first error, or the first success that meets the readiness check, sets it again.
        // Later calls from the other observers, listeners or the env callback stop here.
        if (initEndedSent) {
            MIBLog.logDebug(TAG, "tryToSendOnInitEnded / _isOnInitSuccessSent already sent,nothing to do => quit the method");
            return;
        }

        if (pMibException != null) {
            // On error, both pending observers are cancelled so neither can report a second, late
            // outcome for the same init cycle.
            if (mibManager.pushIdObserver != null) {
                mibManager.pushIdObserver.cancel();
            }

            // Set before the observers are cancelled and the listener is called, so a re-entrant
            // call to sendInitEnded returns at the guard above.
            initEndedSent = true;

            if (mibManager.inblueInitObserver != null) {
                mibManager.inblueInitObserver.cancel();
            }

            MIBListener.logOnInitLibEnded(pMibException);
            try {
                mibListener.onInitLibEnded(pMibException);
            } catch (Exception e) {
                MIBLog.logErrorThrowable(TAG, "Client code exception", e);
            }
        } else if (MIBEnv.getInstance().isReady() && mibManager.inblueInitialized) {
            mibManager.notifyInitLibEnded();
        }
    }

    private void onPushIdReceived() {
        MIBLog.logInfo(TAG, "Push id received: " + getPushId());
        initInBlueLib();
    }

    /**
     * Setup the inblue lib and, if it is already initialized, do not relaunch it, considering it is
     * a context refresh case and not a full application relaunch
     */
    private void initInBlueLib() {
        // A second pass with inblue already initialized means only the activity was restarted.
        // init is not reissued; the existing state is simply re-reported.
        if (this.inblueInitialized) {
            MIBLog.logDebug(TAG, "The inblue sdk is already initialized. It means it's not the case where the app is relaunched but the case where the activity initializing the MIB sdk is restarted. => do not initialize inblue lib.");
            MIBManager.sendInitEnded(null);
            return;
        }

        this.inblueInitialized = false;
        this.inBlueLib = new InBlueLib(inBlueListener);

        applyLogConfiguration();

        MIBEnv mibEnv = MIBEnv.getInstance();

        MIBLog.logInfo(TAG, "Initialize InBlueLib");
        // The observer is started before InBlueLib.init so that a quick onInitSuccess is not
        // missed.
        observeInBlueOnInitSuccess();
        if (isInBlueLibReady()) {
            getInBlueLib().init(_context, mibEnv.getSpCode(), mibEnv.getInBlueEnvironment(), inblueLogEnabled);
        }
    }

    private void applyLogConfiguration() {
        MIBLog.logEnter(TAG);

        if (!isInBlueLibReady()) {
            return;
        }

        InBlueLib inBlueLib = getInBlueLib();

        // Each level enables a strictly smaller set of inblue log flags than the level above it.
        // ERROR and NONE keep only the first flag.
        switch (logLevel) {
            case VERBOSE:
                inBlueLib.setLogConfiguration(true, true, true, true, true);
                break;
            case DEBUG:
                inBlueLib.setLogConfiguration(true, true, true, true, false);
                break;
            case INFO:
                inBlueLib.setLogConfiguration(true, true, false, true, false);
                break;
            case WARN:
                inBlueLib.setLogConfiguration(true, true, false, false, false);
                break;
            case ERROR:
            case NONE:
                inBlueLib.setLogConfiguration(true, false, false, false, false);
                break;
            default:
                MIBLog.logError(TAG, "unknown level: " + logLevel);
                break;
        }
    }

    private void observePushIdIsSet() {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Launch observeForPushIdIsSet");
        // if the push id has already been set
        if (getPushId() != null) {
            onPushIdReceived();
            return;
        }

        this.pushIdObserver = new ValueObserver<String>(5000, 500) {
            @Override
            void onChanged(String pPushId) {
                onPushIdReceived();
            }

            @Override
            void onExpired() {
                // On expiry the cached value is checked one last time, since the token may have
                // arrived between polls.
                if (getPushId() == null) {
                    // still nothing has been set before the timeout: consider initialization ended
                    // in error
                    MIBManager.sendInitEnded(new MIBException(MIBError.Name.PUSH_ID_TIMEOUT));
                } else {
                    MIBLog.logInfo(TAG, "Get push id stored in cache");
                    onPushIdReceived();
                }
            }

            @Override
            String fetchValue() {
                MIBLog.logDebug(TAG, "Read push Id value: " + getPushId());
                return getPushId();
            }
        };

        this.pushIdObserver.start();
    }

    private void observeInBlueOnInitSuccess() {
        MIBLog.logDebug(TAG, "Launch observeForInblueOnInitSuccess");

        this.inblueInitObserver = new ValueObserver<Boolean>(30000, 500) {
            @Override
            Boolean fetchValue() {
                return inblueInitialized;
            }

            @Override
            void onChanged(Boolean pInitOk) {
                MIBManager.sendInitEnded(null);
            }

            // After an inblue init timeout, logcat is scanned for known causes. A detected
            // debugger takes priority over a wrong app signature, and if neither is found a
            // generic INBLUE_INIT_TIMEOUT is reported.
            @Override
            void onExpired() {
                // inblue init fail
                LogcatReader logcatReader = LogcatReader.getInstance();
                logcatReader.startRecording();
                logcatReader.readLogcat();

                TimedException debuggerException = logcatReader.findRecordedError(MIBError.Name.DEBUGGER_DETECTED);
                TimedException wrongSignatureException = logcatReader.findRecordedError(MIBError.Name.WRONG_APP_SIGNATURE);

                logcatReader.stopRecording();

                if (debuggerException != null) {
                    MIBManager.sendInitEnded(new MIBException(debuggerException.getCategory()));
                } else if (wrongSignatureException != null) {
                    MIBManager.sendInitEnded(new MIBException(wrongSignatureException.getCategory()));
                } else {
                    MIBManager.sendInitEnded(new MIBException(MIBError.Name.INBLUE_INIT_TIMEOUT));
                }
            }
        };

        this.inblueInitObserver.start();
    }


    void requestAppInitialize(String pKeyUserId, final ResponseCallback<JSONObject> pSuccessCallback, final ResponseCallback<MIBException> pErrorCallback) throws MIBException {
        MIBLog.logEnter(TAG);
        if (!initialized) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }

        // A null argument reuses the current key user id. If both are null, KEY_USER_NULL is
        // thrown before any request is made.
        final String userId = pKeyUserId == null ? getCurrentKeyUserId() : pKeyUserId;
        setCurrentKeyUserId(userId);

        if (getCurrentKeyUserId() == null) {
            throw new MIBException(MIBError.Name.KEY_USER_NULL);
        }

        AppInitializeRequest appInitializeRequest = new AppInitializeRequest(_context, _keyUserId) {

            @Override
            protected void onResponse(JSONObject pResponse) {
                MIBManager.this.resetRetryCount();

                if (listener != null) {
                    MIBManager.this.notifyInitializeUserEnded(getCurrentKeyUserId(), null);
                }

                if (pSuccessCallback != null) {
                    pSuccessCallback.onResult(pResponse);
                }
            }


            @Override
            protected void onErrorResponse(final MIBException pMIBException) {
                // Only an HTTP 500 from the app initialize request is retried. Any other error,
                // and any non-API exception, goes straight to the listener and the error callback.
                if (pMIBException instanceof MIBExceptionApi && ((MIBExceptionApi) pMIBException).getHttpCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    MIBManager.this.incrementRetryCount();
                    int retryCount = MIBManager.this.getRetryCount();

                    // The count is incremented before this check, so the retries run at counts 1,
                    // 2 and 3, one second apart. The fourth consecutive 500 gives up and falls
                    // through to the error path.
                    if (retryCount <= 3) {
                        MIBLog.logInfo(TAG, "App initialized has failed: retry " + retryCount + "/3");
                        new DelayedAction(new Runnable() {
                            @Override
                            public void run() {
                                // The retry goes through the one-argument initializeUser, which
                                // calls initializeUser(id, false) and so sets _forceInstallTa back
                                // to false for the retried request.
                                MIBManager.this.initializeUser(getCurrentKeyUserId());
                            }
                        }, 1000);

                        return;
                    } else {
                        MIBLog.logError(TAG, "Max retry count of app initialized query is reached => give up");
                    }
                }

                // Resets the count on the final outcome so that the next initializeUser call
                // starts again from zero retries.
                MIBManager.this.resetRetryCount();

                if (listener != null) {
                    MIBManager.this.notifyInitializeUserEnded(getCurrentKeyUserId(), pMIBException);
                }

                if (pErrorCallback != null) {
                    pErrorCallback.onResult(pMIBException);
                }
            }
        };

        appInitializeRequest.launch(60000, 3);
    }

    void requestAppInitializeCustom(String pKeyUserId, Map<String, String> pCustomParams, JSONObject pCustomData, final ResponseCallback<JSONObject> pSuccessCallback, final ResponseCallback<MIBException> pErrorCallback) throws MIBException {
        MIBLog.logEnter(TAG);
        if (!initialized) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }

        setCurrentKeyUserId(pKeyUserId == null ? getCurrentKeyUserId() : pKeyUserId);

        if (getCurrentKeyUserId() == null) {
            throw new MIBException(MIBError.Name.KEY_USER_NULL);
        }

        // The custom request exists only if initializeUser was given a non-null custom user id.
        // Otherwise the method returns here without calling either callback or the listener.
        if (appInitRequest == null) {
            MIBLog.logError(TAG, "_requestAppInitializeCustom is null");
            return;
        }

        if (pCustomParams != null) {
            appInitRequest.setHeaders(pCustomParams);
        }

        if (pCustomData != null) {
            appInitRequest.setBody(pCustomData);
        }

        final String userId = getCurrentKeyUserId();
        appInitRequest.launchWithCallbacks(new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject jsonObject) {
                MIBManager.this.resetRetryCount();

                if (listener != null) {
                    MIBManager.this.notifyInitializeUserEnded(userId, null);
                }

                if (pSuccessCallback != null) {
                    pSuccessCallback.onResult(jsonObject);
                }
            }
        }, new ResponseCallback<MIBException>() {
            @Override
            public void onResult(MIBException mibException) {
                MIBManager.this.resetRetryCount();
                if (listener != null) {
                    MIBManager.this.notifyInitializeUserEnded(userId, mibException);
                }

                if (pErrorCallback != null) {
                    pErrorCallback.onResult(mibException);
                }
            }
        });
    }

    private void setCurrentKeyUserId(String pKeyUserId) {
        MIBLog.logEnter(TAG);

        // Passing null clears a stored id. Nothing is done only when both values are null, and the
        // log line is written only when the value actually changes.
        if (pKeyUserId != null || _keyUserId != null) {
            if (pKeyUserId == null || !pKeyUserId.equals(_keyUserId)) {
                MIBLog.logInfo(TAG, "Set currentKeyUserId to " + pKeyUserId);
            }

            _keyUserId = pKeyUserId;
        }
    }

    private void notifyInitializeUserEnded(String keyUserId, MIBException pMIBException) {
        if (pMIBException != null) {
            // Any initializeUser failure withdraws permission to install the TA, until something
            // sets it again.
            MIBTa.getInstance().setInstallAllowed(false);
        }

        MIBListener mibListener = listener;
        if (mibListener != null) {
            try {
                mibListener.onInitializeUserEnded(keyUserId, pMIBException);
            } catch (Exception e) {
                MIBLog.logErrorThrowable(TAG, "Client code exception", e);
            }
            MIBListener.logOnInitializeUserEnded(keyUserId, pMIBException);
        }
    }

    void notifyReadyToSendCommand() {
        // onReadyToSendCommand is sent at most once per full init. It also needs both an installed
        // TA and an ended init, so a call made before either holds is a no-op and must be repeated
        // later.
        if (readyNotified) {
            return;
        }

        if (isTAInstalled() && initEndedSent) {
            readyNotified = true;
            MIBListener.logOnReadyToSendCommand();
            try {
                listener.onReadyToSendCommand();
            } catch (Exception e) {
                MIBLog.logErrorThrowable(TAG, "Client code exception", e);
            }
        }
    }

    // Transversal Methods
    private void addRemoteLogKey(String pKey) {
        MIBLog.logEnter(TAG);
        try {
            String value = SecurePrefs.getString(pKey);
            if (MIBHelpers.isEmpty(value)) {
                MIBLog.logDebug(TAG, "Cannot add key '" + pKey + "' to remote log context, value is not yet available");
            } else {
                addContextInfo(pKey, value);
            }
        } catch (MIBException pMIBException) {
            MIBLog.logErrorThrowable(TAG, "Cannot read shared settings to feed log context", pMIBException);
        }
    }

    private void checkSdkUpgrade(Context pContext) {
        if (!MIBHelpers.hasAppBeenUpdated(pContext)) {
            return;
        }

        // get current stored version
        String oldVersion = MIBHelpers.getStoredSdkVersion();

        // An app update with no stored sdk version is treated as an sdk change.
        if (oldVersion != null) {
            String actualVersion = "4.10.1-store";

            if (!oldVersion.equals(actualVersion)) {
                MIBLog.logInfo(TAG, "App has been upgraded and mib sdk is upgraded from " + oldVersion + " to " + actualVersion);
                upgradeLegacyTA(pContext);
            } else {
                MIBLog.logInfo(TAG, "App has been upgraded, but mib sdk version hasn't changed.");
            }
        } else if (oldVersion == null) {
            MIBLog.logInfo(TAG, "App has been upgraded and mib sdk version has changed");
            upgradeLegacyTA(pContext);
        }
    }

    private void upgradeLegacyTA(Context pContext) {
        if (!MIBHelpers.hasAppBeenUpdated(pContext)) {
            return;
        }

        String oldVersion = MIBHelpers.getStoredSdkVersion();
        boolean deleteTA = false;

        // Compares the stored version against three thresholds, and the TA and secure prefs are
        // deleted for anything below 4.10.0. For example, 4.8.2 deletes the TA, while 4.10.0 and
        // later keep it. A missing stored version also deletes it.
        if (oldVersion == null || MIBHelpers.compareVersions(oldVersion, "4.1.0") <= 0) {
            // 4.1.0 is the latest v3 or v4 32 bits only
            MIBLog.logInfo(TAG,  "Previous version is V3 or V4 32bits only, delete TA");
            deleteTA = true;
        } else if (MIBHelpers.compareVersions(oldVersion, "4.6.0") < 0) {
            // 4.6.0 is the first version of the 'single sdk'
            MIBLog.logInfo(TAG,  "Previous version is not 'single sdk', delete TA");
            deleteTA = true;
        } else if (MIBHelpers.compareVersions(oldVersion, "4.10.0") < 0) {
            MIBLog.logInfo(TAG,  "Previous version is GTO sdk, delete TA");
            deleteTA = true;
        }

        if (deleteTA) {
            String dataDirPath = MIBHelpers.getDataDirPath(pContext);
            MIBTa.getInstance().uninstall(dataDirPath);
            MIBEnv.getInstance().clearSecurePrefs();
        }
    }

    /*
     * The key is used both to read the value from the helpers device info and to store it in the
     * context info
     */
    private void addContextFromHelpers(String pKey, Context pContext) {
        MIBLog.logEnter(TAG);
        // Empty values are not added to the context.
        String value = MIBHelpers.getDeviceInfo(pContext).get(pKey);

        if (!MIBHelpers.isEmpty(value)) {
            addContextInfo(pKey, value);
        }
    }

    /*
     *
     * Listener to inblue lib
     *
     */

    private final InBlueLibListener inBlueListener = new InBlueLibListener() {
        @Override
        public void onInitSuccess() {
            MIBLog.logEnter(TAG);
            inblueInitialized = true;

            MIBLog.logInfo(TAG, "InBlue initialized");

            MIBLog.logInfo(TAG, "TA Version: " + getTAVersion());
            addContextInfo(_sTaVersion, getTAVersion());

            MIBLog.logInfo(TAG, "INBLUE SDK Version: " + MIBManager.getInblueSDKVersion());
            addContextInfo(_sInblueVersion, MIBManager.getInblueSDKVersion());

            // add _sIBAppInstallationId to json for applicationInit if we have it
            addContextInfo(_sIBAppInstallationId, getIbAppInstallationId());

            MIBLog.logDebug(TAG, "Inblue current state: " + inBlueLib.getCurrentState());

            // Pushes the configured synchronization timeout to inblue once it is initialized,
            // because the lib does not exist before this point.
            inBlueLib.setSynchronizationNetworkRequestTimeout(MIBVehicleTimeSynchroManager.getRequestTimeout());

            MIBManager.sendInitEnded(null);
        }

        @Override
        public void onError(InBlueLib.Error pError) {
            MIBLog.logEnter(TAG);

            MIBLog.logInfo(TAG, "Inblue sdk event info: " + pError.name());

            // These inblue events are informational and are never forwarded to the listener.
            switch (pError) {
                // no error to be notified
                case NO_ERROR:
                case TA_DEPLOYMENT:
                case TA_PERSONALIZATION:
                case CHECK_FOR_REMOTE_DIAGNOSTIC:
                case SCANNING_FAILED:
                case GATT_CNX_LOST:
                case INSYNC_NOT_RECEIVED:
                    MIBLog.logDebug(TAG, "onError: ignore " + pError.name());
                    break;

                default: {
                    MIBError mibError = new MIBError(pError);
                    if (listener != null) {
                        MIBListener.logOnError(new MIBException(mibError.getName()));
                    }

                    // Errors tied to a running command are handled by MIBCommand rather than
                    // listener.onError. They are still recorded in the log through logOnError
                    // above.
                    switch (pError) {
                        // error to be handled by the command
                        case INVALID_CREDENTIALS:
                        case KEY_IS_EXPIRED:
                        case KEY_NOT_YET_ACTIVE:
                        case NB_COMMAND_MAX_REACHED:
                        case TIMEOUT_OCCURRED:
                        case CONNECTION_INTERRUPTED_BLE:
                        case BLE_CONNECTION_ERROR:
                        case WRONG_CHALLENGE:
                        case REPEATED_CHALLENGE:
                            MIBCommand.getInstance().handleError(mibError);
                            break;

                        default:
                            // other errors: send to the user
                            MIBException mibException = new MIBException(mibError.getName());
                            if (listener != null) {
                                MIBListener.logOnError(mibException);
                                try {
                                    listener.onError(mibException);
                                } catch (Exception pE) {
                                    MIBLog.logErrorThrowable(TAG, "Client code exception", pE);
                                }
                            }
                            break;
                    }
                    break;
                }
            }
        }

        @Override
        public void onUpdate(List<? extends Vehicle> pVehicleList) {
            MIBLog.logEnter(TAG);

            MIBVehicle.updateVehicles(pVehicleList);
        }

        @Override
        public void onPinCodeRequested(Vehicle pVehicle) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "onPinCodeRequested");
            MIBLog.logInfo(TAG, "Vehicle : " + pVehicle.getVirtualKey().toString());

            if (isInBlueLibReady()) {
                getInBlueLib().presentPinCode(pVehicle, "000000");
            }
        }

        @Override
        public void onKeyLoading(InBlueLib.KeyStatus mKeyStatus) {
            MIBLog.logInfo(TAG, "onKeyLoading " + mKeyStatus);

            // Only FINISH_LOADING reloads the vehicle table; other key statuses are just logged.
            if (mKeyStatus == InBlueLib.KeyStatus.FINISH_LOADING) {
                MIBLog.logDebug(TAG, "### InBlueLib.KeyStatus.FINISH_LOADING => update list");
                if (isInBlueLibReady()) {
                    List<? extends Vehicle> vehicles = getInBlueLib().getVehicleViewList();

                    MIBLog.logDebug(TAG, "### InBlueLib.KeyStatus.FINISH_LOADING listSize = " + vehicles.size());

                    MIBVehicle.updateVehicles(vehicles);
                }
            }
        }

        @Override
        public void onStateHasChanged(InBlueLib.State pNewState) {
            MIBLog.logEnter(TAG);
            MIBTa.getInstance().onStateChanged(pNewState);
        }
    };
}
