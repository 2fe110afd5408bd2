/*
 * Tracks the single lock, unlock or data-request command in flight and turns its outcome into
 * listener callbacks. One shared instance holds the per-command state: try count, start time,
 * action type and the processed and notified flags. The vehicle and the BLE-scan delayed start are
 * static and are cleared by reset(). Failures go through handleCommandFailed, which retries
 * LOCK/UNLOCK after the ready-wait delay, defers the command to the per-transceiver
 * MIBVehicleTimeSynchroManager when synchronization is mandatory, or reports the error. Every
 * outcome then goes through runWhenReady, which either tells the listener it may send the next
 * command or hands control to the synchronization manager.
 */
package com.obvobex.sdk;

import java.util.Date;

public class MIBCommand {
    private static String logTag = "MIBCommand";
    private static MIBCommand instance = null;
    private static MIBVehicle vehicle = null;
    /**
     * Delay used by runWhenVehicleReady when it is asked to wait before running its action.
     */
    private static int readyWaitTimeoutMs = 5000;
    private static int commandTimeoutMs = 10000;
    private static DelayedAction delayedStartAction = null;
    /**
     * shouldRetry increments tryCount before comparing, so with 4 a failing command is sent at
     * most 4 times: failures 1 to 3 retry, and the fourth stops because 4 >= 4.
     */
    private static int maxTries = 4;
    /**
     * Replaces maxTries while synchroRequested is set; with 2, one failed send is retried once.
     */
    private static int maxTriesSynchronized = 2;

    /**
     * Set true by start and cleared by resetCommand and retryCommand; cancelCurrentCommand does
     * nothing while it is false.
     */
    private boolean inProgress = false;
    private boolean synchroRequested;
    /**
     * True from the moment shouldRetry schedules a LOCK/UNLOCK retry until retryCommand runs.
     */
    private boolean retrying;
    /**
     * Pending ready-wait; while it is non-null runWhenVehicleReady refuses new waits, and
     * isWaitingForVehicleReady can report true.
     */
    private DelayedAction readyWaitAction;
    /**
     * Guards notifyCommandProcessed so each send reports one result; only notifyCommandSent clears
     * it.
     */
    private boolean processed = false;
    private Date commandStartTime = null;
    private ActionType actionType = ActionType.UNDEFINED;
    private int tryCount = 0;
    /**
     * Guards handleVehicleReady so the OK result and the next-command step happen once per send.
     */
    private boolean notified = false;
    private boolean runAfterSynchro = false;

    static void setMaxTries(int maxTries) {
        MIBLog.logEnter(logTag);

        MIBCommand.maxTries = maxTries;
    }

    static int getMaxTries() {
        return maxTries;
    }

    static void setMaxTriesSynchronized(int maxTries) {
        MIBLog.logEnter(logTag);

        maxTriesSynchronized = maxTries;
    }

    static int getMaxTriesSynchronized() {
        return maxTriesSynchronized;
    }

    static void setCommandTimeoutMs(int value) {
        MIBLog.logEnter(logTag);

        commandTimeoutMs = value;
    }

    static int getCommandTimeoutMs() {
        return commandTimeoutMs;
    }

    static void setReadyWaitTimeoutMs(int value) {
        MIBLog.logEnter(logTag);

        readyWaitTimeoutMs = value;
    }

    static int getReadyWaitTimeoutMs() {
        return readyWaitTimeoutMs;
    }

    public enum ActionType {
        UNDEFINED,
        LOCK_UNLOCK_TRUNK,
        OPEN_CLOSE_TRUNK,
        LOCK,
        UNLOCK,
        DATA_REQUEST,
    }

    public enum CommandStatus {
        OK,
        RETRY,
        ERROR
    }

    private MIBCommand() {}
    /**
     * Lazily builds the shared instance. After reset() nulls it, the next call returns a fresh
     * instance with default per-command fields, while static settings such as maxTries keep their
     * values.
     */
    static synchronized MIBCommand getInstance() {
        if (instance == null) {
            instance = new MIBCommand();
        }
        return instance;
    }

    boolean isInProgress() { return inProgress; }

    /**
     * vehicle is static, so this assignment is seen through every instance and survives until
     * resetCommand or reset() clears it.
     */
    void start(MIBVehicle vehicle, ActionType actionType) {
        MIBLog.logEnter(logTag);

        this.vehicle = vehicle;
        this.actionType = actionType;
        this.inProgress = true;

        markStartTime();
    }

    void markStartTime() {
        MIBLog.logEnter(logTag);

        commandStartTime = new Date();
    }

    void setActionType(ActionType actionType) {
        MIBLog.logEnter(logTag);

        this.actionType = actionType;
    }

    /**
     * Returns 0 before start or after resetCommand clears the start time; a command marked 2500 ms
     * ago returns 2500.
     */
    long getElapsedMs() {
        if (commandStartTime == null) {
            return 0;
        }

        Date now  = new Date();
        return now.getTime() - commandStartTime.getTime();
    }

    /**
     * While synchroRequested is set, results are reported as DATA_REQUEST rather than actionType,
     * and shouldRetry uses maxTriesSynchronized.
     */
    void requestSynchro(boolean runCommandAfterMandatorySynchronization) {
        MIBLog.logEnter(logTag);

        synchroRequested = true;
        this.runAfterSynchro = runCommandAfterMandatorySynchronization;
    }

    boolean isSynchroRequested() { return synchroRequested; }

    boolean isRunAfterSynchro() { return runAfterSynchro; }

    int getTryCount() { return tryCount; }

    boolean isRetrying() { return retrying; }

    MIBVehicle getVehicle() { return vehicle; }

    /**
     * Clears processed and notified so the outcome of this send can be reported again.
     * onCommandSent fires only on the first try (tryCount 0), so retries are not announced twice.
     * Listener exceptions are caught and logged so they cannot break the send path.
     */
    void notifyCommandSent(MIBVehicle vehicle, ActionType actionType) {
        MIBLog.logEnter(logTag);

        processed = false;
        notified = false;

        MIBManager manager = MIBManager.getInstance();
        MIBCommand command = MIBCommand.getInstance();
        MIBListener listener = manager.getListener();
        if (listener != null && tryCount == 0) {
            // The synchro flag is read from the shared instance, so a pending synchronization is
            // announced as DATA_REQUEST.
            if (command.isSynchroRequested()) {
                MIBListener.logOnCommandSent(vehicle, ActionType.DATA_REQUEST);
                try {
                    listener.onCommandSent(vehicle, ActionType.DATA_REQUEST);
                } catch(Exception e) {
                    MIBLog.logErrorThrowable(logTag, "Client code exception", e);
                }
            } else {
                MIBListener.logOnCommandSent(vehicle, actionType);
                try {
                    listener.onCommandSent(vehicle, actionType);
                } catch(Exception e) {
                    MIBLog.logErrorThrowable(logTag, "Client code exception", e);
                }
            }
        }
    }

    /**
     * Errors arriving with no vehicle set are ignored, since no command is active.
     */
    void handleError(final MIBError error) {
        MIBLog.logEnter(logTag);

        if (vehicle == null) {
            MIBLog.logVerbose(logTag, "no command currently processed");
            return;
        }

        MIBError.Name errorName = error.getName();
        // A BLE connection error only restarts the elapsed-time clock and leaves the command in
        // progress; every other error fails the command as ERROR.
        if (errorName == MIBError.Name.BLE_CNX_ERROR) {
            markStartTime();
        } else {
            handleCommandFailed(vehicle, CommandStatus.ERROR, new MIBException(errorName));
        }
    }

    void handleCommandFailed(final MIBVehicle vehicle,
                             final CommandStatus status,
                             final MIBException error) {
        MIBLog.logEnter(logTag);

        MIBLog.logError(logTag, "onCommandFailed: " + status.name());

        switch (error.getName()) {
            // These errors are reported with their own status and never retried, and the next
            // command is allowed at once.
            case CMD_ALREADY_PROCESSING:
            case MUST_WAIT_VEHICLE_READY:
            case BLE_SCAN_HAS_BEEN_STOPPED_BY_APP:
            case BLE_NOT_ENABLED_ON_DEVICE:
                notifyCommandResult(vehicle, status, error);
                runWhenReady(vehicle, true);
                break;
            default:
                // Try to retry the command.
                if (shouldRetry(error)) {
                    notifyCommandResult(vehicle, CommandStatus.RETRY, error);
                    return;
                }

                final MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.forVehicle(vehicle.getTransceiverID());
                if (!synchroManager.isSynchroMandatory()) { // Command failed and no retry nor synchronization is performed.
                    notifyCommandResult(vehicle, status, error);
                    runWhenReady(vehicle, true);
                    return;
                }

                // Leave time for the synchronization request to show up in the advertising.
                int delayMs = 0;
                // When synchronization is mandatory but not yet awaited, the check below runs
                // after 1000 ms instead of immediately. If it is already awaited, the delay stays
                // 0.
                if (!synchroManager.isAwaitingSynchro()) {
                    delayMs = 1000;
                    MIBLog.logDebug(logTag, "Time synchronization is mandatory but isWaiting() returns false.  Wait "
                            + delayMs + " ms in case the .trxAsForSynchronization appears in the advertising.");
                }
                new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        // If synchronization is awaited by now, the command is queued to rerun
                        // after it; otherwise the original failure is reported. In both cases
                        // runWhenReady then moves on.
                        if (synchroManager.isAwaitingSynchro()) {
                            scheduleAfterSynchro(vehicle, synchroManager, actionType);
                        } else {
                            notifyCommandResult(vehicle, status, error);
                        }
                        runWhenReady(vehicle, true);
                    }
                }, delayMs);
                break;
        }
    }

    /**
     * The runnable is held in the static delayedStartAction with a 5000 ms delay.
     * notifyCommandProcessed cancels it, while clearDelayedAction only drops the reference.
     */
    void waitForBleScan(Runnable runnable) {
        MIBLog.logEnter(logTag);

        MIBLog.logInfo(logTag, "Wait for ble scan ready...");
        MIBLog.logInfo(logTag, "Let 5000ms and relaunch lock or unlock command.");

        delayedStartAction = new DelayedAction(runnable, 5 * 1000);
    }

    void clearDelayedAction() {
        MIBLog.logEnter(logTag);

        delayedStartAction = null;
    }

    /**
     * Resets commandRerunAfterSynchro so a later desynchronization may again trigger one rerun.
     * The OK result and the next-command step happen only on the first ready event per send. When
     * synchronizing is true, the ready notice waits readyWaitTimeoutMs; otherwise it runs at once.
     */
    void handleVehicleReady(MIBVehicle vehicle, boolean synchronizing) {
        MIBLog.logEnter(logTag);

        MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.forVehicle(vehicle.getTransceiverID());
        synchroManager.commandRerunAfterSynchro = false;

        boolean shouldRunNextCommand = false;
        if (!notified) {
            if (synchroRequested) {
                notifyCommandProcessed(vehicle, ActionType.DATA_REQUEST, CommandStatus.OK, null);
            } else {
                notifyCommandProcessed(vehicle, actionType, CommandStatus.OK, null);
            }
            notified = true;
            shouldRunNextCommand = true;
        }

        if (synchroRequested) {
            clearSynchroRequested();
        }

        if (shouldRunNextCommand) {
            runWhenReady(vehicle, !synchronizing);
        }
    }

    /**
     * tryCount is incremented even when no retry follows. Returning true means a retry is already
     * scheduled, and the caller reports RETRY instead of a final status.
     */
    private boolean shouldRetry(MIBException error) {
        MIBLog.logEnter(logTag);

        tryCount++;

        int maxTries = getMaxTries();
        if (synchroRequested) {
            maxTries = getMaxTriesSynchronized();
        }
        if (tryCount >= maxTries) {
            MIBLog.logInfo(logTag, "Max tries (" + maxTries +
                    " reached)");
            return false;
        }

        // With a null error the attempt is still counted, but there is no error name to decide on,
        // so no retry.
        if (error == null) {
            return false;
        }

        switch (error.getName()) {
            case KEY_NOT_YET_AVAILABLE:
            case KEY_IS_EXPIRED:
            case CMD_ALREADY_PROCESSING:
            case MUST_WAIT_VEHICLE_READY:
            case IGNITION_ON:
                return false;
            case TRX_DESYNCHRONIZED:
            // These errors mark synchronization mandatory and refresh its progress, so
            // handleCommandFailed takes the synchronization path instead of retrying.
            case NB_COMMAND_MAX_REACHED:
                MIBVehicle vehicle = getVehicle();
                if (vehicle != null) {
                    MIBVehicleTimeSynchroManager synchroManager =
                            MIBVehicleTimeSynchroManager.forVehicle(vehicle.getTransceiverID());
                    if (synchroManager != null) {
                        synchroManager.setSynchroMandatory(true);
                        synchroManager.notifyProgress(vehicle);
                    }
                }
                return false;
            default: {
                // Logs the upcoming attempt: after the first failure tryCount is 1, so this prints
                // "2 / 4".
                MIBLog.logInfo(logTag, "Try number: " + (tryCount + 1) + " / " + maxTries);
                switch (actionType) {
                    case LOCK:
                    case UNLOCK:
                        retrying = true;
                        final Runnable f = new Runnable() {
                            @Override
                            public void run() {
                                retryCommand(actionType);
                            }
                        };
                        // The retry waits for the ready-wait delay. If a wait is already pending,
                        // runWhenVehicleReady drops this runnable.
                        runWhenVehicleReady(false, f);
                        return true;
                    default:
                        MIBLog.logError(logTag, "unknown action: " + actionType.name());
                        return false;
                }
            }
        }
    }

    void clearSynchroRequested() {
        MIBLog.logEnter(logTag);

        synchroRequested = false;
    }

    /**
     * Keeps the synchronization check, so the listener is not notified while synchronization is
     * awaited.
     */
    void runReadyToSend() {
        notifyReadyToSendCommand(false);
    }

    /**
     * Clears vehicle, tryCount, start time and inProgress but leaves actionType, synchroRequested
     * and processed. Passing true also cancels a pending ready-wait.
     */
    void resetCommand(boolean stopTimeoutWait) {
        MIBLog.logEnter(logTag);

        commandStartTime = null;
        vehicle = null;
        tryCount = 0;
        inProgress = false;

        if (stopTimeoutWait) {
            cancelWaitForVehicleReady();
        }
    }

    /**
     * ignoreSynchro true lets the synchronization failure path notify the listener even while
     * synchronization is still marked as awaited.
     */
    void notifyReadyToSendCommand(boolean ignoreSynchro) {
        MIBLog.logEnter(logTag);

        MIBLog.logDebug(logTag, "onReadyToSendCommand event raised");
        MIBVehicle vehicle = getVehicle();
        resetCommand(true);
        if (vehicle != null) {
            MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.forVehicle(vehicle.getTransceiverID());
            // The vehicle is read before resetCommand(true) clears it, so while synchronization
            // is awaited the listener is not yet told it may send the next command.
            if (synchroManager.isAwaitingSynchro() && !ignoreSynchro) {
                MIBLog.logDebug(logTag, "Not ready for next command, must wait time synchro finish to process");
                return;
            }
        }

        MIBManager manager = MIBManager.getInstance();
        MIBListener listener = manager.getListener();
        if (listener != null) {
            listener.onReadyToSendCommand();
            MIBListener.logOnReadyToSendCommand();
        }
    }

    void notifyCommandProcessed(MIBVehicle vehicle,
                                final ActionType actionType,
                                final CommandStatus status,
                                final MIBException error) {
        MIBLog.logEnter(logTag);

        // Any result cancels a pending BLE-scan restart, so a settled command is not relaunched.
        if (delayedStartAction != null) {
            MIBLog.logDebug(logTag, "Cancel delayed action start ble");
            MIBCommand.delayedStartAction.cancel();
            delayedStartAction = null;
        }

        // The flag is kept on RETRY so the retry still counts against maxTriesSynchronized and
        // reports DATA_REQUEST.
        if (synchroRequested && status != MIBCommand.CommandStatus.RETRY) {
            clearSynchroRequested();
        }

        if (processed) {
            return;
        }
        processed = true;

        MIBManager manager = MIBManager.getInstance();
        MIBListener listener = manager.getListener();

        // The result is logged even when it is not delivered because no listener is set.
        MIBListener.logOnCommandProcessed(vehicle, actionType, status, error);

        if (listener == null) {
            return;
        }

        try {
            listener.onCommandProcessed(vehicle, actionType, status, error);
        } catch (Exception e) {
            MIBLog.logErrorThrowable(logTag, "Client code exception", e);
        }
    }

    private void cancelWaitForVehicleReady() {
        MIBLog.logEnter(logTag);

        // Called from resetCommand on every ready notice, so it must tolerate having no wait
        // pending.
        if (readyWaitAction == null) {
            MIBLog.logVerbose(logTag, "_waitForVehicleReadyDelayedAction null");
            return;
        }

        MIBLog.logDebug(logTag, "CancelWaitForVehicleReadyDelayedAction");

        readyWaitAction.cancel();
        readyWaitAction = null;
    }

    /**
     * With timeout true the runnable runs at once on the calling thread. With false it runs after
     * readyWaitTimeoutMs, once the wait has been cleared so the runnable may start a new one.
     */
    void runWhenVehicleReady(boolean timeout, Runnable runnable) {
        MIBLog.logEnter(logTag);

        final Runnable action = runnable;
        // While a wait is pending, a new request is dropped rather than queued.
        if (MIBCommand.this.readyWaitAction != null) {
            MIBLog.logVerbose(logTag, "_waitForVehicleReadyDelayedAction null");
            return;
        }

        if (!timeout) {
            MIBLog.logInfo(logTag, "Wait for vehicle ready before allowing to process another action...");

            if (readyWaitAction != null) {
                readyWaitAction.cancel();
            }

            readyWaitAction = new DelayedAction(new Runnable() {
                @Override
                public void run() {
                    cancelWaitForVehicleReady();

                    if (action != null) {
                        action.run();
                    }
                }
            }, MIBCommand.readyWaitTimeoutMs);
        } else if (action != null) {
            action.run();
        }
    }

    /**
     * True only between commands while a ready-wait delay is still pending.
     */
    boolean isWaitingForVehicleReady() {
        return !isInProgress() && readyWaitAction != null;
    }

    /**
     * Routes a result to notifyCommandProcessed, labelled DATA_REQUEST when synchronization was
     * requested and with the command's own actionType otherwise.
     */
    private void notifyCommandResult(MIBVehicle vehicle,
                             CommandStatus status,
                             MIBException error) {
        MIBLog.logEnter(logTag);

        if (synchroRequested) {
            MIBCommand.this.notifyCommandProcessed(vehicle, ActionType.DATA_REQUEST, status, error);
        } else {
            MIBCommand.this.notifyCommandProcessed(vehicle, actionType, status, error);
        }
    }

    /**
     * When synchronization is awaited, the command state is reset without cancelling any
     * ready-wait, and after 1000 ms the synchronization manager runs its next action for the
     * vehicle. Otherwise the listener's ready notice goes through runWhenVehicleReady, and
     * enableDelay true means no wait.
     */
    void runWhenReady(final MIBVehicle vehicle, boolean enableDelay) {
        final MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.forVehicle(vehicle.getTransceiverID());
        if (synchroManager.isAwaitingSynchro()) {
            final Runnable synchroRunnable = new Runnable() {
                @Override
                public void run() {
                    synchroManager.runNextAction(vehicle);
                }
            };

            resetCommand(false);
            new DelayedAction(synchroRunnable, 1000);
        } else {
            runWhenVehicleReady(enableDelay, new Runnable() {
                @Override
                public void run() {
                    MIBLog.logDebug(logTag, "runOnReadyToSendCommandOrSynchronization: run onReadyToSendCommand");
                    MIBCommand.this.runReadyToSend();
                }
            });
        }
    }

    /**
     * Maps the current action to the state it aims for: LOCK gives LOCKED, UNLOCK gives UNLOCKED,
     * and any other action gives UNKNOWN.
     */
    MIBVehicle.LockState getLockState() {
        MIBLog.logEnter(logTag);

        MIBVehicle.LockState state = MIBVehicle.LockState.UNKNOWN;
        switch (actionType) {
            case LOCK:
                state = MIBVehicle.LockState.LOCKED;
                break;
            case UNLOCK:
                state = MIBVehicle.LockState.UNLOCKED;
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * Reports COMMAND_CANCELED_BY_SDK, which is dropped if this send already has a result. The
     * ready notice is skipped while synchronization is awaited.
     */
    void cancelCurrentCommand() {
        MIBLog.logEnter(logTag);

        if (!isInProgress()) {
            return;
        }

        MIBLog.logInfo(logTag, "Cancel the current command");
        notifyCommandResult(vehicle, CommandStatus.ERROR, new MIBException(MIBError.Name.COMMAND_CANCELED_BY_SDK));

        MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.forVehicle(vehicle.getTransceiverID());
        if (!synchroManager.isAwaitingSynchro()) {
            MIBLog.logDebug(logTag, "cancel: run onReadyToSendCommand");
            runReadyToSend();
        }
    }

    /**
     * Static: drops the instance, vehicle and delayed BLE start without cancelling it, while the
     * timeout and try limits keep their values.
     */
    static void reset() {
        instance = null;
        vehicle = null;
        delayedStartAction = null;
    }

    /**
     * Clears inProgress and restarts the clock before calling retryLock or retryUnlock. Those
     * branches return without a ready notice, since the retried command reports its own result.
     */
    private void retryCommand(final ActionType actionType) {
        MIBLog.logEnter(logTag);

        boolean shouldRunNext = false;

        inProgress = false;
        markStartTime();
        retrying = false;
        String actionName = actionType.name();

        MIBLog.logInfo(logTag, "Retry command: " + actionName);
        try {
            if (vehicle != null) {
                switch (actionType) {
                    case LOCK:
                        vehicle.retryLock();
                        return;
                    case UNLOCK:
                        vehicle.retryUnlock();
                        return;
                    default:
                        shouldRunNext = true;
                        MIBLog.logInfo(logTag, "Retry / " +
                                " unknown action: " + actionName + "=> ignore");
                        MIBCommand.this.notifyCommandResult(vehicle, CommandStatus.ERROR, new MIBException(MIBError.Name.UNKNOWN_COMMAND));
                        return;
                }
            }

            shouldRunNext = true;
            MIBLog.logInfo(logTag, "Cannot retry command " + actionName +
                    " vehicle instance is null");
            MIBCommand.this.notifyCommandResult(vehicle, CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_IS_NULL));
        } finally {
            // Run next action only if we are absolutely sure we do not retry
            if (shouldRunNext) {
                MIBLog.logDebug(logTag, "retry: run onReadyToSendCommand");
                runReadyToSend();
            }
        }
    }

    /**
     * The rerun runnable sets commandRerunAfterSynchro before relaunching the command. If that
     * rerun hits desynchronization again, this method reports TRX_DESYNCHRONIZED instead of
     * looping.
     */
    private void scheduleAfterSynchro(final MIBVehicle vehicle,
                                      final MIBVehicleTimeSynchroManager synchroManager,
                                      final ActionType actionType) {
        // Do not try to relaunch the command if the retry fails again.
        if (synchroManager.commandRerunAfterSynchro) {
            MIBLog.logInfo(logTag, "Has already tried to run a command after a mandatory " +
                    "synchronization.  TRX_DESYNCHRONIZED is raised again => " +
                    "Do not try to relaunch a command.");
            notifyCommandProcessed(vehicle, actionType, CommandStatus.ERROR, new MIBException(MIBError.Name.TRX_DESYNCHRONIZED));
            synchroManager.commandRerunAfterSynchro = false;
        } else {
            MIBLog.logDebug(logTag, "Synchronization is mandatory and the " +
                    "runCommandAfterMandatorySynchronization option is enabled. Schedule the "
                    + "command for the end of the synchronization process.");
            synchroManager.setRetryCommand(new Runnable() {
                @Override
                public void run() {
                    synchroManager.commandRerunAfterSynchro = true;
                    // The false argument is passed through to runCommand unchanged.
                    vehicle.runCommand(actionType, false);
                }
            });
            synchroManager.setFailureCommand(new Runnable() {
                @Override
                public void run() {
                    // On synchronization failure the error is reported and the listener is told to
                    // proceed, with the synchronization check bypassed.
                    notifyCommandProcessed(vehicle, actionType, CommandStatus.ERROR, new MIBException(MIBError.Name.TRX_DESYNCHRONIZED));
                    MIBCommand.getInstance().notifyReadyToSendCommand(true);
                    synchroManager.commandRerunAfterSynchro = false;
                }
            });
        }
    }
}
