package com.obvobex.sdk;

import android.bluetooth.BluetoothAdapter;

/**
 * Ble scans tools 
 */
public class MIBBleManager {
    
    private static String logTag = "MIBBleManager";

    /** The singleton instance */
    private static MIBBleManager _instance;

    /** Observer that periodically refreshes the scan status */
    private DelayedAction _bleStatusObserver;

    /** The current Ble scan status */
    public enum MIBBleScanStatus
    {
        NOT_SET,
        STARTED,
        STOPPED;
    }
    private MIBBleScanStatus _scanStatus = MIBBleScanStatus.NOT_SET;

    private boolean _updateLoopDisabled = false;

    private boolean _scanRequested = false;
    private boolean _scanStoppedByCallingApp = false;

    private boolean _observerPaused = false;
    
    /**
     * Constructor
     */
    private MIBBleManager() {
    }

    /**
     * Disable onUpdate call by InBlueAPI
     */
    private synchronized void disableOnUpdateLoop() {
        MIBLog.logDebug(logTag, "Disable onUpdate loop");
        MIBVehicle.clearProximity();
        // Reads the field once, so the null check and the cancel call act on the same task.
        DelayedAction pendingUpdateTask = this.pendingUpdateTask;
        if (pendingUpdateTask != null) {
            pendingUpdateTask.cancel();
        }
        _updateLoopDisabled = true;
    }


    /**
     * Returns the singleton instance.
     *
     * @return MIBBleManager
     */
    synchronized static MIBBleManager getInstance() {
        // Lazy creation is safe across threads only because the method is static synchronized.
        if (_instance == null)
            _instance = new MIBBleManager();

        return _instance;
    }

    static void clearInstance() {
        // Not synchronized. The next getInstance call builds a fresh manager with NOT_SET status,
        // and the old instance's observer reference is not touched here.
        _instance = null;
    }

    /**
     * Check if ble is currently available
     */
    boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, and that counts as
        // disabled.
        return (adapter != null && adapter.isEnabled());
    }
    
    /**
     * Check if library scanner is running
     */
    boolean isScanning() {
        // Guards getInBlueLib, which this class only calls after isInBlueLibReady.
        if (!MIBManager.isInBlueLibReady())
            return false;

        return MIBManager.getInBlueLib().isScanning();
    }
    
    /**
     * Return true if the ble scan has started
     */
    boolean isScanStarted(){
        return _scanStatus == MIBBleScanStatus.STARTED;
    }
    
    /**
     * Launch the Ble observer that periodically refreshes the scan status
     */
    synchronized void startBleObserver() {
        MIBLog.logEnter(logTag);
        _observerPaused = false;
        // Only one observer exists at a time. A repeated call only clears the pause flag.
        if (_bleStatusObserver != null) {
            MIBLog.logVerbose(logTag, "_bleStatusObserver null");
            return;
        }
        MIBLog.logInfo(logTag, "Launch BLE observer");
        _bleStatusObserver = new DelayedAction(new Runnable() {
            @Override
            public void run() {
                // Runs every 1000 ms. Setting _observerPaused stops rescheduling after the current
                // run, not before it.
                refreshScanStatus();
                if (!_observerPaused) {
                    _bleStatusObserver.reschedule();
                }
            }
        }, 1000L);
    }

    void resetBleObserver() {
        // Dropping the reference makes startBleObserver create a new observer instead of returning
        // early.
        _observerPaused = false;
        _bleStatusObserver = null;
        startBleObserver();
    }

    /**
     * Start ble scan
     *
     * @throws MIBException
     */
    void startScan() throws MIBException {
        MIBLog.logEnter(logTag);
        MIBLog.logInfo(logTag, "Starting BLE scan....");
        // The listener is still notified with no error, so callers get a callback on every
        // request.
        if (_scanStatus == MIBBleScanStatus.STARTED){
            MIBLog.logInfo(logTag, "Scan already started => do nothing");
            notifyListener(null);
            return;
        }
        resetBleObserver();
        // Forced to STOPPED so the next observer refresh sees a change. That change reports
        // STARTED once the library scan runs.
        _scanStatus = MIBBleScanStatus.STOPPED;
        _scanRequested = true;
        _scanStoppedByCallingApp = false;

        // _scanRequested stays true when this throws. A later status change can therefore
        // re-enable the update loop.
        if (!isBluetoothEnabled()) {
            MIBException e = new MIBException(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE);
            MIBLog.logErrorThrowable(logTag, "Cannot start scan because ble is disabled on the device.", e);
            notifyListener(e);
            throw e;
        }
        // Runs before startScan so the skip counter is reset before any update arrives.
        enableOnUpdateLoop();
        if (MIBManager.isInBlueLibReady())
            MIBManager.getInBlueLib().startScan();

    }
    
    /**
     * Stop ble scan
     *
     * @throws MIBException
     */
    void stopScan() throws MIBException {
        MIBLog.logEnter(logTag);
        if (_scanStatus == MIBBleScanStatus.STOPPED){
            MIBLog.logInfo(logTag, "Scan already stopped => do nothing");
            notifyListener(null);
            return;
        }

        // We cannot stop the BLE scan while a command is in progress
        if (MIBCommand.getInstance().isInProgress()) {

            MIBException e = new MIBException(MIBError.Name.CANNOT_STOP_BLE_SCAN_COMMAND_IS_PROCESSING);
            MIBLog.logErrorThrowable(logTag, "Cannot stop scan because a command is processing", e);
            notifyListener(e);
            throw e;
        }
        // We cannot stop the BLE scan while processing a synchronization
        else if (MIBVehicleTimeSynchroManager.isAnySynchroInProgress()) {
            MIBException e = new MIBException(MIBError.Name.CANNOT_STOP_BLE_SCAN_SYNCHRO_IS_PROCESSING);
            MIBLog.logErrorThrowable(logTag, "Cannot stop scan because a synchronization is processing", e);
            notifyListener(e);
            throw e;
        }

        // _scanStatus is not changed here. The observer's last scheduled run refreshes it and
        // notifies the listener.
        _observerPaused = true;
        _scanRequested = false;
        _scanStoppedByCallingApp = true;
        MIBLog.logInfo(logTag, "Stop ble scan");
        if (MIBManager.isInBlueLibReady())
            MIBManager.getInBlueLib().stopScan();
    }
    
    
    /**
     * Stop ble manager thread
     */
    synchronized void stopBleObserver() {
        MIBLog.logEnter(logTag);
        _observerPaused = true;
        if (_bleStatusObserver != null) _bleStatusObserver.cancel();
        _bleStatusObserver = null;
    }



    int _updateIterations = 0;
    /**
     * Check if InBlueAPI onUpdate must be ignored.
     *
     * @return boolean
     */
    synchronized boolean shouldSkipUpdate() {
        // Updates are never skipped while the library is not scanning.
        if (!isScanning())
            return false;

        if (_updateLoopDisabled)
            return true;

        // Capped at 4 so the counter cannot grow. After enabling, calls 1 to 3 return true; the
        // 4th and later return false.
        if (_updateIterations <= 3)
            _updateIterations++;

        if (_updateIterations <= 3) {
            MIBLog.logDebug(logTag, "onUpdate loop ignore iteration number "+_updateIterations);
            return true;
        }
        return false;
    }


    public boolean scanHasBeenStoppedByCallingApp() {
        return _scanStoppedByCallingApp;
    }


    /**
     * Enable InBlueAPI onUpdate call
     */
    private synchronized void enableOnUpdateLoop() {
        MIBLog.logDebug(logTag, "Enable onUpdate loop");
        _updateLoopDisabled = false;
        _updateIterations = 0;
    }

    /**
     * Handle a scan status change and notify the listener
     */
    void handleScanStatusChange(MIBException exception) {

        // Notify the listener even if the status has not changed.
        notifyListener(exception);

        if (isScanning()) {
            MIBLog.logDebug(logTag, "InBlue scan is running");

            if (MIBManager.isInBlueLibReady()) {
                // Restart the InBlue scan
                MIBManager.getInBlueLib().stopScan();
                MIBManager.getInBlueLib().startScan();
            }

            // The loop is re-enabled only for scans the calling app requested, which stopScan
            // clears.
            if (_scanRequested) {
                enableOnUpdateLoop();
            }
        }
        else {
            // Also clears the vehicle proximity and cancels any pending update task.
            disableOnUpdateLoop();
            MIBLog.logDebug(logTag, "InBlue scan is not running");
        }

        if (isBluetoothEnabled()) {
            MIBLog.logDebug(logTag, "BLE enabled on the smartphone");
        }
        else {
            MIBLog.logDebug(logTag, "BLE disabled on the smartphone");
        }
    }


    /**
     * Notify the listener of Ble scan status change
     */
    void notifyListener(MIBException exception) {
        // Notify listener
        MIBListener listener = MIBManager.getInstance().getListener();
        if (listener != null) {
            try {
                // Client exceptions are caught so the observer run continues. The log call below
                // still runs.
                listener.onBleScanStatus(_scanStatus, exception);
            } catch(Exception ex) {
                MIBLog.logErrorThrowable(logTag, "Client code exception", ex);
            }

            MIBListener.logOnBleScanStatus(_scanStatus, exception);
        }
    }

    /**
     * Pending update task, cancelled when the onUpdate loop is disabled
     */
    DelayedAction pendingUpdateTask = null;
    void refreshScanStatus() {
        MIBLog.logEnter(logTag);
        // Determine the current scan status according to
        // - the underlying InBlue scan status
        // - the current vehicle proximity status
        // - vehicle synchronisation and command status

        MIBBleScanStatus newStatus = MIBBleScanStatus.STOPPED;

        // Keep the current status while a vehicle is in proximity and a
        // synchronisation or a command is in progress.
        if (   _scanStatus == MIBBleScanStatus.STARTED
            && isBluetoothEnabled()
            && MIBVehicle.isAnyVehicleInProximity()
            && (   MIBVehicleTimeSynchroManager.isAnySynchroBusy()
                || MIBCommand.getInstance().isInProgress())) {
            return;
        }

        if (    isScanning()
                && isBluetoothEnabled()) {
            newStatus = MIBBleScanStatus.STARTED;
        }

        // If the scan status has changed, then call the update method.

        if (_scanStatus != newStatus) {
            _scanStatus = newStatus;
            handleScanStatusChange(null);
        }
    }
}
