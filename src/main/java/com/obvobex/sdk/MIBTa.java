/*
 * Drives installation of the trusted application inside the InBlue library and tracks its
 * lifecycle as a process-wide singleton. onStateChanged receives library states, maps them to
 * State and reacts with progress notifications, a watchdog timer restarted on most installation
 * steps, and retries through installTA. installTA and retryUserInit run RetryInitTask. Its
 * callbacks either feed the init response into forceInstall, which hands identification data to
 * the library, or call installTA again until maxRetries attempts are spent.
 * notifyInstallationEnded closes a round by resetting counters and informing both the key-refresh
 * logic of MIBManager and the listener, while classifyKeys separately sorts requested keys against
 * the library's vehicle table.
 */
package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class deals with Trusted Application management.
 *
 * <p>It contains the ta installation logic.
 * No public method are present in this class so it have to be used internally by the SDK. </p>
 *
 */
public class MIBTa {
    /**
     * Upper bound for progress reported during installation steps: advanceProgress stops notifying
     * once progress passes it, TA_PERSONALIZING reports it directly, and READY reports 100.
     */
    private static int maxProgress = 90;
    /**
     * Number of user-init attempts per round; installTA reports FAILED once retryCount reaches it.
     */
    private final int maxRetries = 3;
    /**
     * The singleton instance.
     */
    private static MIBTa instance;
    /**
     * Package-visible because InitSuccessCallback clears it before calling forceInstall, which
     * ignores calls while it is true.
     */
    boolean installing;
    /**
     * Once set, installTA does nothing until resetInstallParams or unmarkRetryFinished clears it,
     * even though notifyInstallationEnded zeroes retryCount.
     */
    private boolean retryFinished;
    /**
     * Set to false when uninstall is called.
     */
    private boolean installed;
    /* overall TA enroll timeout */
    private int timeoutMs = 30000;
    /**
     * Cleared by every notifyInstallationEnded and notifyTAReady call; resetInstallParams sets it
     * again only while MIBManager reports the TA as not installed.
     */
    private boolean installAllowed = true;
    /**
     * Pending delayed user-init retry; retryUserInit cancels the old one before storing a new one.
     */
    private DelayedAction retryTimer;
    /**
     * Pending PIN-code setup scheduled on PIN_CODE_NOT_SET; cancelled before a new one is
     * scheduled and in onLightInit.
     */
    private DelayedAction pinCodeTimer;
    /**
     * Percentage sent through onTAInstalling; set to 20 on TA_READY_FOR_INSTALLATION and raised by
     * 5 on TA_INSTALLING and on TA_FINALIZING.
     */
    private int progress;
    /**
     * Attempts made in the current round; incremented in retryUserInit and zeroed by
     * resetInstallParams and by notifyInstallationEnded for non-RETRY statuses.
     */
    private int retryCount;
    /**
     * Keys from the last classifyKeys call that passed a non-null list, reused when a later call
     * passes null.
     */
    private ArrayList<MIBKey> lastRequestedKeys;
    /**
     * Null until the first classifyKeys call that has keys, then rebuilt from scratch with the
     * three categories on each such call.
     */
    private Hashtable<KeyCategory, ArrayList<MIBKey>> keysByCategory;
    /**
     * Watchdog that retries installation if no new installation step restarts or stops it within
     * timeoutMs.
     */
    private DelayedAction stateObserverTimer;
    // The state the InBlue Lib has now
    private State state = State.NOT_INITIALIZED;
    // the state the InBlue Lib had a moment ago
    private State previousState = State.NOT_INITIALIZED;
    /**
     * True while a user init is outstanding; a TA_NOT_DEPLOYED state then triggers a retry
     * whatever the previous state was. Cleared only when a round ends with a non-RETRY status.
     */
    private boolean initUserPending;

    private MIBTa() {
        MIBLog.logEnter("MIBTa");
    }

    /**
     * Restarts the watchdog: any earlier one is cancelled, and if timeoutMs (30000 by default)
     * passes without another restart or stop, installTA(true) runs an immediate retry.
     * PIN_CODE_NOT_SET, TA_INSTALLING, TA_FINALIZING, TA_PERSONALIZING and TA_UPDATING each
     * restart it, so the timeout applies per step rather than to the whole installation.
     */
    private void startStateObserver() {
        MIBLog.logEnter("MIBTa");
        // Cancelling first keeps at most one watchdog pending.
        stopStateObserver();
        MIBLog.logDebug("MIBTa", "Launch TA state observer");
        // Constructing the DelayedAction schedules the runnable; no separate start call is made.
        stateObserverTimer = new DelayedAction(new Runnable() {
            public void run() {
                installTA(true);
            }
        }, timeoutMs);
    }

    /**
     * Build an {@link MIBException} that best explains the failed installation. Several data is
     * used:
     * <ul>
     * <li>Logcat recorded errors</li>
     * <li>State of {@link MIBManager}</li>
     * </ul>
     *
     * @return a {@link MIBException} instance.
     */
    private MIBException createInstallException() {
        MIBLog.logEnter("MIBTa");
        LogcatReader logcatReader = LogcatReader.getInstance();
        MIBException exception = null;
        // Refreshes the recorded errors before they are searched.
        logcatReader.readLogcat();
        TimedException tdCorrupted = logcatReader
                .findRecordedError(MIBError.Name.TA_CORRUPTED);
        TimedException tdNetwork = logcatReader.findRecordedError(MIBError.Name.INBLUE_NETWORK_CNX_ERROR);
        TimedException debuggerDetected = logcatReader.findRecordedError(MIBError.Name.DEBUGGER_DETECTED);
        // A missing init request sets NO_PUSH_RECEIVED, but any logcat error found below overrides
        // it; precedence is debugger detection, then TA corruption, then network error.
        if (!(MIBManager.getInstance().isInitRequested()))
            exception = new MIBException(MIBError.Name.NO_PUSH_RECEIVED);
        if (debuggerDetected != null)
            exception = new MIBException(debuggerDetected.getCategory(), debuggerDetected);
        else if (tdCorrupted != null)
            exception = new MIBException(tdCorrupted.getCategory(), tdCorrupted);
        else if (tdNetwork != null)
            exception = new MIBException(tdNetwork.getCategory(), tdNetwork);
        // TA_INIT_TIMEOUT is used only when init was requested and no recorded error matched.
        // Example: init requested and only a network error recorded gives the network exception.
        if (exception == null)
            exception = new MIBException(MIBError.Name.TA_INIT_TIMEOUT);
        return exception;
    }

    private void stopRetryTimer() {
        MIBLog.logEnter("MIBTa");
        if (retryTimer != null) {
            MIBLog.logInfo("MIBTa", "Stop retry initialized user delayed action");
            retryTimer.cancel();
        }
    }

    private void stopStateObserver() {
        MIBLog.logEnter("MIBTa");
        if (stateObserverTimer != null) {
            MIBLog.logDebug("MIBTa", "Stop TA state observer");
            stateObserverTimer.cancel();
        }
    }

    void setInstallAllowed(boolean installAllowed) {
        this.installAllowed = installAllowed;
    }

    int getTimeout() {
        return timeoutMs;
    }

    /**
     * False both before any classification and when the AWAITED list is empty.
     */
    boolean hasAwaitedKeys() {
        MIBLog.logEnter("MIBTa");
        ArrayList<MIBKey> awaitedKeys = getKeys(KeyCategory.AWAITED);
        if (awaitedKeys == null)
            return false;
        return awaitedKeys.size() > 0;
    }

    /**
     * Indicates the installation retries have ended and no new retry can start.
     *
     * @return true if installation retries are over and false otherwise.
     */
    boolean isRetryFinished() {
        return retryFinished;
    }

    /**
     * Indicates if the TA has at least started to be installed.
     *
     * @return true if the TA is currently being installed and false otherwise.
     */
    boolean isInstalling() {
        return installing;
    }

    /**
     * @return true if installation is allowed.
     */
    boolean isInstallAllowed() {
        return installAllowed;
    }

    /**
     * Disables further installation and tells the listener the TA is ready; exceptions thrown by
     * listener code are logged and swallowed so they do not interrupt the state handling that
     * called this.
     */
    void notifyTAReady() {
        setInstallAllowed(false);
        MIBListener listener = MIBManager.getInstance().getListener();
        if (listener != null) {
            MIBListener.logOnTAReady();
            try {
                listener.onTAReady();
            } catch (Exception clientCodeEx) {
                MIBLog.logErrorThrowable("MIBTa", "Client code exception", clientCodeEx);
            }
        }
    }

    /**
     * Starts a fresh installation round: no attempts made, not installing, retries allowed again.
     * Install permission is restored only when MIBManager does not report the TA as installed.
     */
    void resetInstallParams() {
        MIBLog.logEnter("MIBTa");
        MIBLog.logDebug("MIBTa", "Reset ta installation params");
        if (!MIBManager.getInstance().isTAInstalled()) {
            setInstallAllowed(true);
        }
        retryCount = 0;
        installing = false;
        unmarkRetryFinished();
    }

    /**
     * Light initialization with the TA already installed: the pending watchdog, retry and PIN
     * timers are stopped and the installation round is reset; the installed flag is kept.
     */
    void onLightInit() {
        MIBLog.logEnter("MIBTa");
        stopStateObserver();
        stopRetryTimer();
        // Cancelling the PIN timer keeps a pending setPinCode from firing after the reset.
        if (pinCodeTimer != null) pinCodeTimer.cancel();
        resetInstallParams();
    }

    void markRetryFinished() {
        MIBLog.logEnter("MIBTa");
        MIBLog.logDebug("MIBTa", "setIsTaInstallRetryFinished");
        retryFinished = true;
    }

    /**
     * Entry point for a new installation: returns at once if the TA is already installed,
     * otherwise resets the round and makes the first attempt without waiting.
     */
    void tryInstall() {
        MIBLog.logEnter("MIBTa");
        MIBLog.logInfo("MIBTa", "Try to install TA ....");
        if (installed) {
            MIBLog.logInfo("MIBTa", "TA already installed, nothing to do");
            return;
        }
        resetInstallParams();
        installTA(true);
    }

    void unmarkRetryFinished() {
        MIBLog.logEnter("MIBTa");
        MIBLog.logDebug("MIBTa", "unsetIsTaInstallRetryFinished");
        retryFinished = false;
    }

    /**
     * Asks the library to refresh virtual keys only when the device has network and the library is
     * ready; returns true only in that case, meaning the request was issued, not that it
     * succeeded.
     */
    boolean tryUpdateTA() {
        if (MIBHelpers.isNetworkAvailable(MIBManager.getInstance().getContext())) {
            MIBLog.logInfo("MIBTa", "Network available => update TA");
            if (MIBManager.isInBlueLibReady()) {
                MIBManager.getInBlueLib().refreshVirtualKeys();
                return true;
            } else
                return false;
        } else {
            MIBLog.logInfo("MIBTa", "Network not available => do not try to update TA");
            return false;
        }
    }

    /**
     * Reset singleton instance.
     */
    static void reset() {
        // The next getInstance creates a new object with default fields, such as timeoutMs back to
        // 30000 and no classified keys.
        instance = null;
    }

    /**
     * Get an instance of {@link MIBTa}.
     *
     * @return an instance of {@link MIBTa}
     */
    static synchronized MIBTa getInstance() {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (instance == null)
            instance = new MIBTa();
        return instance;
    }

    /**
     * Sorts the requested keys into RECEIVED, AWAITED and PLANNED by comparing them with the
     * vehicles in vehicleTable, then adds vehicle keys that match no requested key to RECEIVED. A
     * requested key lands in at most one list, and one that is neither matched nor active and
     * current lands in none.
     */
    void classifyKeys(MIBVehicleTable vehicleTable, ArrayList<MIBKey> keys) {
        MIBLog.logEnter("MIBTa");
        // A null list reuses the keys of the previous call, so the table can be reclassified
        // without new keys; if there never were any, the previous classification is kept.
        if (keys != null)
            lastRequestedKeys = keys;
        if (lastRequestedKeys == null) {
            MIBLog.logError("MIBTa", "classifyKeys -> no _lastRequestedKeys");
            return;
        }
        keysByCategory = new Hashtable<>();
        keysByCategory.put(KeyCategory.RECEIVED, new ArrayList<MIBKey>());
        keysByCategory.put(KeyCategory.AWAITED, new ArrayList<MIBKey>());
        keysByCategory.put(KeyCategory.PLANNED, new ArrayList<MIBKey>());
        MIBKey key;
        String transceiverId;
        MIBVehicle vehicle;
        boolean haveKey;
        int i;
        Date now = new Date();
        for (i = 0; i < lastRequestedKeys.size(); ++i) {
            key = lastRequestedKeys.get(i);
            transceiverId = key.getTransceiverID();
            // RECEIVED needs both a vehicle under the key's transceiver id and an equal key hash;
            // a vehicle holding a different key for that transceiver falls through to the tests
            // below.
            if (vehicleTable.containsKey(transceiverId)) {
                String keyHash = MIBKey.getKeyHash(key);
                vehicle = vehicleTable.get(transceiverId);
                if (vehicle != null && keyHash.equals(MIBKey.getKeyHash(vehicle.getMibKey()))) {
                    keysByCategory.get(KeyCategory.RECEIVED).add(key);
                    continue;
                }
            }
            // Example: an ACTIVE key with an api vehicle id ending tomorrow goes to AWAITED when
            // findVehicle finds no vehicle for its transceiver, and to PLANNED when one exists; a
            // key that ended yesterday lands in no list. An end date equal to now still counts as
            // current.
            if (key.getApiVehicleId() != null && (key.getEndDate().compareTo(now) >= 0)
                    && (key.getStatus() == MIBKey.Status.ACTIVE)) {
                if (MIBVehicle.findVehicle(vehicleTable, key.getTransceiverID()) == null) {
                    keysByCategory.get(KeyCategory.AWAITED).add(key);
                } else {
                    keysByCategory.get(KeyCategory.PLANNED).add(key);
                }
            }
        }
        // == signal the keys that were not found on mibServer
        // == read the InBlue lib keys
        ArrayList<MIBKey> notFoundOnMibServer = new ArrayList<>();
        // Collects every vehicle key in the table whose hash matches no RECEIVED key, i.e. keys
        // the library holds that were absent from the requested list.
        for (MIBVehicle il_vehicle : vehicleTable.getValues()) {
            haveKey = false;
            for (MIBKey mibKey : keysByCategory.get(KeyCategory.RECEIVED))
                if (MIBKey.getKeyHash(il_vehicle.getMibKey()).equals(MIBKey.getKeyHash(mibKey))) {
                    haveKey = true;
                    break;
                }
            if (!haveKey) {
                notFoundOnMibServer.add(il_vehicle.getMibKey());
            }
        }
        // The collected keys get a marker id and api vehicle id before joining RECEIVED, so they
        // can be told apart from requested keys.
        for (MIBKey canKey : notFoundOnMibServer) {
            canKey.setId("not_found_on_mib_server");
            canKey.setApiVehicleId("not_found_on_mib_server");
            keysByCategory.get(KeyCategory.RECEIVED).add(canKey);
        }
    }

    /**
     * Affects only watchdogs started afterwards; a pending one keeps the delay it was created
     * with.
     */
    void setTimeout(int timeout) {
        MIBLog.logEnter("MIBTa");
        timeoutMs = timeout;
    }

    /**
     * Deletes the library's stored files under the app data directory and clears installed so a
     * later tryInstall proceeds.
     */
    void uninstall(String dataDirPath) {
        MIBLog.logEnter("MIBTa");
        MIBLog.logDebug("MIBTa", "uninstall Ta");
        clearInBlueData(dataDirPath);
        installed = false;
    }

    /**
     * Adds delta to progress and notifies only while the result is at most maxProgress; the
     * counter keeps growing past it silently. Example: from 20, TA_INSTALLING reports 25 and
     * TA_FINALIZING 30.
     */
    private void advanceProgress(int delta) {
        MIBLog.logEnter("MIBTa");
        this.progress += delta;
        if (this.progress > maxProgress)
            return;
        notifyTAInstalling(this.progress);
    }

    /**
     * Convert {@link com.jallazo.inblue.sdk.InBlueLib.State} to {@link com.obvobex.sdk.MIBTa.State}
     *
     * @param libState the inblue lib state.
     * @return equivalent's value of {@code libState} used in the SDK
     */
    State mapState(InBlueLib.State libState) {
        // Translation is one to one by name; a library state without a listed counterpart becomes
        // UNKNOWN, which onStateChanged's default branch logs again.
        MIBLog.logDebug("MIBTa", "Current inblue lib state: " + libState.name());
        State mibState;
        switch (libState) {
            case INITIALIZING:
                mibState = State.INITIALIZING;
                break;
            case NOT_INITIALIZED:
                mibState = State.NOT_INITIALIZED;
                break;
            case PIN_CODE_NOT_SET:
                mibState = State.PIN_CODE_NOT_SET;
                break;
            case PIN_CODE_BLOCKED:
                mibState = State.PIN_CODE_BLOCKED;
                break;
            case PUK_CODE_BLOCKED:
                mibState = State.PUK_CODE_BLOCKED;
                break;
            case READY:
                mibState = State.READY;
                break;
            case TA_NOT_DEPLOYED:
                mibState = State.TA_NOT_DEPLOYED;
                break;
            case TA_READY_FOR_INSTALLATION:
                mibState = State.TA_READY_FOR_INSTALLATION;
                break;
            case TA_INSTALLING:
                mibState = State.TA_INSTALLING;
                break;
            case TA_FINALIZING:
                mibState = State.TA_FINALIZING;
                break;
            case TA_PERSONALIZING:
                mibState = State.TA_PERSONALIZING;
                break;
            case TA_UPDATING:
                mibState = State.TA_UPDATING;
                break;
            default:
                mibState = State.UNKNOWN;
                MIBLog.logError("MIBTa", "unknown inblue lib state: " + libState.name());
        }
        return mibState;
    }

    /**
     * Retry to initialize user.
     */
    private void retryUserInit(boolean immediate) {
        MIBLog.logEnter("MIBTa");
        final MIBManager manager = MIBManager.getInstance();
        // Refuses to retry when MIBManager has an fs user id but no current key user id;
        // retryCount and initUserPending are then left untouched.
        if (MIBHelpers.isEmpty(manager.getCurrentKeyUserId()) && manager.hasFsUserId()) {
            MIBLog.logError("MIBTa",
                    "Cannot retry to initialize user, key user id not set. Check you've called initializeUser at least once before.");
            return;
        }
        @SuppressWarnings("UnnecessaryLocalVariable")
        final Runnable retryInitTask = new RetryInitTask(this, manager);
        // Flag and counter are updated before the task runs, so the count already includes this
        // attempt when a failure callback reaches installTA.
        initUserPending = true;
        ++retryCount;
        if (immediate) {
            MIBLog.logInfo("MIBTa", "Do not wait for retrying user initialisation");
            retryInitTask.run();
        } else {
            // Delayed retries wait 2000 ms; the previous retry timer is cancelled first so only
            // one delayed attempt is pending.
            final int WAIT_INIT_USER_RETRY = 2000;
            MIBLog.logInfo("MIBTa", "Wait " + WAIT_INIT_USER_RETRY + "ms before retrying user initialisation");
            stopRetryTimer();
            retryTimer = new DelayedAction(retryInitTask, WAIT_INIT_USER_RETRY);

        }
    }

    /**
     * Get keys by given category.
     *
     * @param keyCategory Category of keys to be retrieved
     * @return Array of {@link MIBKey} corresponding to a given category or null if
     * keys have not been classified yet.
     */
    ArrayList<MIBKey> getKeys(KeyCategory keyCategory) {
        return (keysByCategory == null) ? null :
                keysByCategory.get(keyCategory);
    }

    boolean isInstalled() {
        return installed;
    }

    private void deleteFile(String dataDirPath, String relativeFilePath) {
        MIBLog.logEnter("MIBTa");
        MIBHelpers.deleteFile(dataDirPath, relativeFilePath);
    }

    /**
     * Deletes a fixed list of paths relative to dataDirPath, each passed to MIBHelpers.deleteFile.
     */
    private void clearInBlueData(String dataDirPath) {
        MIBLog.logEnter("MIBTa");
        MIBLog.logDebug("MIBTa", "clear all inblue data");
        deleteFile(dataDirPath, "/databases/__TD_StorageDb");
        deleteFile(dataDirPath, "/databases/__TD_StorageDb-journal");
        deleteFile(dataDirPath, "/files/tee");
        deleteFile(dataDirPath, "/files/__TD_Level3");
        deleteFile(dataDirPath, "/shared_prefs/SpFile.xml");
        deleteFile(dataDirPath, "/shared_prefs/inblue_sdk_persistent_values.xml");
    }

    private void notifyTAInstalling(int percentageDone) {
        MIBLog.logEnter("MIBTa");
        MIBListener listener = MIBManager.getInstance().getListener();
        if (listener != null) {
            MIBListener.logOnTAInstalling(percentageDone);
            // Exceptions from listener code are logged and swallowed so progress reporting cannot
            // break state handling.
            try {
                listener.onTAInstalling(percentageDone);
            } catch (Exception clientCodeEx) {
                MIBLog.logErrorThrowable("MIBTa", "Client code exception", clientCodeEx);
            }
        }
    }

    /**
     * Called with the init response from InitSuccessCallback and does nothing while installed or
     * installing. A response without sdkData ends the round as NO_KEY_TO_PROCESS; otherwise the
     * token-updated identification data is handed to the library and the watchdog started, so the
     * library's state changes drive the rest. Exceptions from buildIdentificationData propagate,
     * which for InitSuccessCallback leads to another installTA attempt.
     */
    void forceInstall(JSONObject appInitResult) throws MIBException {
        MIBLog.logEnter("MIBTa");
        MIBLog.logInfo("MIBTa", "Force TA installation");
        if (installed || installing) {
            MIBLog.logInfo("MIBTa", "TA is already installed or is installing => ignore force install TA");
            return;

        }
        JSONObject identificationData = buildIdentificationData(appInitResult);
        if (identificationData == null) {
            notifyInstallationEnded(InstallationStatus.NO_KEY_TO_PROCESS, null);
            return;
        }
        if (MIBManager.isInBlueLibReady()) {
            MIBManager.getInBlueLib().setIdentificationData(identificationData.toString());
            MIBTa.getInstance().startStateObserver();
        }
    }

    /**
     * Makes one installation attempt or ends the round. Trace from tryInstall: retryCount is 0, so
     * retryUserInit makes attempt 1; each failure calls installTA again, which reports RETRY and
     * makes attempts 2 and 3; the next failure finds retryCount at 3 and reports FAILED with an
     * exception built from recorded logcat errors. After that, retryFinished blocks every further
     * call until the round is reset.
     */
    void installTA(boolean immediateRetry) {
        MIBLog.logEnter("MIBTa");
        if (isRetryFinished()) {
            MIBLog.logInfo("MIBTa", "Do not retry user initialization, max has been reached.");
            return;
        }
        if (retryCount >= maxRetries) {
            MIBException exception = createInstallException();
            LogcatReader.getInstance().stopRecording();
            MIBLog.logInfo("MIBTa", "User initialisation tries max count reached or ta corruption suspicion");
            markRetryFinished();
            notifyInstallationEnded(InstallationStatus.FAILED, exception);
            return;
        }
        if (retryCount > 0)
            notifyInstallationEnded(InstallationStatus.RETRY, null);
        // Recording starts before each attempt so createInstallException can later find errors
        // logged during it.
        LogcatReader.getInstance().startRecording();
        retryUserInit(immediateRetry);
    }

    /**
     * Update and return the identification data  with response data of the last initialize call.
     *
     * @return json data  updated. Returns null if no data in response
     * @throws MIBException lib not initialized or some data are not parsable
     */
    private JSONObject buildIdentificationData(JSONObject initializeResponse) throws MIBException {
        MIBLog.logEnter("MIBTa");
        MIBLog.logInfo("MIBTa", "Update the identification data  with response data of the last initialize call");
        if (!MIBManager.isInBlueLibReady()) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }
        InBlueLib blue = MIBManager.getInBlueLib();
        JSONObject identificationData;
        try {
            identificationData = new JSONObject(blue.getIdentificationData());
            // A null response means no app init happened, so the library's current data is
            // returned unchanged; a response without sdkData instead returns null, which
            // forceInstall treats as no key to process.
            if (initializeResponse == null) {
                MIBLog.logDebug("MIBTa", "No app initialized performed, nothing to update");
                return identificationData;
            }
            // Check key data
            if (!initializeResponse.has("sdkData")) {
                MIBLog.logInfo("MIBTa", "No sdkData => no key to process");
                return null;
            }
            // A missing token makes getJSONObject or getString throw JSONException, mapped to
            // JSON_PARSE_ERROR below; an empty token raises its own error.
            String token = initializeResponse.getJSONObject("sdkData").getString("token");
            if (MIBHelpers.isEmpty(token)) {
                throw new MIBException(MIBError.Name.INBLUE_SDK_TOKEN_EMPTY);
            }
            identificationData.put("token", token);
            return identificationData;
        } catch (JSONException jsonException) {
            throw new MIBException(MIBError.Name.JSON_PARSE_ERROR, jsonException);
        }
    }

    /**
     * Notify the listener of the installation result, at the end or not of an installation round.
     *
     * <p>Unless {@code status} is RETRY, the installation round is ended: the state observer is
     * stopped, the retry params are reset and a running key refresh is notified.</p>
     *
     * @param status    the installation result.
     * @param exception the failure reason, reported to
     *                  {@link MIBListener#onTAInstallationEnded}.
     */

    void notifyInstallationEnded(InstallationStatus status, MIBException exception) {
        MIBLog.logEnter("MIBTa");
        MIBManager manager = MIBManager.getInstance();
        MIBListener listener = manager.getListener();
        // RETRY only informs the listener; the round's counters, pending flag and watchdog stay as
        // they are.
        if (status != InstallationStatus.RETRY) {
            stopStateObserver();
            initUserPending = false;
            retryCount = 0;
            installing = false;
            // A running key refresh is told the outcome: FAILED and NO_KEY_TO_PROCESS map to key
            // statuses, any other status is only logged. The refresh is marked done for every
            // non-RETRY status.
            if (manager.isRefreshKeysRunning()) {
                if (status == InstallationStatus.FAILED)
                    manager.notifyRefreshKeys(KeyRetryStatus.KEY_REQUEST_FAIL, exception);
                else if (status == InstallationStatus.NO_KEY_TO_PROCESS)
                    manager.notifyRefreshKeys(KeyRetryStatus.NO_AWAITING_KEY, null);
                else
                    MIBLog.logError("MIBTa", "In notifyInstallationFailed, unexpected installationStatus value: " + status);
            }
            manager.markRefreshKeysDone();
        }
        // Install permission is cleared for every status, RETRY included.
        setInstallAllowed(false);
        if (listener != null) {
            MIBListener.logOnTAInstallationEnded(status, exception);
            // Exceptions from listener code are logged and swallowed.
            try {
                listener.onTAInstallationEnded(status, exception);
            } catch (Exception clientCodeEx) {
                MIBLog.logErrorThrowable("MIBTa", "Client code exception", clientCodeEx);
            }
        }
    }

    void onStateChanged(InBlueLib.State libState) {
        MIBLog.logEnter("MIBTa");
        MIBManager mibSdk = MIBManager.getInstance();
        // States arriving before the library is ready are dropped without updating state or
        // previousState.
        if (!MIBManager.isInBlueLibReady())
            return;
        final InBlueLib lib = MIBManager.getInBlueLib();
        State newState = mapState(libState);
        // remember the previous state
        previousState = state;
        state = newState;
        // == launch state current state processing depending on the state
        MIBListener listener = mibSdk.getListener();
        MIBLog.logInfo("MIBTa", "Current state: " + state.name() +
                ", previous one: " + previousState.name());
        switch (state) {
            case PIN_CODE_NOT_SET:
                // Restarts the watchdog and sets the PIN code after 3000 ms; cancelling a pending
                // timer first keeps repeated PIN_CODE_NOT_SET events from queuing more than one
                // setPinCode.
                startStateObserver();
                if (pinCodeTimer != null) pinCodeTimer.cancel();
                pinCodeTimer = new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        lib.setPinCode("000000", "000000");
                    }
                }, 3 * 1000);
                break;
            case READY:
                if (previousState == State.READY) {
                    MIBLog.logInfo("MIBTa", "TA READY state already processed => ignore");
                    break;
                }
                // Installation is over, so the watchdog stops and forceInstall is no longer
                // blocked by installing.
                stopStateObserver();
                installing = false;
                MIBVehicle.requestStartLoop();
                // 100% and SUCCESS are reported only for a READY that follows PIN_CODE_NOT_SET; a
                // READY reached from another state, such as TA_UPDATING, skips them.
                if (listener != null &&
                        previousState == State.PIN_CODE_NOT_SET) {
                    MIBListener.logOnTAInstalling(100);
                    try {
                        listener.onTAInstalling(100);
                    } catch (Exception clientCodeEx) {
                        MIBLog.logErrorThrowable("MIBTa", "Client code exception", clientCodeEx);
                    }
                    LogcatReader.getInstance().stopRecording();
                    InstallationStatus iStatus = InstallationStatus.SUCCESS;
                    MIBListener.logOnTAInstallationEnded(iStatus, null);
                    try {
                        listener.onTAInstallationEnded(iStatus, null);
                    } catch (Exception clientCodeEx) {
                        MIBLog.logErrorThrowable("MIBTa", "Client code exception", clientCodeEx);
                    }
                }
                // Only the first READY while installed is false marks the TA installed and sends
                // the ready notifications.
                if (!installed) {
                    installed = true;
                    MIBManager.getInstance().notifyReadyToSendCommand();
                    notifyTAReady();
                }
                mibSdk.addContextInfo("TA_VERSION", mibSdk.getTAVersion());
                // After 2000 ms, retries the key request if a key refresh is running, otherwise
                // asks for a TA update; the handle is unused, so it cannot be cancelled from here.
                @SuppressWarnings("unused")
                DelayedAction da = new DelayedAction(new Runnable() {
                    public void run() {
                        if (mibSdk.isRefreshKeysRunning()) {
                            mibSdk.retryKeyRequest();
                        } else {
                            tryUpdateTA();
                        }
                    }
                }, 2 * 1000);
                break;
            case NOT_INITIALIZED:
                break;
            case TA_READY_FOR_INSTALLATION:
                // From NOT_INITIALIZED only installing is cleared; a repeat is ignored before
                // progress is touched; from TA_NOT_DEPLOYED the watchdog is stopped; from any
                // other state a new attempt starts after the 2000 ms delay.
                if (previousState == State.NOT_INITIALIZED) {
                    installing = false;
                } else if (previousState == State.TA_READY_FOR_INSTALLATION) {
                    installing = false;
                    break;
                } else if (previousState == State.TA_NOT_DEPLOYED) {
                    stopStateObserver();
                } else {
                    installing = false;
                    installTA(false);
                }
                // Reports 0% and then sets progress to 20 without notifying, so the next
                // TA_INSTALLING step reports 25.
                if (listener != null) {
                    progress = 0;
                    advanceProgress(0);
                    progress = 20;
                }
                break;
            case TA_NOT_DEPLOYED:
                installing = false;
                // Retries with delay when coming from TA_READY_FOR_INSTALLATION or while a user
                // init is pending; a repeat or a start from NOT_INITIALIZED is ignored; from any
                // other state the round ends with NO_KEY_TO_PROCESS.
                if (previousState == State.TA_READY_FOR_INSTALLATION ||
                        initUserPending) {
                    stopStateObserver();
                    installTA(false);
                } else if (previousState == State.TA_NOT_DEPLOYED
                        || previousState == State.NOT_INITIALIZED) {
                    // nothing to do
                } else {
                    notifyInstallationEnded(InstallationStatus.NO_KEY_TO_PROCESS, null);
                }
                break;
            case TA_INSTALLING:
                // Marks installation in progress, which makes forceInstall ignore calls, and
                // starts logcat recording so a later failure can be explained.
                installing = true;
                LogcatReader.getInstance().startRecording();
                startStateObserver();
                if (listener != null) {
                    advanceProgress(5);
                }
                break;
            // This and the other empty cases neither start nor stop the watchdog, so an existing
            // one keeps running.
            case INITIALIZING:
                break;
            case PIN_CODE_BLOCKED:
                break;
            case TA_FINALIZING:
                startStateObserver();
                if (listener != null) {
                    advanceProgress(5);
                }
                break;
            case PUK_CODE_BLOCKED:
                break;
            case TA_PERSONALIZING:
                startStateObserver();
                // Reports maxProgress (90) without changing progress.
                notifyTAInstalling(maxProgress);
                break;
            case TA_UPDATING:
                startStateObserver();
                break;
            default:
                MIBLog.logError("MIBTa", "Unknown MIB TA state");
                break;
        }
    }

    /**
     * Possible status for TA installation result.
     */
    public enum InstallationStatus {
        /**
         * FAILED comes from installTA after maxRetries attempts, SUCCESS from onStateChanged on
         * READY after PIN_CODE_NOT_SET, NO_KEY_TO_PROCESS when init returns no sdkData or
         * TA_NOT_DEPLOYED follows an unexpected state.
         */
        FAILED,
        SUCCESS,
        NO_KEY_TO_PROCESS,
        /**
         * Set error type to RETRY when TA installation failed
         * and the SDK retry to install
         */
        RETRY
    }

    /**
     * Possible status for key retries.
     */
    public enum KeyRetryStatus {
        TRY_TO_REQUEST_AWAITED_KEYS,
        NO_AWAITING_KEY,
        NO_KEY_RECEIVED_TIME_OUT,
        KEY_REQUEST_FAIL,
        WAIT_FOR_OTHER_KEYS,
        NO_NETWORK
    }

    /**
     * A list item can be associated with one of those lists.
     */
    public enum KeyCategory {
        /**
         * keys installed in InBlue lib + keys received during a request that can be processed
         */
        RECEIVED,
        /**
         * keys that are active, in time range, whose vehicle is already in InBlue lib with another key
         */
        PLANNED,
        /**
         * keys that are active, in time range and whose vehicle is not yet in InBlue lib
         */
        AWAITED,
    }

    /**
     * All states managed by {@code MIBTa}. These states are mapped from {@link InBlueLib.State}
     */
    public enum State {
        INITIALIZING,
        NOT_INITIALIZED,
        PIN_CODE_NOT_SET,
        PIN_CODE_BLOCKED,
        PUK_CODE_BLOCKED,
        READY,
        TA_NOT_DEPLOYED,
        TA_READY_FOR_INSTALLATION,
        TA_INSTALLING,
        TA_FINALIZING,
        TA_PERSONALIZING,
        TA_UPDATING,
        /**
         * Produced by mapState for library states without a counterpart.
         */
        UNKNOWN
    }


}
