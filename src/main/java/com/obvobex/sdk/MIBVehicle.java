/*
 * Wraps a library Vehicle, mapping its lock, ignition, door, calibration and communication
 * statuses to SDK enums and adding SDK-side proximity and key-time state. Static tables hold the
 * current vehicles and the snapshot from the previous update. updateVehicles rebuilds the current
 * table, diffs it against that snapshot and reports added, removed and changed vehicles to the
 * MIBManager listener. Lock, unlock and sync-data requests pass through canProcessCommand and
 * sendCommand, which may defer them behind a time synchronization or a BLE scan start, and end in
 * runCommand. Progress and failures go through the shared MIBCommand singleton, whose state later
 * vehicle updates read back.
 */
package com.obvobex.sdk;

import android.util.Log;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.VirtualKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * updateVehicles builds fresh instances from every non-null list. Any state that must survive an
 * update, namely proximity and the key-time notification flags, is therefore copied from the
 * previous instance in addVehicle rather than kept across calls.
 */
public class MIBVehicle {
    /**
     * <p>State of the vehicle's calibration.</p>
     */
    public enum CalibrationState {
        /**
         * <p>The calibration is not done.</p>
         * <p>You may check the value with {@link #getMibCalibrationState()}.</p>
         */
        NOT_DONE,

        /**
         * <p>The calibration is done.</p>
         * <p>You may check the value with {@link #getMibCalibrationState()}.</p>
         */
        DONE,

        /**
         * <p>The calibration is in progress.</p>
         * <p>You may check the value with {@link #getMibCalibrationState()}.</p>
         */
        IN_PROGRESS,

        /**
         * <p>The calibration state cannot be known.</p>
         * <p>You may check the value with {@link #getMibCalibrationState()}.</p>
         */
        UNKNOWN
    }

    /**
     * <p>State of the communication channel between the mobile device and the {@link MIBVehicle}.</p>
     */
    public enum CommunicationState {
        /**
         * <p>The vehicle is not in range.</p>
         * <p>You may check the value with {@link #getMibCommunicationState()}.</p>
         */
        NOT_IN_RANGE,

        /**
         * <p>The vehicle is in range.</p>
         * <p>You may check the value with {@link #getMibCommunicationState()}.</p>
         */
        IN_RANGE,

        /**
         * <p>A connection attempt to the vehicle is in progress.</p>
         * <p>You may check the value with {@link #getMibCommunicationState()}.</p>
         */
        CONNECTING,

        /**
         * <p>The vehicle is connected.</p>
         * <p>You may check the value with {@link #getMibCommunicationState()}.</p>
         */
        CONNECTED,

        /**
         * <p>A disconnection attempt from the vehicle is in progress.</p>
         * <p>You may check the value with {@link #getMibCommunicationState()}.</p>
         */
        DISCONNECTING,

        /**
         * <p>The communication channel is unavailable.</p>
         * <p>You may check the value with {@link #getMibCommunicationState()}.</p>
         */
        UNAVAILABLE,

        /**
         * <p>The communication channel status is unknown.</p>
         * <p>You may check the value with {@link #getMibCommunicationState()}.</p>
         */
        UNKNOWN
    }

    /**
     * <p>State of the fixed key.</p>
     */
    public enum FixedKeyState {
        /**
         * <p>The fixed key is detected.</p>
         * <p>You may check the value with {@link #getMibFixedKeyState()}.</p>
         */
        DETECTED,

        /**
         * <p>The fixed key is not detected.</p>
         * <p>You may check the value with {@link #getMibFixedKeyState()}.</p>
         */
        NOT_DETECTED,

        /**
         * <p>The information is not available, e.g. as the vehicle is not at proximity.</p>
         * <p>You may check the value with {@link #getMibFixedKeyState()}.</p>
         */
        UNKNOWN
    }

    /**
     * <p>State of the ignition contact.</p>
     */
    public enum IgnitionState {
        /**
         * <p>The ignition contact is on.</p>
         * <p>You may check the value with {@link #getMibIgnitionState()}.</p>
         */
        ON,

        /**
         * <p>The ignition contact is off.</p>
         * <p>You may check the value with {@link #getMibIgnitionState()}.</p>
         */
        OFF,

        /**
         * <p>The information is not available, e.g. as the vehicle is not at proximity.</p>
         * <p>You may check the value with {@link #getMibIgnitionState()}.</p>
         */
        UNKNOWN
    }

    /**
     * <p>State of the vehicle locking status.</p>
     * <p>You may check the value with {@link #getMibLockState()}.</p>
     */
    public enum LockState {
        /**
         * <p>The vehicle is locked.</p>
         * <p>You may check the value with {@link #getMibLockState()}.</p>
         */
        LOCKED,

        /**
         * <p>The vehicle is unlocked.</p>
         * <p>You may check the value with {@link #getMibLockState()}.</p>
         */
        UNLOCKED,

        /**
         * <p>The information is not available, e.g. as the vehicle is not at proximity.</p>
         * <p>You may check the value with {@link #getMibLockState()}.</p>
         */
        UNKNOWN
    }

    /**
     * Keys of the property table handed to onVehicleUpdated. recordChange stores each changed
     * value under one of these. changeProximity stores proximity under the proximity key while
     * naming it "inRange" in its change list.
     */
    public enum Property {
        proximity,
        locked,
        keyFixed,
        startDate,
        endDate,
        batteryLevel,
        energyLevel, mileage, latitude, longitude, ignition
    }

    /**
     * Proximity as tracked by this class, starting at UNKNOWN. The state getters blank out their
     * values only for NO, so UNKNOWN behaves like YES there. isAnyVehicleInProximity counts only
     * YES, and canProcessCommand rejects any other value while a scan runs.
     */
    public enum ProximityState {
        YES, NO, UNKNOWN
    }

    private static String TAG = "MIBVehicle";
    /**
     * Snapshot of the vehicles table taken at the end of the last updateVehicles call. addVehicle
     * and onVehicleChanged look up the previous instance here by transceiver ID. updateVehicles
     * removes each processed key, so the entries left over are the vehicles that disappeared.
     */
    static MIBVehicleTable previousVehicles = new MIBVehicleTable();
    /**
     * Current vehicles, cleared and refilled by updateVehicles from each non-null list. Listener
     * notifications hand out copies of this table rather than the table itself.
     */
    static MIBVehicleTable vehicles = new MIBVehicleTable();
    static int updatePeriod = 1000;
    /**
     * Starts true; requestStartLoop clears it, while requestStopLoop and resetStaticState set it
     * again.
     */
    private static boolean loopStopRequested = true;
    /**
     * Repeating 5000 ms action that runs checkKeyTimeRanges. Null means no observer is active,
     * which is what startKeysObserver tests before launching one.
     */
    private static DelayedAction keysObserver;
    private Vehicle inblueVehicle;
    private final MIBKey mibKey;
    private MIBSyncData syncData;
    private ProximityState proximityState = ProximityState.UNKNOWN;
    /**
     * Cancelled and set back to null by stopProximityObserver, which updateVehicles calls for each
     * vehicle that disappeared.
     */
    private DelayedAction proximityDelayedAction;
    /**
     * This flag and the next are set once checkKeyTimeRanges has fired onKeyTimeRangeAvailable or
     * onKeyTimeRangeExpired for this vehicle, so each callback fires once. addVehicle copies both
     * flags from the previous instance so a rebuilt object does not fire them again.
     */
    private boolean keyStartNotified;
    private boolean keyEndNotified;

    private MIBVehicle(Vehicle inVehicle) {
        MIBLog.logEnter(TAG);
        setInblueVehicle(inVehicle);
        VirtualKey inVirtualKey = inVehicle.getVirtualKey();
        mibKey = new MIBKey(inVirtualKey);
        InsyncData inInsyncData = inVehicle.getInsyncData();
        // When there is no insync data, syncData stays null, and getMibSyncData returns null until
        // performSyncDataRequest assigns cached data.
        if (inInsyncData != null) {
            syncData = new MIBSyncData(inInsyncData);
        }
    }

    /**
     * <p>{@link MIBKey} of the vehicle.</p>
     */
    public MIBKey getMibKey() {
        return mibKey;
    }

    /**
     * <p>{@link MIBSyncData} of the vehicle obtained through a synchronization request.</p>
     * <p>You may perform a synchronization request using {@link #requestSyncData()} method.</p>
     *
     * @return {@link MIBSyncData} object or null value if the {@link MIBSyncData} of the vehicle
     * are not available
     */
    public MIBSyncData getMibSyncData() {
        return syncData;
    }

    /**
     * <p>State of the vehicle's calibration.</p>
     * <p>You may check the value with {@link CalibrationState} state.</p>
     */
    public CalibrationState getMibCalibrationState() {
        // Starts as UNKNOWN so that a library status with no case here falls to default, is
        // logged, and is still returned as UNKNOWN.
        CalibrationState mibState = CalibrationState.UNKNOWN;
        Vehicle.CalibrationStatus inState = inblueVehicle.getCalibrationStatus();
        switch (inState) {
            case NOT_DONE:
                mibState = CalibrationState.NOT_DONE;
                break;
            case DONE:
                mibState = CalibrationState.DONE;
                break;
            case IN_PROGRESS:
                mibState = CalibrationState.IN_PROGRESS;
                break;
            case UNKNOWN:
                mibState = CalibrationState.UNKNOWN;
                break;
            default:
                MIBLog.logError(TAG, "Unknown inblue Vehicle.CalibrationStatus: " + inState.name());
        }
        return mibState;
    }

    /**
     * <p>State of the communication channel between the mobile device and the {@link MIBVehicle} object.</p>
     * <p>You may check the value with {@link CommunicationState} state.</p>
     */
    public CommunicationState getMibCommunicationState() {
        // Same fallback as the calibration mapping: a library communication status without a case
        // here is logged by the default branch and reported as UNKNOWN.
        CommunicationState mibState = CommunicationState.UNKNOWN;
        Vehicle.CommunicationStatus inState = inblueVehicle.getCommunicationStatus();
        switch (inState) {
            case UNAVAILABLE:
                mibState = CommunicationState.UNAVAILABLE;
                break;
            case NOT_IN_RANGE:
                mibState = CommunicationState.NOT_IN_RANGE;
                break;
            case IN_RANGE:
                mibState = CommunicationState.IN_RANGE;
                break;
            case CONNECTING:
                mibState = CommunicationState.CONNECTING;
                break;
            case CONNECTED:
                mibState = CommunicationState.CONNECTED;
                break;
            case DISCONNECTING:
                mibState = CommunicationState.DISCONNECTING;
                break;
            default:
                MIBLog.logError(TAG, "Unknown inblue Vehicle.CommunicationStatus: " + inState.name());
        }
        return mibState;
    }

    /**
     * <p>State of the fixed key, UNKNOWN when the vehicle is not at proximity.</p>
     * <p>You may check the value with {@link FixedKeyState} state.</p>
     */
    public FixedKeyState getMibFixedKeyState() {
        FixedKeyState mibState = FixedKeyState.UNKNOWN;
        Vehicle.DoorsStatus inState = inblueVehicle.getDoorsStatus();
        // Only a proximity of NO forces UNKNOWN. With YES or UNKNOWN proximity the library door
        // status is mapped, OPEN to DETECTED and CLOSED to NOT_DETECTED. Because the result
        // changes when proximity flips to NO, notifyFixedKeyChanges records a keyFixed change at
        // that moment.
        if (proximityState != ProximityState.NO) {
            switch (inState) {
                case OPEN:
                    mibState = FixedKeyState.DETECTED;
                    break;
                case CLOSED:
                    mibState = FixedKeyState.NOT_DETECTED;
                    break;
                case UNKNOWN:
                    mibState = FixedKeyState.UNKNOWN;
                    break;
                default:
                    MIBLog.logError(TAG, "Unknown inblue Vehicle.DoorsStatus: " + inState.name());
            }
        }
        return mibState;
    }

    /**
     * <p>State of the ignition contact, UNKNOWN when the vehicle is not at proximity.</p>
     * <p>You may check the value with {@link IgnitionState} state.</p>
     */
    public IgnitionState getMibIgnitionState() {
        IgnitionState mibState = IgnitionState.UNKNOWN;
        Vehicle.IgnitionState inState = inblueVehicle.getIgnitionState();
        // As for the fixed key, only proximity NO hides the library value; IGN_ON and IGN_OFF map
        // to ON and OFF. An ON result makes runCommand and notifyLockChanges treat ignition as a
        // failure cause.
        if (proximityState != ProximityState.NO) {
            switch (inState) {
                case IGN_ON:
                    mibState = IgnitionState.ON;
                    break;
                case IGN_OFF:
                    mibState = IgnitionState.OFF;
                    break;
                case UNKNOWN:
                    mibState = IgnitionState.UNKNOWN;
                    break;
                default:
                    MIBLog.logError(TAG, "Unknown inblue Vehicle.IgnitionState: " + inState.name());
            }
        }
        return mibState;
    }

    /**
     * <p>State of the {@link MIBVehicle} locking status, UNKNOWN when the vehicle is not at proximity.</p>
     * <p>You may check the value with {@link LockState} state.</p>
     */
    public LockState getMibLockState() {
        LockState mibState = LockState.UNKNOWN;
        Vehicle.LockStatus inState = inblueVehicle.getLockStatus();
        // Only proximity NO hides the library lock status. An UNKNOWN result drives several
        // decisions elsewhere: performSyncDataRequest refuses to request sync data,
        // notifyLockChanges ignores transitions into it, and notifyVehicleUpdated skips caching
        // sync data.
        if (proximityState != ProximityState.NO) {
            switch (inState) {
                case LOCKED:
                    mibState = LockState.LOCKED;
                    break;
                case UNLOCKED:
                    mibState = LockState.UNLOCKED;
                    break;
                case UNKNOWN:
                    mibState = LockState.UNKNOWN;
                    break;
                default:
                    MIBLog.logError(TAG, "Unknown inblue Vehicle.LockStatus: " + inState.name());
            }
        }
        return mibState;
    }

    /**
     * <p>State of the {@link MIBVehicle} object's proximity.</p>
     */
    public ProximityState getProximityState() {
        return proximityState;
    }

    /**
     * <p>Transceiver ID of the vehicle.</p>
     * <p>You may check the value with {@link MIBKey} "getTransceiverID" method.</p>
     */
    public String getTransceiverID() {
        // The transceiver ID also serves as the vehicle key for both static tables, for matching
        // the vehicle of the current command, and for the time-synchro manager lookup.
        return getMibKey().getTransceiverID();
    }

    /**
     * <p>Tells whether or not the synchronization of the TRX is awaited.</p>
     */
    public boolean hasSynchronizationAwaited() {
        // Reads the library state directly, so unlike getSynchronizationState it ignores the
        // simulation mock.
        return inblueVehicle.getTrxSynchronizationState() == Vehicle.TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION;
    }

    Vehicle.TrxSynchronizationState getSynchronizationState() {
        // With simulation enabled, the state comes from the mock registered for this transceiver
        // ID. If no mock exists, this is logged and reported as NOT_SYNCHRONIZING.
        if (MIBVehicleTimeSynchroInblueMock.isSimulationEnabled()) {
            MIBVehicleTimeSynchroInblueMock mySimulatedSync = MIBVehicleTimeSynchroInblueMock.getInstance(getTransceiverID());
            if (mySimulatedSync != null) {
                return mySimulatedSync.getTrxStateFor(this);
            } else {
                MIBLog.logError(TAG, "getTrxSynchronizationState: mock is null, it shouldn't ");
                return Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;
            }
        } else {
            return inblueVehicle.getTrxSynchronizationState();
        }
    }

    /**
     * <p>Has the key expired.</p>
     * <p>Returns true if the current date is after the date of the key end validity.</p>
     *
     * @see MIBKey#getEndDate()
     */
    public boolean isKeyExpired() {
        // Strictly after: at the exact end instant the key is not yet expired.
        return (new Date()).after(getMibKey().getEndDate());
    }

    /**
     * <p>Is the key not yet available.</p>
     * <p>Returns true if the current date is anterior to the date of the key start validity.</p>
     *
     * @see MIBKey#getEndDate()
     * @see MIBKey#getStartDate()
     */
    public boolean isKeyNotYetAvailable() {
        // Strictly before: at the exact start instant the key is already available.
        return (new Date()).before(getMibKey().getStartDate());
    }

    /**
     * <p>Returns whether or not the {@link MIBKey} is available at current time.</p>
     * <p>Returns true when the current time is between the {@link MIBKey#getStartDate()} and {@link MIBKey#getEndDate()}.</p>
     *
     * @see MIBKey#getStartDate()
     * @see MIBKey#getEndDate()
     */
    public boolean isKeyTimeAvailable() {
        // Both bounds count as available. For example, with start at t=1000 ms and end at t=5000
        // ms, checks at exactly 1000 and exactly 5000 return true, while 5001 returns false.
        return !(isKeyExpired() || isKeyNotYetAvailable());
    }

    Vehicle getInblueVehicle() {
        return inblueVehicle;
    }

    /**
     * <p>Locks the vehicle.</p>
     */
    public void lock() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method lock for " + getTransceiverID());

        MIBLog.logInfo(TAG, "Send lock command to vehicle " + getTransceiverID());
        // The false retry flag makes canProcessCommand report a rejection through
        // notifyCommandProcessed instead of handleCommandFailed.
        sendCommand(MIBCommand.ActionType.LOCK, false);
    }

    void retryLock() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method retryLock");

        MIBLog.logInfo(TAG, "Send retry lock command to vehicle");
        // Passes true so that a rejection in canProcessCommand goes to handleCommandFailed, the
        // same path used for failed commands.
        sendCommand(MIBCommand.ActionType.LOCK, true);
    }

    void retryUnlock() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Send retry unlock command to vehicle " + getTransceiverID());
        // Same retry routing as retryLock, for UNLOCK.
        sendCommand(MIBCommand.ActionType.UNLOCK, true);
    }

    /**
     * <p>Requests the synchronization data to the vehicle.</p>
     * <p>The request is not performed while another one is processing, nor when the vehicle
     * locking status is unknown.</p>
     * <p>If the cached {@link MIBSyncData} is not outdated, it is returned instead.</p>
     */
    public void requestSyncData() {
        performSyncDataRequest(false);
    }

    /**
     * Steps, in order: give up while MIBCommand already has a synchro requested; answer from the
     * cache when it is still fresh; check that a command can be sent; then mark the synchro as
     * requested and send the command that matches the current lock state. The retry flag is only
     * forwarded to requestSynchro.
     */
    private void performSyncDataRequest(boolean inIsRetry) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method requestSyncData for " + getTransceiverID());
        MIBLog.logInfo(TAG, "Requesting sync data for " + getTransceiverID());
        MIBCommand mibCommand = MIBCommand.getInstance();
        // A pending request makes this call return without any listener notification.
        if (mibCommand.isSynchroRequested()) {
            MIBLog.logInfo(TAG, "Already processing request => do not proceed");
            return;
        }
        // A missing cache and an outdated cache both fall through to a live request below.
        MIBSyncData cachedSyncData = MIBSyncData.loadFromCache(getTransceiverID());
        if (cachedSyncData == null) {
            MIBLog.logInfo(TAG, "No sync data found in cache.");
        } else if (!MIBSyncData.isCacheOutdated(getTransceiverID())) {
            // the cached sync data are still valid: answer with them
            syncData = cachedSyncData;
            // Answering from the cache still produces the sent-then-processed pair with OK status,
            // so callers see the same notifications as for a live DATA_REQUEST, followed by
            // runReadyToSend.
            MIBCommand.ActionType action = MIBCommand.ActionType.DATA_REQUEST;
            mibCommand.notifyCommandSent(this, action);
            mibCommand.notifyCommandProcessed(this, action, MIBCommand.CommandStatus.OK, null);
            mibCommand.runReadyToSend();
            return;
        }
        // A rejection here is already reported by canProcessCommand; sendCommand repeats the same
        // check before it sends.
        if (!canProcessCommand(MIBCommand.ActionType.DATA_REQUEST, false)) {
            return;
        }
        // From here on the request is judged by later vehicle updates. notifyLockChanges and
        // notifyVehicleUpdated call checkSyncDataRequest, which succeeds or fails it depending on
        // the sync data received.
        mibCommand.requestSynchro(inIsRetry);
        // sync data are obtained by sending the command matching the current lock state
        switch (getMibLockState()) {
            case LOCKED:
                sendCommand(MIBCommand.ActionType.LOCK, false);
                break;
            case UNLOCKED:
                sendCommand(MIBCommand.ActionType.UNLOCK, false);
                break;
            case UNKNOWN:
                MIBLog.logError(TAG, "unknown vehicle state => do not request sync data");
                // Cleared before the failure is reported, so the next requestSyncData is not
                // turned away as already processing.
                mibCommand.clearSynchroRequested();
                // The reported error is chosen in order: no BLE scan gives BLE_SCAN_NOT_RUNNING;
                // then any proximity other than YES gives VEHICLE_NOT_AT_PROXIMITY; only a
                // scanning, nearby vehicle with unknown lock state gives VEHICLE_UNKNOWN_STATUS.
                if (!MIBBleManager.getInstance().isScanning()) {
                    mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.BLE_SCAN_NOT_RUNNING));
                    break;
                }
                if (proximityState != ProximityState.YES) {
                    mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_NOT_AT_PROXIMITY));
                    break;
                }
                mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_UNKNOWN_STATUS));
                break;
            default:
                break;
        }
    }

    /**
     * <p>Returns a JSON representation of vehicle.</p>
     * <p>This representation contains the key, the sync data and the vehicle states.</p>
     * <p>This method is useful to quickly read the vehicle status in string format.</p>
     */
    public JSONObject toJSON() {
        // The state entries use enum names from the getters, so with proximity NO the fixed key,
        // ignition and lock entries read UNKNOWN whatever the library reports.
        JSONObject json = new JSONObject();

        try {
            // Mib key
            json.put("key", mibKey.toJSON());

            // Sync Data
            if (syncData != null) {
                json.put("syncData", syncData.toJSON());
            } else {
                // org.json's put removes the key for a null value, so without sync data the object
                // has no "syncData" entry rather than a JSON null.
                json.put("syncData", null);
            }

            // Fixed key
            json.put("fixedKeyState", getMibFixedKeyState().name());

            // Ignition state
            json.put("ignitionState", getMibIgnitionState().name());

            // Lock state
            json.put("lockState", getMibLockState().name());

            // Proximity
            json.put("proximityState", getProximityState().name());
        } catch (Exception e) {

        }
        return json;
    }

    @Override
    public String toString() {
        // Each call rebuilds the JSON, querying the library states again.
        return toJSON().toString();
    }

    /**
     * <p>Unlocks the vehicle.</p>
     */
    public void unlock() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method unlock for " + getTransceiverID());

        MIBLog.logInfo(TAG, "Send unlock command to vehicle " + getTransceiverID());
        sendCommand(MIBCommand.ActionType.UNLOCK, false);
    }

    Boolean stopProximityObserver() {
        MIBLog.logEnter(TAG);
        // Returns false when no observer is pending. After a cancel the field is null, so a second
        // call also returns false.
        if (proximityDelayedAction == null) {
            MIBLog.logVerbose(TAG, "_notProximityDelayedAction is null");
            return false;
        }
        MIBLog.logDebug(TAG, "Stop proximity observer");
        proximityDelayedAction.cancel();
        proximityDelayedAction = null;
        return true;
    }

    private static boolean isSameVehicleSet(MIBVehicleTable previousVehicleSet, List<? extends Vehicle> newVehicleSet) {
        // Null and size cases come first. Both null, or a null new list against an empty table,
        // count as the same set. A null new list against a non-empty table, or a different size,
        // counts as changed.
        if (newVehicleSet == null && previousVehicleSet == null) {
            return true;
        }
        if (newVehicleSet == null && previousVehicleSet.size() == 0) {
            return true;
        }
        if (newVehicleSet == null || newVehicleSet.size() != previousVehicleSet.size()) {
            return false;
        }
        MIBVehicleTable previousVehicleSetCpy = (MIBVehicleTable) previousVehicleSet.clone();
        List<? extends Vehicle> newVehicleSetCpy = new ArrayList<>(newVehicleSet);
        // Each new vehicle must be found by its getCidpu value and carry a key for which
        // isSameKeyAs holds against the stored key. Example: previous {A, B} and new {A, C} have
        // equal size but fail on C; previous {A} and new {A'} with a changed key fail on
        // isSameKeyAs.
        for (Vehicle vehicle : newVehicleSetCpy) {
            String cidpu = vehicle.getCidpu();
            if (!previousVehicleSetCpy.containsKey(cidpu)) {
                return false;
            }

            MIBKey newKey = new MIBKey(vehicle.getVirtualKey());
            MIBKey previousKey = previousVehicleSet.get(cidpu).getMibKey();
            if (previousKey == null || !newKey.isSameKeyAs(previousKey)) {
                return false;
            }
        }
        return true;
    }

    private void setProximityState(ProximityState inProximity) {
        MIBLog.logEnter(TAG);
        // Only assigns the state and possibly starts the simulation. Listener notification for a
        // proximity change is done by changeProximity, so addVehicle can call this without sending
        // an update.
        proximityState = inProximity;

        // Each transition to YES while simulation is active starts a simulated synchronization on
        // this transceiver's mock.
        if ((inProximity == ProximityState.YES) &&
                MIBVehicleTimeSynchroInblueMock.isSimulationActive()) {
            MIBVehicleTimeSynchroInblueMock mySimulatedSync = MIBVehicleTimeSynchroInblueMock.getInstance(getTransceiverID());
            if (mySimulatedSync != null) {
                mySimulatedSync.startSimulatedSynchro(this);
            } else {
                MIBLog.logError(TAG, "setVehicleProximity: mock is null, it shouldn't ");
            }
        }
    }

    private static synchronized void addVehicle(Vehicle inVehicle) {
        MIBLog.logEnter(TAG);
        MIBVehicle vehicle = new MIBVehicle(inVehicle);

        String vehicleKey = vehicle.getVehicleKey();
        // A vehicle absent from the previous snapshot keeps proximity UNKNOWN and fresh
        // notification flags. Otherwise proximity is derived from the library communication
        // status: UNAVAILABLE and NOT_IN_RANGE give NO, the four in-range or connection states
        // give YES, and any other status leaves UNKNOWN.
        if (previousVehicles.containsKey(vehicleKey)) {
            MIBVehicle previousVehicle = previousVehicles.get(vehicleKey);
            if (previousVehicle != null) {
                Vehicle.CommunicationStatus inCommunicationStatus = inVehicle.getCommunicationStatus();

                switch (inCommunicationStatus) {
                    case UNAVAILABLE:
                    case NOT_IN_RANGE:
                        vehicle.setProximityState(ProximityState.NO);
                        break;
                    case IN_RANGE:
                    case CONNECTING:
                    case CONNECTED:
                    case DISCONNECTING:
                        vehicle.setProximityState(ProximityState.YES);
                        break;
                }

                // Carrying these flags over keeps checkKeyTimeRanges from firing the key-time
                // callbacks again for the rebuilt object.
                vehicle.keyStartNotified = previousVehicle.keyStartNotified;
                vehicle.keyEndNotified = previousVehicle.keyEndNotified;
            }
        }

        vehicles.put(vehicle);
    }

    static synchronized void updateVehicles(List<? extends Vehicle> newVehicles) {
        MIBLog.logEnter(TAG);
        MIBManager mibManager = MIBManager.getInstance();

        // When the BLE manager asks to skip updates, an unchanged vehicle set returns early with
        // no listener calls. Without that request, processing continues even for an identical set.
        if (MIBBleManager.getInstance().shouldSkipUpdate()) {
            if(isSameVehicleSet(vehicles, newVehicles)) {
                return;
            }
        }
        // A null list keeps the current table as it is, yet the notifications below still run
        // against it.
        if (newVehicles != null) {
            vehicles.clear();
            for (Vehicle vehicle : newVehicles) {
                addVehicle(vehicle);
            }
        }

        // Keys are read once here. onUpdate receives the full list before any per-vehicle added or
        // changed callback.
        List<String> vinKeys = vehicles.getKeys();
        try {
            if (mibManager.getListener() != null) {
                mibManager.getListener().onUpdate(vehicles.getValues());
            }
            for (String key : vinKeys) {
                MIBVehicle newVehicle = vehicles.get(key);
                if (newVehicle != null) {
                    // if vehicle was not already in previous vehicles, notify it has been added
                    if (!previousVehicles.containsKey(key)) {
                        newVehicle.notifyVehicleAdded();
                        // else, check modifications
                    } else {
                        // onVehicleChanged reads previousVehicles for this same key, so the
                        // removal below must stay after this call.
                        newVehicle.onVehicleChanged();
                    }
                }
                // since the new vehicle has been processed, we can remove the former one
                previousVehicles.remove(key);
            }
            // the remaining ones are those which have been removed
            for (String key : previousVehicles.getKeys()) {
                MIBVehicle previousVehicle = previousVehicles.get(key);
                if (previousVehicle != null) {
                    // The proximity observer is cancelled before the removal is reported.
                    previousVehicle.stopProximityObserver();
                    previousVehicle.notifyVehicleRemoved();
                }
            }
        } finally {
            // Runs even when a listener callback throws, so the next call diffs against this
            // update's vehicles instead of a partly emptied snapshot.
            previousVehicles.clear();
            // store copy for next updateVehicles loop
            for (String key : vinKeys) {
                MIBVehicle newVehicle = vehicles.get(key);
                if (newVehicle != null) {
                    previousVehicles.put(newVehicle);
                }
            }
        }
    }

    private static synchronized void checkKeyTimeRanges() {
        MIBLog.logEnter(TAG);
        List<MIBVehicle> availableVehicles = vehicles.getValues();
        Date now = new Date();
        MIBListener mibListener = MIBManager.getInstance().getListener();
        // With no listener the method returns before touching the flags, so callbacks that fell
        // due in the meantime still fire once a listener is set.
        if (mibListener == null) {
            return;
        }
        for (int i = 0; i < availableVehicles.size(); i++) {
            MIBVehicle vehicle = availableVehicles.get(i);

            // compareTo greater than zero means strictly after the start date. With start at
            // t=1000 ms, checks at t=1000 and t=5000 fire the callback only on the second; the
            // flag then keeps it from firing again.
            if (now.compareTo(vehicle.getMibKey().getStartDate()) > 0 && !vehicle.keyStartNotified) {
                vehicle.keyStartNotified = true;

                MIBListener.logOnKeyTimeRangeAvailable(vehicle);
                // Client exceptions are caught and logged, so the loop still reaches the end-date
                // check and the other vehicles.
                try {
                    mibListener.onKeyTimeRangeAvailable(vehicle);
                } catch (Exception e) {
                    MIBLog.logErrorThrowable(TAG, "Client code exception", e);
                }
            }
            if (now.compareTo(vehicle.getMibKey().getEndDate()) > 0 && !vehicle.keyEndNotified) {
                vehicle.keyEndNotified = true;

                MIBListener.logOnKeyTimeRangeExpired(vehicle);
                try {
                    mibListener.onKeyTimeRangeExpired(vehicle);
                } catch (Exception e) {
                    MIBLog.logErrorThrowable(TAG, "Client code exception", e);
                }

                // the key has expired, update the TAs after a delay
                new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        MIBTa.getInstance().tryUpdateTA();
                    }
                }, 5000);
            }
        }
    }

    private void onVehicleChanged() {
        MIBLog.logEnter(TAG);
        // Only vehicles present in the previous snapshot get here with an instance; without one
        // the method ends with no notification.
        MIBVehicle previousVehicle = previousVehicles.get(getVehicleKey());
        if (previousVehicle == null) {
            return;
        }
        MIBVehiclePropertyTable properties = new MIBVehiclePropertyTable();
        JSONArray updatedJSON = new JSONArray();
        // Steps share one change list and property table. Proximity goes first, and
        // changeProximity sends its own separate update, so this batch carries only lock, fixed
        // key, ignition and sync data changes. Key date changes are reported as a removal plus an
        // addition instead.
        try {
            updateProximity(previousVehicle);
            notifyLockChanges(previousVehicle, updatedJSON, properties);
            synchronizeTime();
            notifyFixedKeyChanges(previousVehicle, updatedJSON, properties);
            notifyIgnitionChanges(previousVehicle, updatedJSON, properties);
            notifyKeyChanges(previousVehicle);
            notifySyncDataChanges(previousVehicle, updatedJSON, properties);
        } finally {
            // The finally block sends whatever was collected even if a step throws, and sends
            // nothing when no property changed.
            if (updatedJSON.length() > 0) {
                notifyVehicleUpdated(updatedJSON, properties);
            }
        }
    }

    private void notifyVehicleAdded() {
        MIBLog.logEnter(TAG);
        MIBManager mibManager = MIBManager.getInstance();
        MIBListener mibListener = mibManager.getListener();
        MIBLog.logInfo(TAG, "Vehicle added: " + getTransceiverID() + ", start: " + getMibKey().getStartDate() + ", end: " + getMibKey().getEndDate());

        // The retry timer is cancelled before the listener check, so this happens even with no
        // listener set.
        mibManager.cancelRetryTimer();

        if (mibListener == null) {
            return;
        }
        // While a key refresh is running, the manager is handed the current table so it can check
        // whether another key is awaited.
        if (mibManager.isRefreshKeysRunning()) {
            MIBLog.logInfo(TAG, "Key refresh was requested, one key has just been received, check if another one is awaiting");
            mibManager.onVehicleTableUpdated(vehicles);
        }
        MIBVehicleTable vehiclesCopy = vehicles.copy();
        MIBListener.logOnVehicleAdded(this, vehiclesCopy);
        try {
            // Client exceptions are logged and not rethrown, so updateVehicles carries on with the
            // remaining vehicles.
            mibListener.onVehicleAdded(this, vehiclesCopy);
        } catch (Exception e) {
            MIBLog.logErrorThrowable(TAG, "Client code exception", e);
        }
    }

    private void notifyVehicleRemoved() {
        MIBLog.logEnter(TAG);
        MIBListener mibListener = MIBManager.getInstance().getListener();
        MIBLog.logInfo(TAG, "Vehicle removed: " + getTransceiverID() + ", start: " + getMibKey().getStartDate() + ", end: " + getMibKey().getEndDate());
        MIBVehicleTimeSynchroInblueMock mySimulatedSync = MIBVehicleTimeSynchroInblueMock.getInstance(getTransceiverID());
        // An ongoing time synchronization for this transceiver is failed with
        // VEHICLE_TIME_SYNCHRO_KEY_REMOVED before the listener check, so it ends even with no
        // listener. An active simulation is stopped as well.
        if (getTimeSynchroManager().isInProgress()) {
            getTimeSynchroManager().failWith(this, MIBError.Name.VEHICLE_TIME_SYNCHRO_KEY_REMOVED);
            if (MIBVehicleTimeSynchroInblueMock.isSimulationActive() && mySimulatedSync != null) {
                mySimulatedSync.stopSimulation();
            } else if (mySimulatedSync == null) {
                MIBLog.logError(TAG, "getTrxSynchronizationState: mock is null, it shouldn't ");
            }
        }
        if (mibListener == null) {
            return;
        }
        // If the current command belongs to this vehicle, runReadyToSend is invoked before the
        // listener hears of the removal.
        if (MIBCommand.getInstance().getVehicle() != null &&
                MIBCommand.getInstance().getVehicle().getVehicleKey().equals(getVehicleKey())) {
            MIBLog.logDebug(TAG, "onVehicleRemoved: run onReadyToSendCommand");
            MIBCommand.getInstance().runReadyToSend();
        }
        MIBVehicleTable vehiclesCopy = vehicles.copy();
        MIBListener.logOnVehicleRemoved(this, vehiclesCopy);
        try {
            mibListener.onVehicleRemoved(this, vehiclesCopy);
        } catch (Exception e) {
            MIBLog.logErrorThrowable(TAG, "Client code exception", e);
        }
    }

    static void resetStaticState() {
        // Restores every static field to its declared initial value, with new empty tables. This
        // line logs through android Log directly rather than MIBLog.
        Log.d("/MIB/MIBVehicle/", "initialize static variables");
        previousVehicles = new MIBVehicleTable();
        vehicles = new MIBVehicleTable();
        updatePeriod = 1000;
        loopStopRequested = true;
        keysObserver = null;
    }

    static synchronized boolean isAnyVehicleInProximity() {
        // Only YES counts; vehicles with UNKNOWN proximity do not make this true.
        List<MIBVehicle> availableVehicles = (new ArrayList<MIBVehicle>(MIBVehicle.vehicles.getValues()));
        for (MIBVehicle vehicle : availableVehicles) {
            if (vehicle.getProximityState() == ProximityState.YES) {
                return true;
            }
        }
        return false;
    }

    String getVehicleKey() {
        return getTransceiverID();
    }

    String getShortTransceiverID() {
        // Log form: the first five characters plus "...", so "ABCDEFGH" becomes "ABCDE...".
        return getMibKey().getTransceiverID().substring(0, 5) + "...";
    }

    static void stopLoopOnUpdate() {
        MIBLog.logEnter(TAG);
        if (loopStopRequested) {
            MIBLog.logDebug(TAG, "Stop loop onUpdate");
        }
    }

    static void requestStartLoop() {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Ask for Starting loop onUpdate");
        loopStopRequested = false;
        stopLoopOnUpdate();
    }

    /**
     * keysObserver is cleared after cancel, so a later startKeysObserver launches a new observer.
     */
    static synchronized void stopKeysObserver() {
        MIBLog.logEnter(TAG);
        if (keysObserver != null) {
            keysObserver.cancel();
            keysObserver = null;
        }
    }

    static synchronized void startKeysObserver() {
        MIBLog.logEnter(TAG);
        // A running observer makes this call return early, so repeated starts do not stack
        // observers.
        if (keysObserver != null) {
            MIBLog.logVerbose(TAG, "_keysObserver null");
            return;
        }
        MIBLog.logDebug(TAG, "Launch keys observer");
        keysObserver = new DelayedAction(new Runnable() {
            @Override
            public void run() {
                // The reschedule depends on the field still being set. stopKeysObserver cancels
                // and nulls the field, which also ends the cycle if it runs while this callback
                // executes.
                checkKeyTimeRanges();
                if (keysObserver != null) keysObserver.reschedule();
            }
        }, 5000);
    }

    static void requestStopLoop() {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Ask for stopping loop onUpdate");
        loopStopRequested = true;
    }

    private void notifySyncDataChanges(MIBVehicle previousVehicle,
                                       JSONArray updatedJSON,
                                       MIBVehiclePropertyTable properties) {
        MIBLog.logEnter(TAG);

        MIBSyncData newSyncData = getMibSyncData();
        MIBSyncData previousSyncData = previousVehicle.getMibSyncData();
        // Nothing is recorded when this instance has no sync data, even if the previous one had.
        // When previous data are absent, all five values are recorded; otherwise only those whose
        // getters differ. For example, battery 80 to 75 with everything else equal records
        // batteryLevel alone.
        if (newSyncData != null) {
            if (previousSyncData == null || newSyncData.getBatteryLevel() != previousSyncData.getBatteryLevel()) {
                recordChange(updatedJSON, properties, "batteryLevel", Property.batteryLevel, newSyncData.getBatteryLevel());
            }
            if (previousSyncData == null || newSyncData.getEnergyLevel() != previousSyncData.getEnergyLevel()) {
                recordChange(updatedJSON, properties, "energyLevel", Property.energyLevel, newSyncData.getEnergyLevel());
            }
            if (previousSyncData == null || newSyncData.getMileage() != previousSyncData.getMileage()) {
                recordChange(updatedJSON, properties, "mileage", Property.mileage, newSyncData.getMileage());
            }
            if (previousSyncData == null || newSyncData.getLatitude() != previousSyncData.getLatitude()) {
                recordChange(updatedJSON, properties, "latitude", Property.latitude, newSyncData.getLatitude());
            }
            if (previousSyncData == null || newSyncData.getLongitude() != previousSyncData.getLongitude()) {
                recordChange(updatedJSON, properties, "longitude", Property.longitude, newSyncData.getLongitude());
            }
        }
    }

    private void notifyLockChanges(MIBVehicle previousVehicle, JSONArray updatedJSON, MIBVehiclePropertyTable properties) {
        MIBLog.logEnter(TAG);
        MIBCommand mibCommand = MIBCommand.getInstance();
        MIBVehicle vehicleInProgress = mibCommand.getVehicle();
        // Three cases follow: a change between two known states, a change out of UNKNOWN, and no
        // change while this vehicle's command is overdue. A change into UNKNOWN matches none of
        // them and is neither recorded nor acted on.
        LockState previousVehicleLockState = previousVehicle.getMibLockState();
        LockState vehicleLockState = getMibLockState();
        // lock state changed between two known states
        if (vehicleLockState != previousVehicleLockState && vehicleLockState != LockState.UNKNOWN && previousVehicleLockState != LockState.UNKNOWN) {
            // if command involves this vehicle
            if (vehicleInProgress != null && vehicleInProgress.getVehicleKey().equals(getVehicleKey())) {
                // A lock change between known states ends the wait for this vehicle's command
                // through handleVehicleReady with true.
                mibCommand.handleVehicleReady(this, true);
            }
            recordChange(updatedJSON, properties, "locked", Property.locked, getMibLockState());

        } else if (vehicleLockState != previousVehicleLockState && previousVehicleLockState == LockState.UNKNOWN) {
            // Coming out of UNKNOWN is recorded for the listener but leaves the running command
            // untouched.
            recordChange(updatedJSON, properties, "locked", Property.locked, getMibLockState());
        } else {
            // Reached only for an unchanged state, when this vehicle's command has run longer than
            // getCommandTimeoutMs and is not being retried.
            if (vehicleLockState == previousVehicle.getMibLockState() && // no state change
                    vehicleInProgress != null &&
                    vehicleInProgress.getVehicleKey().equals(getVehicleKey()) &&
                    mibCommand.getElapsedMs() > MIBCommand.getCommandTimeoutMs() &&
                    !mibCommand.isRetrying()) {

                // If the state still differs from the command's lock state with no synchro
                // requested, the command fails with IGNITION_ON when ignition is on, else
                // VEHICLE_STATUS_CHANGE_TIMEOUT. A pending synchro is judged by
                // checkSyncDataRequest; otherwise the state already matches and the vehicle is
                // reported ready with false. Example: UNLOCK sent to a LOCKED vehicle that stays
                // LOCKED past the timeout, with ignition OFF, fails with
                // VEHICLE_STATUS_CHANGE_TIMEOUT.
                if (vehicleLockState != mibCommand.getLockState() && !mibCommand.isSynchroRequested()) {
                    if (getMibIgnitionState() == IgnitionState.ON) {
                        mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.IGNITION_ON));
                    } else {
                        mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_STATUS_CHANGE_TIMEOUT));
                    }
                } else if (mibCommand.isSynchroRequested()) {
                    checkSyncDataRequest(true);
                } else {
                    mibCommand.handleVehicleReady(this, false);
                }
            }
        }
    }

    private void notifyIgnitionChanges(MIBVehicle previousVehicle, JSONArray updatedJSON, MIBVehiclePropertyTable properties) {
        MIBLog.logEnter(TAG);

        // Transitions to or from UNKNOWN count. For example, proximity dropping to NO turns ON
        // into UNKNOWN and records an ignition change.
        if (!getMibIgnitionState().equals(previousVehicle.getMibIgnitionState())) {
            recordChange(updatedJSON, properties, "ignition", Property.ignition, getMibIgnitionState());
        }
    }

    private void notifyKeyChanges(MIBVehicle previousVehicle) {
        MIBLog.logEnter(TAG);
        MIBKey newKey = getMibKey();
        MIBKey previousKey = previousVehicle.getMibKey();
        if (newKey == null) {
            return;
        }
        // A change of start or end date is reported as the previous instance being removed and
        // this one added, not as a property update.
        if ((previousKey == null) ||
                (!newKey.getStartDate().equals(previousKey.getStartDate())) ||
                (!newKey.getEndDate().equals(previousKey.getEndDate()))){
            previousVehicle.notifyVehicleRemoved();
            notifyVehicleAdded();
        }
    }

    private void notifyFixedKeyChanges(MIBVehicle previousVehicle, JSONArray updatedJSON, MIBVehiclePropertyTable properties) {
        MIBLog.logEnter(TAG);
        // Same rule as ignition: any difference, including to or from UNKNOWN, is recorded under
        // keyFixed.
        if (!getMibFixedKeyState().equals(previousVehicle.getMibFixedKeyState())) {
            recordChange(updatedJSON, properties, "keyFixed", Property.keyFixed, getMibFixedKeyState());
        }
    }

    private void updateProximity(MIBVehicle previousVehicle) {
        MIBLog.logEnter(TAG);

        ProximityState inProximity = previousVehicle.getProximityState();

        // without BLE scan, the vehicle is no longer considered at proximity
        if (!MIBManager.getInstance().isBleScanStarted()) {
            // A previous NO is left alone, so no repeated update is sent while the scan stays off.
            if (inProximity == ProximityState.YES || inProximity == ProximityState.UNKNOWN) {
                changeProximity(ProximityState.NO);
            }
        } else if (previousVehicle.getProximityState() != getProximityState()) {
            changeProximity(getProximityState());
        }
    }

    private void recordChange(JSONArray updatedJSON, Hashtable<Property, Object> properties, String propertyName, Property property, Object propertyValue) {
        MIBLog.logEnter(TAG);
        // The name list only decides whether onVehicleChanged sends an update; the listener
        // receives the property table keyed by enum, where a repeated property keeps its last
        // value.
        updatedJSON.put(propertyName);
        properties.put(property, propertyValue);
        MIBLog.logInfo(TAG, "Vehicle updated : " + getVehicleKey() + " / propertyName =  " + property.name() + " / propertyValue = " + propertyValue);
    }

    private MIBVehicleTimeSynchroManager getTimeSynchroManager() {
        // One manager per transceiver ID; sendCommand fetches the same manager directly with
        // forVehicle.
        return MIBVehicleTimeSynchroManager.forVehicle(mibKey.getTransceiverID());
    }

    private void synchronizeTime() {
        MIBLog.logEnter(TAG);
        // The state comes from getSynchronizationState, so it is the mock's when simulation is
        // enabled; in that case the condition below always goes to checkTimeout.
        Vehicle.TrxSynchronizationState currentState = getSynchronizationState();
        MIBVehicleTimeSynchroManager mgr = getTimeSynchroManager();
        // a new TRX synchronization state is passed on to the manager, otherwise only its timeout is checked
        if ((mgr.getTrxSynchronizationState() != currentState) && !MIBVehicleTimeSynchroInblueMock.isSimulationEnabled()) {
            mgr.onTrxSynchronizationProgress(this);
        } else {
            mgr.checkTimeout(this);
        }
    }

    private Boolean checkSyncDataRequest(boolean vehicleChanged) {
        MIBLog.logEnter(TAG);
        MIBCommand mibCommand = MIBCommand.getInstance();
        // Outside a pending synchro with a command in progress, the method does nothing and
        // returns true, which lets notifyVehicleUpdated cache sync data.
        if (mibCommand.isSynchroRequested() && mibCommand.isInProgress()) {
            // A known lock state and present sync data are both needed; lacking either fails the
            // command with SYNC_DATA_NOT_RECEIVED.
            if (getMibLockState() != LockState.UNKNOWN && syncData != null) {
                MIBSyncData vehicleSyncData = getMibSyncData();
                MIBSyncData cachedSyncData = MIBSyncData.loadFromCache(getTransceiverID());
                if (cachedSyncData == null) {
                    MIBLog.logInfo(TAG, "No sync data found in cache");
                }
                // Unchanged data fail only when they equal the cache, the cache is outdated, and
                // either isRunAfterSynchro holds or tries remain. Example with
                // getMaxTriesSynchronized of 3: try count 1 is below 2 and fails with
                // SYNC_DATA_NOT_CHANGED, while try count 2 is not, so the vehicle is reported
                // ready even with unchanged data.
                if (vehicleSyncData != null && cachedSyncData != null && vehicleSyncData.isUnchangedFrom(cachedSyncData) && MIBSyncData.isCacheOutdated(getTransceiverID()) && (mibCommand.isRunAfterSynchro() || mibCommand.getTryCount() < MIBCommand.getMaxTriesSynchronized() - 1)) {
                    MIBLog.logInfo(TAG, "Sync data haven't changed since last request.");
                    mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.SYNC_DATA_NOT_CHANGED));
                    return false;
                } else {
                    mibCommand.handleVehicleReady(this, false);
                    return true;
                }
            } else {
                MIBLog.logInfo(TAG, "Sync data are null or vehicle state unknown.");
                mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.SYNC_DATA_NOT_RECEIVED));
                return false;
            }
        }
        return true;
    }

    private void sendCommand(MIBCommand.ActionType inActionType, final boolean inIsRetry) {
        MIBLog.logEnter(TAG);
        if(!canProcessCommand(inActionType, inIsRetry)) {
            return;
        }

        final MIBManager            mibManager         = MIBManager.getInstance();
        final MIBCommand            mibCommand         = MIBCommand.getInstance();
        final MIBCommand.ActionType action             = inActionType;
        // bleReadyRunnable runs runCommand with true, telling it to send the command-sent
        // notification itself, because the scan-start path below has not sent one. commandRunnable
        // passes false because its callers notify before running it.
        final Runnable              bleReadyRunnable   = new Runnable() {
            @Override
            public void run() {
                runCommand(action, true);
            }
        };
        final Runnable              commandRunnable = new Runnable() {
            @Override
            public void run() {
                runCommand(action, false);
            }
        };
        MIBVehicleTimeSynchroManager mgr = MIBVehicleTimeSynchroManager.forVehicle(getTransceiverID());
        final MIBBleManager mbleMgr = MIBBleManager.getInstance();
        // Three paths. A time synchronization in progress and not timed out stores the command as
        // the manager's pending action, after notifying it as sent. An active or app-stopped scan
        // either fails or runs the command at once. Otherwise a BLE scan is started and the
        // command waits for it.
        if (mgr.isInProgress() && (!mgr.getTimedOut())) {
            MIBLog.logInfo(TAG, "A command is requested for "+getShortTransceiverID()+" but a synchronization is in progress. The command will be run when the synchronization will be ended.");
            mibCommand.notifyCommandSent(this, action);
            mgr.setPendingAction(commandRunnable);
        } else if (mbleMgr.isScanning() || mbleMgr.scanHasBeenStoppedByCallingApp()) {
            // The app-stopped check comes first, so it fails the command even if a scan is
            // currently running.
            if (mbleMgr.scanHasBeenStoppedByCallingApp()) {
                mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.BLE_SCAN_HAS_BEEN_STOPPED_BY_APP));
            } else {
                mibCommand.notifyCommandSent(this, action);
                commandRunnable.run();
            }
        } else {
            try {
                mibManager.startBleScan();
                MIBLog.logInfo(TAG, "Wait for ble scan ready...");
                mibCommand.waitForBleScan(bleReadyRunnable);
            } catch (MIBException e) {
                // A scan start failure is reported with the error name of the thrown exception,
                // wrapped in a new MIBException.
                mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(e.getName()));
            }
        }
    }

    private void notifyVehicleUpdated(JSONArray updatedJSON, MIBVehiclePropertyTable properties) {
        MIBLog.logEnter(TAG);

        MIBListener mibListener = MIBManager.getInstance().getListener();
        if (mibListener != null) {
            MIBVehicleTable vehiclesCopy = vehicles.copy();
            MIBListener.logOnVehicleUpdated(this, properties, vehiclesCopy);
            try {
                mibListener.onVehicleUpdated(this, properties, vehiclesCopy);
            } catch (Exception e) {
                MIBLog.logErrorThrowable(TAG, "Client code exception", e);
            }
        }
        // Runs after the listener call whether or not a listener is set, so pending sync-data
        // requests are settled on every update, including proximity-only ones from
        // changeProximity.
        if (checkSyncDataRequest(false)) {
            // Save sync data to cache unless the pending sync data request failed
            if (syncData != null && getMibLockState() != LockState.UNKNOWN) {
                syncData.storeToCache(getTransceiverID());
            }
        }
    }

    static MIBVehicle findVehicle(MIBVehicleTable vehicles, String vehicleCidpu) {
        // Lookup is by cidpu in the table passed in, which may be either static table or a copy.
        return vehicles.lookForVehicleWithCidpu(vehicleCidpu);
    }

    private void setInblueVehicle(Vehicle inblueVehicle) {
        MIBLog.logEnter(TAG);
        this.inblueVehicle = inblueVehicle;
    }

    /**
     * Without BLE scan no vehicle is at proximity: every vehicle not already at NO changes to NO.
     */
    static void clearProximity() {
        MIBLog.logEnter(TAG);
        // Each vehicle changed to NO gets its own update notification and may cancel the current
        // command through changeProximity.
        for (MIBVehicle vehicle : new ArrayList<MIBVehicle>(vehicles.getValues())) {
            if (vehicle.getProximityState() != ProximityState.NO) {
                vehicle.changeProximity(ProximityState.NO);
            }
        }
    }

    private void changeProximity(ProximityState inProximity) {
        MIBLog.logEnter(TAG);
        MIBCommand mibCommand = MIBCommand.getInstance();
        MIBVehicle mibCommandVehicle = mibCommand.getVehicle();
        // Going to NO cancels the current command when no command vehicle is set or when it is
        // this vehicle. A command running for another vehicle is left alone; for example, vehicle
        // A leaving range while B's command runs does not cancel B's command.
        if (inProximity == ProximityState.NO &&
                (mibCommandVehicle == null || mibCommandVehicle.getTransceiverID().equals(getTransceiverID()))) {
            // vehicle end of proximity detection
            MIBLog.logInfo(TAG, "Vehicle not detected anymore, cancel the current command if processing");
            mibCommand.cancelCurrentCommand();
        }

        JSONArray updatedJSON = new JSONArray();
        // The change list carries "inRange" while the table key is Property.proximity. The state
        // is set before notifying, so the listener and checkSyncDataRequest already see the new
        // proximity.
        updatedJSON.put("inRange");
        MIBVehiclePropertyTable properties = new MIBVehiclePropertyTable();
        setProximityState(inProximity);
        properties.put(Property.proximity, inProximity);
        notifyVehicleUpdated(updatedJSON, properties);

    }

    private boolean canProcessCommand(MIBCommand.ActionType inActionType, boolean inIsRetry) {
        MIBLog.logEnter(TAG);
        MIBCommand      mibCommand  = MIBCommand.getInstance();

        // Each rejection first notifies the command as sent, then reports the error: retries
        // through handleCommandFailed, first attempts through notifyCommandProcessed with ERROR.
        if (!MIBBleManager.getInstance().isBluetoothEnabled()) {
            MIBException exception = new MIBException(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE);
            MIBLog.logError(TAG, "Cannot process command, BLE seems to not be enabled on device");
            mibCommand.notifyCommandSent( this, inActionType);
            if (inIsRetry) {
                mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, exception);
            } else {
                mibCommand.notifyCommandProcessed(this, inActionType, MIBCommand.CommandStatus.ERROR, exception);
            }
            return false;
        }

        // Rejects only while a scan is running. With proximity UNKNOWN and a scan running, the
        // command fails with BLE_SCAN_NOT_RUNNING; with no scan it passes, so sendCommand can
        // start one.
        if (getProximityState() != ProximityState.YES && MIBBleManager.getInstance().isScanning()) {
            MIBException exception = new MIBException(MIBError.Name.BLE_SCAN_NOT_RUNNING);
            MIBLog.logError(TAG, "Cannot process command, scan is running and vehicle is not detected");
            mibCommand.notifyCommandSent( this, inActionType);
            if (inIsRetry) {
                mibCommand.handleCommandFailed(this, MIBCommand.CommandStatus.ERROR, exception);
            } else {
                mibCommand.notifyCommandProcessed(this, inActionType, MIBCommand.CommandStatus.ERROR, exception);
            }
            return false;
        }

        return true;
    }

    void runCommand(MIBCommand.ActionType inActionType, final boolean inIsRetry) {
        MIBLog.logEnter(TAG);
        MIBCommand.getInstance().clearDelayedAction();
        Date now = new Date();
        MIBKey mibVehicleKey = getMibKey();
        MIBError.Name errorName = MIBError.Name.UNKNOWN_ERROR;
        // errorStatus stays OK unless a check below sets it; the finally block reports only non-OK
        // statuses.
        MIBCommand.CommandStatus errorStatus = MIBCommand.CommandStatus.OK;
        MIBCommand.getInstance().setActionType(inActionType);

        // Returns before the try block, so when the library is not ready the finally block does
        // not run and nothing is started or reported.
        if (!MIBManager.isInBlueLibReady()) {
            return;
        }
        InBlueLib inblueLib = com.obvobex.sdk.MIBManager.getInBlueLib();
        final MIBCommand mibCommand = MIBCommand.getInstance();
        final MIBCommand currentCommand = MIBCommand.getInstance();
        // Each early return inside the try still goes through finally, which starts the command
        // and then reports errorName with ERROR status. Checks run in order: key start, key end, a
        // command already in progress, waiting for vehicle ready, and mandatory time
        // synchronization.
        try {
            if (now.before(mibVehicleKey.getStartDate())) {
                errorName = MIBError.Name.KEY_NOT_YET_AVAILABLE;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            }
            if (now.after(mibVehicleKey.getEndDate())) {
                errorName = MIBError.Name.KEY_IS_EXPIRED;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            }
            if (mibCommand.isInProgress()) {
                errorName = MIBError.Name.CMD_ALREADY_PROCESSING;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            }
            if (mibCommand.isWaitingForVehicleReady()) {
                errorName = MIBError.Name.MUST_WAIT_VEHICLE_READY;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            }
            if (getTimeSynchroManager().isSynchroMandatory()) {
                errorName = MIBError.Name.TRX_DESYNCHRONIZED;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            }
            // with ignition on the command is still sent, the error is not reported here
            if (this.getMibIgnitionState() == IgnitionState.ON && !mibCommand.isSynchroRequested()) {
                errorName = MIBError.Name.IGNITION_ON;
                errorStatus = MIBCommand.CommandStatus.ERROR;
            }
            CommunicationState mibVehicleCommunicationState = getMibCommunicationState();
            MIBLog.logDebug(TAG, "Inblue communication state before command: " + mibVehicleCommunicationState.name());
            if (mibVehicleCommunicationState != CommunicationState.IN_RANGE) {
                MIBLog.logWarn(TAG, "Inblue communication is not in the IN_RANGE awaited state before the command.");
            }
            // UNAVAILABLE stops before sending. NOT_IN_RANGE records TRX_CNX_NO_BLE but still
            // falls through to the library call, and that failure is reported afterwards in
            // finally, replacing an earlier IGNITION_ON.
            switch (mibVehicleCommunicationState) {
                case UNAVAILABLE:
                    errorName = MIBError.Name.TRX_CNX_UNAVAILABLE;
                    errorStatus = MIBCommand.CommandStatus.ERROR;
                    return;
                case NOT_IN_RANGE:
                    errorName = MIBError.Name.TRX_CNX_NO_BLE;
                    errorStatus = MIBCommand.CommandStatus.ERROR;
                    break;
                default:
                    break;
            }

            // The library call is skipped only when simulation is both mandatory and active; that
            // case is answered by the delayed failure in finally.
            if ((!MIBVehicleTimeSynchroInblueMock.isSimulationMandatory()) ||
                    (!MIBVehicleTimeSynchroInblueMock.isSimulationActive())) {
                // Only LOCK and UNLOCK reach the library; any other action type is reported as
                // UNKNOWN_COMMAND.
                switch (inActionType) {
                    case LOCK:
                        inblueLib.lock(getInblueVehicle());
                        break;
                    case UNLOCK:
                        inblueLib.unlock(getInblueVehicle());
                        break;
                    default:
                        errorName = MIBError.Name.UNKNOWN_COMMAND;
                        MIBLog.logError(TAG, "Unknown command: " + inActionType.name());
                        errorStatus = MIBCommand.CommandStatus.ERROR;
                        break;
                }
            }
        } finally {
            // The command is started even when a check failed, so the failure below is reported
            // against a started command for this vehicle and action.
            currentCommand.start(this, inActionType);
            // True only on the BLE-ready path of sendCommand, where no sent notification has been
            // issued yet.
            if (inIsRetry) {
                currentCommand.notifyCommandSent( this, inActionType);
            }
            if (MIBVehicleTimeSynchroInblueMock.isSimulationMandatory() &&
                    MIBVehicleTimeSynchroInblueMock.isSimulationActive()) {
                // With mandatory, active simulation the failure is TRX_DESYNCHRONIZED after 2000
                // ms, replacing any errorName set above.
                new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        currentCommand.handleCommandFailed(MIBVehicle.this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.TRX_DESYNCHRONIZED));
                    }
                }, 2000);
            } else if ((errorStatus != MIBCommand.CommandStatus.OK) && !errorName.name().equals(MIBError.Name.IGNITION_ON.name())) {
                currentCommand.handleCommandFailed(this, errorStatus, new MIBException(errorName));
            }
        }
    }
}
