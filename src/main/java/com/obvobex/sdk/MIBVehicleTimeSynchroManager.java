/*
 * Tracks, for each vehicle, a transceiver time synchronization run by the InBlue library or by a
 * simulation mock, and turns its state changes into progress percentages, listener callbacks and a
 * stored last status. forVehicle keeps one instance per vehicle id in a shared static table.
 * onTrxSynchronizationProgress receives each new library state, and when the state returns to
 * NOT_SYNCHRONIZING, handleTrxState uses the state before it to decide whether the run finished,
 * failed or only reset. endSynchro notifies the listener, picks the next command and schedules it
 * through a DelayedAction. runNextAction starts a run when the transceiver asks for one or when it
 * is mandatory, and checkTimeout fails a run that stays too long in one state.
 */
package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.Vehicle.TrxSynchronizationState;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.serverManager.platform.IBApiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class MIBVehicleTimeSynchroManager {

    private static final String TAG = "MIBVehicleSynchroManager";
    /**
     * Preferences key holding the name of a State; persistStatus writes it and readLastStatus
     * parses it back.
     */
    private static final String LAST_SYNCHRONIZATION_STATUS_KEY = "LAST_SYNCHRONIZATION_STATUS_KEY";

    /**
     * Private, so instances come only from forVehicle, which also fills vehicleId and registers
     * the instance.
     */
    private MIBVehicleTimeSynchroManager() {

    }

    /**
     * Maps the stored text back to a State by its enum name. A missing key, an unknown text or a
     * storage failure each yield NOT_RUNNING, so only a stored "FAILED" makes isAwaitingSynchro
     * report a pending synchronization.
     */
    private State readLastStatus() {
        try {
            String value = SecurePrefs.getString(LAST_SYNCHRONIZATION_STATUS_KEY);
            if (value == null) {
                return State.NOT_RUNNING;
            }
            switch (value) {
                case "DONE":
                    return State.DONE;
                case "FAILED":
                    return State.FAILED;
                case "IN_PROGRESS":
                    return State.IN_PROGRESS;
                case "NOT_RUNNING":
                    return State.NOT_RUNNING;
                default:
                    MIBLog.logError(TAG, "Unknown value '" + value + "' for " + LAST_SYNCHRONIZATION_STATUS_KEY);
                    return State.NOT_RUNNING;
            }
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot get " + LAST_SYNCHRONIZATION_STATUS_KEY);
        }
        return State.NOT_RUNNING;
    }

    /**
     * Key of this manager in managers; also used to fetch the simulation mock and the vehicle from
     * MIBManager.
     */
    private String vehicleId;

    private TrxSynchronizationState trxSynchronizationState;
    /**
     * The chained assignment starts both fields at NOT_SYNCHRONIZING. On each change,
     * onTrxSynchronizationProgress shifts current into previous, so handleTrxState can see which
     * state came before NOT_SYNCHRONIZING.
     */
    private TrxSynchronizationState previousTrxSynchronizationState = trxSynchronizationState = TrxSynchronizationState.NOT_SYNCHRONIZING;

    /**
     * Coarse status of this manager. DONE and FAILED are passed to endSynchro and persisted, and
     * IN_PROGRESS drives isInProgress and checkTimeout.
     */
    public enum State {
        NOT_RUNNING,
        IN_PROGRESS,
        DONE,
        FAILED
    }

    /**
     * Public mirror of the library transceiver states, one value per library state plus UNKNOWN,
     * built by toTimeSynchronizationState for listener callbacks.
     */
    public enum MIBTimeSynchronizationState {
        UNKNOWN,
        NOT_SYNCHRONIZING,
        TRX_ASK_FOR_SYNCHRONIZATION,
        REQUESTING_TA_FIFO_FOR_UPDATE,
        WAIT_FOR_TA_FIFO_ANSWER,
        TA_FIFO_UPDATE_DONE,
        TA_FIFO_UPDATE_FAILED,
        REQUESTING_TRX_FOR_SYNC_DATA,
        WAIT_FOR_SYNC_DATA_FROM_TRX,
        SENDING_TRX_SYNC_DATA_TO_SERVER,
        WAIT_FOR_SERVER_ANSWER,
        TIME_INFO_RECEIVED,
        READY_TO_SEND_TIME_INFO_TO_TRX,
        SENDING_TIME_INFO_TO_TRX,
        WAIT_FOR_ACK_FROM_TRX,
        SYNCHRONIZATION_DONE,
        SYNCHRONIZATION_ERROR,
        SYNCHRONIZATION_INFO
    }

    /**
     * Time of the last end that endSynchro accepted; while null, isInSecurityDelay always returns
     * false.
     */
    private Date lastEndDate = null;

    /**
     * Percentage passed to the listener: set by beginProgress, reset to 0 when a run starts or
     * resets, set to 100 on a DONE end.
     */
    private int progressPercent = 0;

    // time when last change of inblue synchronization state has occurred
    private long stateChangeTime = -1;
    /**
     * Error of the current run, set by updateSynchroException, checkTimeout and failWith. It is
     * cleared by onSynchroRequested and at the end of endSynchro, after notifyReady has been
     * derived from it.
     */
    private MIBException lastException = null;

    // time out for the current state of sync finite automaton (unit = milliseconds)
    private int stateTimeoutMillis = 30 * 1000;

    // time out of the current state has occurred
    private boolean timedOut = false;

    // the time out has already been notified
    private boolean timeoutNotified = false;

    /**
     * Shared by every manager; setRequestTimeout logs it as seconds.
     */
    private static int requestTimeout = 10;

    /**
     * Set by beginProgress, handleTrxState and onTrxSynchronizationProgress; checkTimeout only
     * acts while it is IN_PROGRESS.
     */
    private State state = State.NOT_RUNNING;

    /**
     * When true, runNextAction restarts a synchronization even from NOT_SYNCHRONIZING; endSynchro
     * clears it.
     */
    private boolean synchroMandatory = false;
    /**
     * Run once by the delayed action in endSynchro and then cleared; when null, that action
     * instead tells MIBCommand it may send.
     */
    private Runnable pendingAction = null;

    /**
     * endSynchro consumes these only for a mandatory run with
     * runCommandAfterMandatorySynchronization configured: DONE moves retryCommand into
     * pendingAction, FAILED moves failureCommand, and the moved field is set to null.
     */
    private Runnable retryCommand = null;
    private Runnable failureCommand = null;

    boolean commandRerunAfterSynchro = false;

    /**
     * One manager per vehicle id, created lazily by forVehicle and dropped by reset; loops copy
     * the values first so the table may change while they iterate.
     */
    private static Hashtable<String, MIBVehicleTimeSynchroManager> managers;

    static int getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Returns true if any registered manager is IN_PROGRESS, and false when the table has not been
     * created.
     */
    static synchronized boolean isAnySynchroInProgress() {

        if (managers == null) return false;
        for (MIBVehicleTimeSynchroManager mgr : new ArrayList<>(managers.values())) {//copy to avoid concurrent modification
            if (mgr.isInProgress())
                return true;
        }
        return false;
    }

    /**
     * Unlike isAnySynchroInProgress, this also counts managers still inside the 5000 ms delay
     * after an end, so runNextAction does not start a new run on any vehicle right after one
     * ended.
     */
    static synchronized boolean isAnySynchroBusy() {

        if (managers == null) return false;
        for (MIBVehicleTimeSynchroManager mgr : new ArrayList<>(managers.values())) {//copy to avoid concurrent modification
            if (mgr.isInProgress()) return true;
            if (mgr.isInSecurityDelay()) return true;
        }
        return false;
    }

    /**
     * Restarts the clock that checkTimeout measures and clears both timeout flags; runNextAction
     * calls it when it has nothing to start.
     */
    private void resetTimeout() {
        MIBLog.logDebug(TAG, "Reset time out parameters for VEHICLE_TIME_SYNCHRO_TIMEOUT");
        stateChangeTime = new Date().getTime();
        timeoutNotified = timedOut = false;
    }

    void setFailureCommand(Runnable runnable) {
        failureCommand = runnable;
    }

    void setRetryCommand(Runnable runnable) {
        retryCommand = runnable;
    }

    /**
     * Returns true for 5000 ms after lastEndDate unless the current error is a timeout. Example:
     * with an end at t=10,000 and no timeout, a call at t=13,000 gives elapsed 3,000 < 5,000 and
     * returns true; a call at t=15,001 returns false.
     */
    boolean isInSecurityDelay() {
        if (lastEndDate == null) return false; // never ended
        long lastEndTime = lastEndDate.getTime();
        long currentTime = new Date().getTime();
        long elapsedTime = currentTime - lastEndTime;
        // The exemption reads the current lastException. endSynchro checks this before clearing
        // the field, so a timeout set by checkTimeout or failWith still ends a run within 5000 ms
        // of a previous end.
        boolean bIsTimedOut = lastException != null && lastException.getName() == MIBError.Name.VEHICLE_TIME_SYNCHRO_TIMEOUT;

        if (elapsedTime < 5000 && !bIsTimedOut) { //security delay
            MIBLog.logDebug(TAG,"Apply security delay before considering the time synchronization is ended.");
            return true;
        }
        return false;
    }


    boolean getTimedOut() {
        return timedOut;
    }

    /**
     * In simulation, returns true for any mock state other than NOT_SYNCHRONIZING, and false if
     * the mock or the vehicle is missing. Otherwise it returns true when the transceiver has asked
     * for a run, or when the last stored status is FAILED, so a recorded failure keeps the
     * synchronization pending until a later end stores another status.
     */
    boolean isAwaitingSynchro() {
        if (MIBVehicleTimeSynchroInblueMock.isSimulationActive()) {
            MIBVehicleTimeSynchroInblueMock mock = MIBVehicleTimeSynchroInblueMock.getInstance(vehicleId);
            if (mock == null) return false;
            MIBVehicle vehicle = MIBManager.getInstance().getAllVehicles().get(vehicleId);
            if (vehicle == null) return false;
            Vehicle.TrxSynchronizationState inblueState = mock.getTrxStateFor(vehicle);
            if (inblueState == TrxSynchronizationState.NOT_SYNCHRONIZING) return false;
            return true;
        } else {
            if (trxSynchronizationState == TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION) {
                MIBLog.logDebug(TAG, " Time synchro isAwaiting = true because inblue state is " + trxSynchronizationState
                        .name());
                return true;
            }

            State lastStatus = readLastStatus();
            if (lastStatus == State.FAILED) {
                MIBLog.logDebug(TAG, "Time synchro isAwaiting = true because mib state is " + lastStatus.name());
                return true;
            }
            return false;
        }
    }


    boolean isInProgress() {
        return state == State.IN_PROGRESS;
    }

    /**
     * In simulation, the mock's requestTaFifoUpdate replaces the library call, and a missing mock
     * only logs an error. Otherwise startVehicleSynchro runs the real synchronization.
     */
    private void startSynchro(MIBVehicle v, boolean isMandatory) {
        MIBLog.logEnter(TAG);
        MIBVehicleTimeSynchroInblueMock mock = MIBVehicleTimeSynchroInblueMock.getInstance(vehicleId);
        if (MIBVehicleTimeSynchroInblueMock.isSimulationActive()) {
            if (mock != null) {
                mock.requestTaFifoUpdate(v);
            } else {
                MIBLog.logError(TAG, "start: mock is null, it shouldn't ");
            }
        } else {
            startVehicleSynchro(v, isMandatory);
        }
    }

    /**
     * Fills lastException in priority order: the library's last error converted by toMibException,
     * then in simulation the mock's error (which may be null), otherwise a generic
     * VEHICLE_TIME_SYNCHRO_ERROR. In simulation with no mock, lastException is left unchanged.
     */
    private void updateSynchroException(MIBVehicle v) {
        MIBVehicleTimeSynchroInblueMock mock = MIBVehicleTimeSynchroInblueMock.getInstance(vehicleId);

        InBlueLib.IBException ibException = v.getInblueVehicle().getTrxLastSynchronizationError();

        if (ibException != null) {
            lastException = toMibException(ibException);
            MIBLog.logErrorThrowable(TAG, "Inblue synchronization error: " + lastException.getDetail(), ibException);
        } else {
            if (MIBVehicleTimeSynchroInblueMock.isSimulationActive()) {
                if (mock != null) {
                    lastException = mock.toMibException();
                    if (lastException != null) {
                        MIBLog.logErrorThrowable(TAG, "Simulated synchronization error: " + lastException
                                .getDetail(), lastException);
                    }
                } else {
                    MIBLog.logError(TAG, "updateSynchroException: mock is null, it shouldn't ");
                }

            } else {
                lastException = new MIBException(MIBError.Name.VEHICLE_TIME_SYNCHRO_ERROR);
                MIBLog.logError(TAG, "Synchronization error, no detail available.");
            }
        }
    }

    boolean isSynchroMandatory() {
        return synchroMandatory;
    }

    /**
     * Chooses from the last library state seen. From NOT_SYNCHRONIZING it restarts a mandatory
     * run, or else rearms the clock and lets MIBCommand run ready-to-send once the vehicle is
     * ready. From TRX_ASK_FOR_SYNCHRONIZATION it starts a run if nothing is busy. Any other state
     * means a run is under way, so it only rearms the clock.
     */
    void runNextAction(final MIBVehicle vehicle) {
        MIBLog.logEnter(TAG);

        switch (trxSynchronizationState) {
            case NOT_SYNCHRONIZING: {
                if (isSynchroMandatory()) {
                    MIBLog.logDebug(TAG, "Synchronization is mandatory => restart it");
                    startSynchro(vehicle, true);
                } else {
                    MIBLog.logDebug(TAG, "Synchronization is not mandatory => do nothing");
                    resetTimeout();
                    final MIBCommand command = MIBCommand.getInstance();
                    // The Runnable calls runReadyToSend once MIBCommand decides the vehicle is
                    // ready.
                    command.runWhenVehicleReady(false, new Runnable() {
                        @Override
                        public void run() {
                            MIBLog.logDebug(TAG, "runNextAction: run onReadyToSendCommand");
                            command.runReadyToSend();
                        }
                    });
                }
                break;
            }
            case TRX_ASK_FOR_SYNCHRONIZATION: {
                // Busy covers every registered vehicle: a run in progress, or one ended less than
                // 5000 ms ago, blocks this start. Nothing here retries it, so a later
                // runNextAction call has to try again.
                if (!isAnySynchroBusy())
                    startSynchro(vehicle, isSynchroMandatory());
                else {
                    MIBLog.logDebug(TAG, "Do not launch the time synchronization because a previous one has just " + "finished in the last 5000 ms");
                }
                break;
            }
            default:
                MIBLog.logDebug(TAG, "runNextAction: no action to process for state " + trxSynchronizationState.name());
                resetTimeout();
                break;
        }
    }

    /**
     * Storage failures are only logged, and readLastStatus then still sees the previous value.
     */
    private void persistStatus(State status) {
        try {
            SecurePrefs.putString(LAST_SYNCHRONIZATION_STATUS_KEY, status.name());
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Failed to persist " + LAST_SYNCHRONIZATION_STATUS_KEY);
        }
    }

    /**
     * Clears the previous error and rearms timeout notification so the coming run starts clean.
     * The run itself is started later by runNextAction, not here.
     */
    void onSynchroRequested(MIBVehicle vehicle) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, String.format("TRX time synchronization request received from TRX %s / " + "It will be processed after the next command.", vehicle.getShortTransceiverID()));
        lastException = null;
        timeoutNotified = false;
    }

    /**
     * Maps each library state to the public value with the same name; the default branch logs any
     * other value and returns UNKNOWN.
     */
    private MIBTimeSynchronizationState toTimeSynchronizationState(TrxSynchronizationState state) {
        switch (state) {
            case NOT_SYNCHRONIZING:
                return MIBTimeSynchronizationState.NOT_SYNCHRONIZING;
            case TRX_ASK_FOR_SYNCHRONIZATION:
                return MIBTimeSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION;
            case REQUESTING_TA_FIFO_FOR_UPDATE:
                return MIBTimeSynchronizationState.REQUESTING_TA_FIFO_FOR_UPDATE;
            case WAIT_FOR_TA_FIFO_ANSWER:
                return MIBTimeSynchronizationState.WAIT_FOR_TA_FIFO_ANSWER;
            case TA_FIFO_UPDATE_DONE:
                return MIBTimeSynchronizationState.TA_FIFO_UPDATE_DONE;
            case TA_FIFO_UPDATE_FAILED:
                return MIBTimeSynchronizationState.TA_FIFO_UPDATE_FAILED;
            case REQUESTING_TRX_FOR_SYNC_DATA:
                return MIBTimeSynchronizationState.REQUESTING_TRX_FOR_SYNC_DATA;
            case WAIT_FOR_SYNC_DATA_FROM_TRX:
                return MIBTimeSynchronizationState.WAIT_FOR_SYNC_DATA_FROM_TRX;
            case SENDING_TRX_SYNC_DATA_TO_SERVER:
                return MIBTimeSynchronizationState.SENDING_TRX_SYNC_DATA_TO_SERVER;
            case WAIT_FOR_SERVER_ANSWER:
                return MIBTimeSynchronizationState.WAIT_FOR_SERVER_ANSWER;
            case TIME_INFO_RECEIVED:
                return MIBTimeSynchronizationState.TIME_INFO_RECEIVED;
            case READY_TO_SEND_TIME_INFO_TO_TRX:
                return MIBTimeSynchronizationState.READY_TO_SEND_TIME_INFO_TO_TRX;
            case SENDING_TIME_INFO_TO_TRX:
                return MIBTimeSynchronizationState.SENDING_TIME_INFO_TO_TRX;
            case WAIT_FOR_ACK_FROM_TRX:
                return MIBTimeSynchronizationState.WAIT_FOR_ACK_FROM_TRX;
            case SYNCHRONIZATION_DONE:
                return MIBTimeSynchronizationState.SYNCHRONIZATION_DONE;
            case SYNCHRONIZATION_ERROR:
                return MIBTimeSynchronizationState.SYNCHRONIZATION_ERROR;
            case SYNCHRONIZATION_INFO:
                return MIBTimeSynchronizationState.SYNCHRONIZATION_INFO;
            default:
                MIBLog.logError(TAG, "Unknown inblue trx synchronization state: " + state.name());
                return MIBTimeSynchronizationState.UNKNOWN;
        }
    }

    TrxSynchronizationState getTrxSynchronizationState() {
        return trxSynchronizationState;
    }

    /**
     * Called when the state returns to NOT_SYNCHRONIZING and acts on the state before it. From
     * NOT_SYNCHRONIZING or an ask, nothing ran, so it resets. From SYNCHRONIZATION_DONE it ends
     * the run as DONE. From REQUESTING_TRX_FOR_SYNC_DATA or SYNCHRONIZATION_ERROR the run broke
     * off. Any other previous state marks the run IN_PROGRESS, so checkTimeout can still fail it.
     */
    private void handleTrxState(MIBVehicle vehicle) {
        MIBLog.logEnter(TAG);

        switch (previousTrxSynchronizationState) {
            case NOT_SYNCHRONIZING:
            case TRX_ASK_FOR_SYNCHRONIZATION: {
                progressPercent = 0;
                state = State.NOT_RUNNING;
                break;
            }

            case SYNCHRONIZATION_DONE:
                // endSynchro may return early inside the security delay; state is reset either
                // way.
                endSynchro(vehicle, State.DONE);
                state = State.NOT_RUNNING;
                break;

            case REQUESTING_TRX_FOR_SYNC_DATA:
            case SYNCHRONIZATION_ERROR: {
                updateSynchroException(vehicle);
                // The end is raised only if a run was under way, so a second NOT_SYNCHRONIZING
                // after the reset below does nothing.
                if (state == State.IN_PROGRESS) {
                    // A WARNING, which toMibException produces for RKE_SYNC_FLAG_UNSET, counts as
                    // success.
                    if (lastException != null && lastException.getName() == MIBError.Name.WARNING) {
                        endSynchro(vehicle, State.DONE);
                    } else if ((MIBVehicleTimeSynchroInblueMock.isSimulationActive()) && MIBVehicleTimeSynchroInblueMock.getSimulatedError() == MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_TIMEOUT) {
                        // do nothing, the simulation will update the inblue trx state
                    } else {
                        endSynchro(vehicle, State.FAILED);
                    }
                    state = State.NOT_RUNNING;
                }
                break;
            }
            default:
                state = State.IN_PROGRESS;
                break;
        }
    }

    /**
     * Entry point for library state changes. Repeated states are ignored, so percentages and the
     * previous/current pair change only on real transitions, and each change restarts the 30,000
     * ms state clock. The percentage rises from 10 at REQUESTING_TA_FIFO_FOR_UPDATE to 90 at
     * SENDING_TIME_INFO_TO_TRX.
     */
    void onTrxSynchronizationProgress(MIBVehicle vehicle) {
        MIBLog.logEnter(TAG);

        TrxSynchronizationState currentState = vehicle.getSynchronizationState();

        if (trxSynchronizationState == currentState) {
            return; // Ignore repeated states.
        }

        previousTrxSynchronizationState = trxSynchronizationState;
        trxSynchronizationState = currentState;

        MIBLog.logInfo(TAG, String.format(Locale.ENGLISH, "TRX %s Inblue time synchro: %s", vehicle.getShortTransceiverID(), trxSynchronizationState == null ? "null" : trxSynchronizationState.name()));

        stateChangeTime = new Date().getTime();
        stateTimeoutMillis = 30 * 1000; // default

        switch (trxSynchronizationState) {
            case NOT_SYNCHRONIZING:
                handleTrxState(vehicle);
                break;

            case TRX_ASK_FOR_SYNCHRONIZATION:
                // Start of synchronization scenario started by TRX
                state = State.NOT_RUNNING;
                progressPercent = 0;
                onSynchroRequested(vehicle);
                break;

            case REQUESTING_TA_FIFO_FOR_UPDATE:
                beginProgress(vehicle, 10);
                break;

            case WAIT_FOR_TA_FIFO_ANSWER:
                beginProgress(vehicle, 20);
                break;

            case TA_FIFO_UPDATE_DONE:
                beginProgress(vehicle, 30);
                break;

            case TA_FIFO_UPDATE_FAILED:
                MIBLog.logWarnThrowable(TAG, "The TA FIFO update has failed. It's not mandatory => continue the process", vehicle.getInblueVehicle().getTrxLastSynchronizationError());
                // A failed TA FIFO update reports the same 30 as a successful one because the run
                // continues.
                beginProgress(vehicle, 30);
                break;

            case REQUESTING_TRX_FOR_SYNC_DATA:
                beginProgress(vehicle, 40);
                break;

            case WAIT_FOR_SYNC_DATA_FROM_TRX:
                beginProgress(vehicle, 50);
                break;

            case SENDING_TRX_SYNC_DATA_TO_SERVER:
                beginProgress(vehicle, 60);
                break;

            case WAIT_FOR_SERVER_ANSWER:
                beginProgress(vehicle, 70);
                break;

            case TIME_INFO_RECEIVED:
                beginProgress(vehicle, 80);
                break;

            case READY_TO_SEND_TIME_INFO_TO_TRX:
                beginProgress(vehicle, 85);
                break;

            case SENDING_TIME_INFO_TO_TRX:
                beginProgress(vehicle, 90);
                break;

            case WAIT_FOR_ACK_FROM_TRX:
            case SYNCHRONIZATION_ERROR:
            case SYNCHRONIZATION_DONE:
            {
                // These states send no new percentage: they only mark the run as in progress and
                // rearm timeout notification. The end itself is handled on the following
                // NOT_SYNCHRONIZING by handleTrxState.
                state = State.IN_PROGRESS; // synchro on-going
                timeoutNotified = false;
                break;
            }


            case SYNCHRONIZATION_INFO: { // state to notify informative errors from SDK and log them
                InBlueLib.IBException ibException = vehicle.getInblueVehicle().getTrxLastSynchronizationError();
                if (ibException != null) {
                    MIBLog.logInfo(TAG, ibException.getMessage());
                }
                break;
            }

            default:
                MIBLog.logError(TAG, "onUpdateTimeSynchronizationProgression: unknown state " + trxSynchronizationState.name());
                break;
        }
    }

    /**
     * Does nothing without a listener and caps the percentage at 100. Exceptions thrown by the
     * listener are caught and logged, so they do not propagate into the library callback or into
     * endSynchro.
     */
    void notifyProgress(MIBVehicle vehicle) {
        MIBLog.logEnter(TAG);
        MIBListener l = MIBManager.getInstance().getListener();
        if (l == null) return;
        int percent = Math.min(progressPercent, 100);
        boolean isMandatory = isSynchroMandatory();
        MIBListener.logOnVehicleTimeSynchronizing(vehicle, percent, toTimeSynchronizationState(trxSynchronizationState), isMandatory);
        try {
            l.onVehicleTimeSynchronizing(vehicle, percent, toTimeSynchronizationState(trxSynchronizationState), isMandatory);
        } catch (Exception e) {
            MIBLog.logErrorThrowable(TAG, "Client code exception", e);
        }
    }

    /**
     * Drops every manager: the isAny checks return false until forVehicle builds a new table with
     * fresh instances.
     */
    static void reset() {
        managers = null;
    }

    /**
     * Repeated calls with the same id return the same instance. Hashtable rejects null keys, so a
     * null vehicleId throws NullPointerException.
     */
    static synchronized MIBVehicleTimeSynchroManager forVehicle(String vehicleId) {
        MIBLog.logEnter(TAG);
        if (managers == null) managers = new Hashtable<>();
        if (managers.containsKey(vehicleId)) {
            return managers.get(vehicleId);
        }

        MIBVehicleTimeSynchroManager mgr = new MIBVehicleTimeSynchroManager();
        mgr.vehicleId = vehicleId;
        managers.put(vehicleId, mgr);
        return mgr;
    }

    /**
     * One value shared by all managers.
     */
    static synchronized void setRequestTimeout(int timeout) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Set time synchronization request time out to " + timeout + "s");
        requestTimeout = timeout;
    }

    /**
     * If the library is not ready, no run is started and the manager state stays as it was.
     */
    private void startVehicleSynchro(MIBVehicle vehicle, boolean isMandatory) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Time synchronization is started for " + vehicle.getShortTransceiverID());
        if (MIBManager.isInBlueLibReady()) {
            MIBManager.getInBlueLib().runVehicleSynchronization(vehicle.getInblueVehicle(), isMandatory);
        }
    }

    void setPendingAction(Runnable action) {
        pendingAction = action;
    }

    /**
     * Returns early only when the flag is already false and false is requested, so setting true
     * again repeats the warning.
     */
    void setSynchroMandatory(boolean mandatory) {
        MIBLog.logEnter(TAG);
        MIBLog.logEnter(TAG);

        if (synchroMandatory == mandatory && !mandatory) {
            return;
        }

        synchroMandatory = mandatory;

        if (mandatory) {
            MIBLog.logWarn(TAG, "Vehicle time synchronization is needed for " + vehicleId);
        } else
            MIBLog.logDebug(TAG, "Vehicle time synchronization not needed for " + vehicleId);
    }

    /**
     * Acts only while IN_PROGRESS and before a timeout has been notified. Example:
     * stateChangeTime=100,000 and now=131,000 give a duration of 31,000 > 30,000, so it sets the
     * timeout error, ends the run as FAILED and returns true. timeoutNotified then keeps later
     * calls returning false until beginProgress or a new request rearms it, and state stays
     * IN_PROGRESS until the next library state.
     */
    boolean checkTimeout(MIBVehicle vehicle) {
        MIBLog.logEnter(TAG);

        if (state == State.IN_PROGRESS && !timeoutNotified) {
            if (!isAnySynchroBusy()) return false;
            long currentTimeMillis = new Date().getTime();
            long durationMillis = (currentTimeMillis - stateChangeTime);
            if (durationMillis > stateTimeoutMillis) {

                lastException = new MIBException(MIBError.Name.VEHICLE_TIME_SYNCHRO_TIMEOUT);
                if (!timeoutNotified) {
                    MIBLog.logError(TAG, "Vehicle time synchronization time out");
                }

                timeoutNotified = true; // Notify only once
                timedOut = true;
                endSynchro(vehicle, State.FAILED);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null input. Detail text is built only when the root cause has a non-empty
     * message. Example: NETWORK_TIME_OUT with an API root cause of HTTP 504 gives "ib:
     * NETWORK_TIME_OUT // http: 504 // api: ..." with name MIB_API_TIMEOUT_ERROR. Errors not
     * listed keep VEHICLE_TIME_SYNCHRO_ERROR.
     */
    MIBException toMibException(InBlueLib.IBException ibException) {
        if (ibException == null) return null;
        InBlueLibError inblueError = ibException.getInblueError();

        String errorDetail = "";
        Throwable rootCause = ibException.getRootCause();
        if (rootCause != null && !MIBHelpers.isEmpty(rootCause.getMessage())) {
            if (rootCause instanceof IBApiException) {
                IBApiException apiException = (IBApiException) rootCause;
                errorDetail = String.format(Locale.ENGLISH,
                        "ib: %s // http: %d // api: %s",
                        inblueError.name(),
                        apiException.getHttpCode(),
                        apiException.getApiCode());
            } else {
                errorDetail = String.format("ib: %s // %s", inblueError.name(), ibException.getMessage());
            }
        }

        MIBError.Name mibErrorName = MIBError.Name.VEHICLE_TIME_SYNCHRO_ERROR;
        switch (inblueError) {
            case BLE_CONNECTION_ERROR:
                mibErrorName = MIBError.Name.BLE_CNX_ERROR;
                break;

            case BLE_OUT_OF_RANGE:
                mibErrorName = MIBError.Name.VEHICLE_NOT_AT_PROXIMITY;
                break;
            case RKE_SYNC_FLAG_UNSET:
                // Not an exception: a warning ends the synchronization as done.
                mibErrorName = MIBError.Name.WARNING;
                break;
            case NETWORK_NOT_ENABLED:
                mibErrorName = MIBError.Name.MIB_API_CONNECTION_ERROR;
                break;
            case NETWORK_TIME_OUT:
                mibErrorName = MIBError.Name.MIB_API_TIMEOUT_ERROR;
                break;
            case NETWORK_ERROR:
                mibErrorName = MIBError.Name.MIB_API_NETWORK_ERROR;
                break;
            case API_ERROR:
                mibErrorName = MIBError.Name.MIB_API_ERROR;
                break;

            default:
                // unknown error
                break;
        }

        return new MIBException(mibErrorName, errorDetail, ibException);
    }

    /**
     * Marks the run as in progress, stores the percentage and rearms timeout notification before
     * the listener hears of it.
     */
    private void beginProgress(MIBVehicle vehicle, int percent) {
        state = State.IN_PROGRESS;
        progressPercent = percent;
        timeoutNotified = false;
        notifyProgress(vehicle);
    }

    /**
     * Lets other code end the run with a chosen error; like any end, it is ignored inside the
     * security delay unless the error is a timeout.
     */
    void failWith(MIBVehicle vehicle, MIBError.Name name) {
        MIBLog.logEnter(TAG);
        lastException = new MIBException(name);
        endSynchro(vehicle, State.FAILED);
    }

    /**
     * Checks the security delay first, then records the end time, persists the status and notifies
     * the listener. After that it picks the next command and computes notifyReady before clearing
     * the error, and finally schedules a DelayedAction that runs pendingAction or signals
     * ready-to-send.
     */
    private void endSynchro(final MIBVehicle vehicle, State status) {
        MIBLog.logEnter(TAG);

        if (isInSecurityDelay()) {
            MIBLog.logDebug(TAG, "A times synchronization end has already been raised in the last" + "5000 sec => ignore it");
            return;
        }

        // Set before the listener calls, so an end raised from a callback within 5000 ms is
        // ignored unless it is a timeout.
        lastEndDate = new Date();

        persistStatus(status);

        MIBLog.logInfo(TAG, "Synchronization ended with status: " + status.name() + " at " + lastEndDate);

        MIBListener l = MIBManager.getInstance().getListener();
        boolean mandatory = isSynchroMandatory();

        // Cleared before the callbacks, so a listener reading isSynchroMandatory sees false; the
        // earlier value is passed to it explicitly and also drives the command choice below.
        setSynchroMandatory(false);
        final boolean notifyReady;
        if (status == State.DONE) {
            progressPercent = 100;
            notifyProgress(vehicle);
            if (l != null) {
                MIBListener.logOnVehicleTimeSynchronizationEnded(vehicle, status, null, mandatory);
                try {
                    l.onVehicleTimeSynchronizationEnded(vehicle, status, null, mandatory);
                } catch (Exception e) {
                    MIBLog.logErrorThrowable(TAG, "Client code exception", e);
                }
            }
        } else if (status == State.FAILED) {

            if (l != null) {
                MIBListener.logOnVehicleTimeSynchronizationEnded(vehicle, status, this.lastException, mandatory);
                try {
                    l.onVehicleTimeSynchronizationEnded(vehicle, status, this.lastException, mandatory);
                } catch (Exception e) {
                    MIBLog.logErrorThrowable(TAG, "Client code exception", e);
                }
                // in simulation, set the mock to SYNCHRONIZATION_ERROR after a time out
                if (MIBVehicleTimeSynchroInblueMock.isSimulationActive() && this.lastException != null && this.lastException.getName() == MIBError.Name.VEHICLE_TIME_SYNCHRO_TIMEOUT) {
                    MIBVehicleTimeSynchroInblueMock mockRef = MIBVehicleTimeSynchroInblueMock.getInstance(vehicle.getTransceiverID());
                    mockRef.runStateAutomaton(vehicle, TrxSynchronizationState.SYNCHRONIZATION_ERROR);
                }

            }
        } else {
            MIBLog.logError(TAG, "onTimeSynchronizationEnded: not awaited status " + status.name());
        }


        // Only a mandatory run with this option set replaces pendingAction; otherwise whatever
        // setPendingAction stored stays in place.
        if (MIBManager.Configuration.getRunCommandAfterMandatorySynchronization() && mandatory) {
            if (status == State.FAILED) {
                MIBLog.logDebug(TAG, "Synchronization has failed. Do not try to launch the command and" + " notify the app the command has failed.");
                pendingAction = failureCommand;
                failureCommand = null;
            } else if (status == State.DONE) {
                MIBLog.logDebug(TAG, "Synchronization is successful. Retry to launch the command");

                pendingAction = retryCommand;
                retryCommand = null;
            } else {
                MIBLog.logError(TAG, "onTimeSynchronizationEnded: do not launch command, the state is not awaited: " + " " + status.name());
            }
        } else {
            MIBLog.logDebug(TAG, "Synchronization is ended. The option " + "runCommandAfterMandatorySynchronization is not set or the synchronization is not" + " mandatory => do  not try to launch the command.");
        }


        // True whenever the run carried an error: a failure, a timeout, or a warning on a DONE
        // end.
        notifyReady = (lastException != null);
        lastException = null;


        // The Runnable reads pendingAction when it runs, so a setPendingAction call made before
        // then replaces the command chosen above.
        new DelayedAction(new Runnable() {
            @Override
            public void run() {
                if (pendingAction != null) {
                    MIBLog.logInfo(TAG, "The time synchronization is ended, run the next command.");
                    pendingAction.run();
                    pendingAction = null;
                } else {
                    MIBLog.logDebug(TAG, "onEnded: run onReadyToSendCommand");
                    MIBCommand.getInstance().notifyReadyToSendCommand(notifyReady);
                }
            }
        }, 1000);

    }
}
