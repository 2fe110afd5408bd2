/*
 * Tracks whether one InBlueTrx is still in range and keeps its status in step. update() records
 * each sighting by resetting an activity clock; when the device was out of range it also sets
 * IN_RANGE and starts a chain of one-second timers. On each tick the idle time is measured, and
 * unless a connection is in progress or scanning is blocked, the device first gets a scan restart
 * request and is then declared NOT_IN_RANGE. Transport events from the connection given to
 * setConnection, and BLE on/off events from DeviceScanning, also change the status. Status changes
 * are pushed on statusSubject and restart requests on restartSubject.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleConnectivityEvent;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

/**
 * DeviceInRange class : trigger the device's bluetooth status update event if
 * local device has been removed from range during regular interval
 */
public class DeviceInRange {

    //************************************************************************************************
    //                                          ATTRIBUTES                                            *
    //************************************************************************************************

    // Private attributes
    private long lastActivityNanos;
    /**
     * Set when a restart request is emitted, so only one is sent per idle stretch;
     * resetActivityTimer clears it.
     */
    private boolean restartRequested = false;
    /**
     * Cleared by BLE_DISABLED and set by BLE_ENABLED; while it is false, update() ignores
     * sightings.
     */
    private boolean bleEnabled = true;
    private PublishSubject<Boolean> restartSubject;
    private PublishSubject<InBlueTrx> statusSubject;
    private InBlueTrx inBlueDevice;
    /**
     * Holds the current link of the timeout timer chain; disposing it stops idle checks until
     * update() starts a new chain.
     */
    private Disposable timeoutDisposable;
    private Disposable tpEventDisposable;
    private DeviceScanning deviceScanning;
    private static String logTag = "IBL/DeviceInRange";
    private static final int notInRangeThresholdMs = 5000;
    /**
     * With ticks about every second, a silent device gets a restart request around 4 s after its
     * last activity and is marked NOT_IN_RANGE around 5 s.
     */
    private static final int idleThresholdMs = 4000;

    //************************************************************************************************
    //                                         CONSTRUCTORS                                           *
    //************************************************************************************************

    public DeviceInRange(InBlueTrx inBlueDevice, DeviceScanning deviceScanning) {
        this.restartSubject = PublishSubject.create();
        this.statusSubject = PublishSubject.create();
        // Starts the activity clock; no timeout chain runs yet, because only update() starts one.
        this.resetActivityTimer();
        this.inBlueDevice = inBlueDevice;
        this.deviceScanning = deviceScanning;
        subscribeDeviceBleObserver();
    }

    //************************************************************************************************
    //                                       PRIVATE METHODS                                          *
    //************************************************************************************************

    /**
     * Update InBlueTrx status from connection event received on tp
     *
     * @param tpEvent : TransportEvent during connection process
     * @return InBlueTrx.Status : corresponding InBlueTrx status to tpEvent for device
     */
    private InBlueTrx.Status statusFromEvent(InBlueConnection.TransportProtocolEvent tpEvent) {
        // Connecting, connected and paired all map to IN_CONNECTION, which suspends idle checks. A
        // GATT error maps to out of range, a packet timeout or a disconnect leaves the device
        // IN_RANGE, and any other event maps to UNAVAILABLE.
        switch (tpEvent) {
            case CONNECTING:
                return InBlueTrx.Status.IN_CONNECTION;
            case CONNECTED:
                return InBlueTrx.Status.IN_CONNECTION;
            case PAIRED:
                return InBlueTrx.Status.IN_CONNECTION;
            case GATT_ERROR:
                return InBlueTrx.Status.NOT_IN_RANGE;
            case RCV_PACKET_TIMEOUT:
                return InBlueTrx.Status.IN_RANGE;
            case DISCONNECTED:
                return InBlueTrx.Status.IN_RANGE;
            default:
                return InBlueTrx.Status.UNAVAILABLE;
        }
    }

    /**
     * Check how long the device has not been seen and update its range state
     *
     * @param idleTime    Int : idle time for corresponding device
     */
    private void checkIdleTime(long idleTime) {
        // A device in IN_CONNECTION is treated as busy and is never timed out here.
        boolean communicationIsBusy = InBlueTrx.Status.IN_CONNECTION.equals(this.currentStatus());
        if (!communicationIsBusy) {
            // While scanning is blocked, idleness is ignored in the same way.
            communicationIsBusy = deviceScanning.isScanningBlocked();
        }

        LogManager.v(logTag, "Device with Cidpu " + (inBlueDevice != null ? inBlueDevice.getCidpu() : "") +
                " (Not seen for " + idleTime + "ms) and communicationIsBusy = " + Boolean.toString(communicationIsBusy));

        // When busy, the clock is reset on every tick, so idle time restarts from zero once the
        // connection or the block ends.
        if (communicationIsBusy) {
            handleRangeState(false);
        } else {
            // For example, an idle time of 5200 ms gives NOT_IN_RANGE. At 4300 ms, with no earlier
            // request and scanning not definitively stopped, one restart request is emitted. At
            // 3000 ms nothing happens.
            if (idleTime >= notInRangeThresholdMs) {
                handleRangeState(true);

            } else if (idleTime >= idleThresholdMs && !restartRequested && !deviceScanning.isScanningStopped()) {
                restartRequested = true;
                restartSubject.onNext(true);
            }
        }
    }

    /**
     * Update the InBlueTrx status
     *
     * @param status : New InBlueTrx status
     */
    private void applyStatus(InBlueTrx.Status status) {
        if (inBlueDevice != null) {
            LogManager.d(logTag, "setCurrentStatus(), new status = " + status.name());
            inBlueDevice.setStatus(status);
        }
    }

    /**
     * Handle the range state
     *
     * @param isNotInRange: Boolean value : true if device not in range, false otherwise
     */
    private void handleRangeState(boolean isNotInRange) {
        if (isNotInRange) {
            // Disposes the timer link that the timeout observer created in this same tick, which
            // ends the idle-check chain until update() restarts it.
            if (timeoutDisposable != null) {
                timeoutDisposable.dispose();
            }
            this.applyStatus(InBlueTrx.Status.NOT_IN_RANGE);
            emitStatusUpdate();
        } else {
            // Treating an in-range result as fresh activity also clears restartRequested.
            this.resetActivityTimer();
        }
    }

    // * Getter *
    private InBlueTrx.Status currentStatus() {
        return this.inBlueDevice != null ? inBlueDevice.getStatus() : InBlueTrx.Status.UNAVAILABLE;
    }

    private Observer<Long> createTimeoutObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Each chained subscription stores its disposable here, replacing the previous
                // link.
                timeoutDisposable = d;
            }

            @Override
            public void onNext(Long time) {
                // Launch a next step of timer
                timeoutDisposable.dispose();
                // The next timer is subscribed before the idle check so that
                // handleRangeState(true) disposes this new link and stops the chain; otherwise the
                // chain keeps ticking every second.
                createTimer().subscribe(createTimeoutObserver());
                long elapsed = System.nanoTime() - lastActivityNanos;
                long idleTimeMs = TimeUnit.NANOSECONDS.toMillis(elapsed);
                // Ticks within about one second of the last activity are skipped, for example
                // right after a reset.
                if (idleTimeMs > 1000) {
                    checkIdleTime(idleTimeMs);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(logTag, "Timeout observable error: " + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        };
    }

    private Observer<InBlueConnection.TransportProtocolEvent> createTpEventObserver() {
        return new Observer<InBlueConnection.TransportProtocolEvent>() {

            @Override
            public void onSubscribe(Disposable d) {
                tpEventDisposable = d;
            }

            @Override
            public void onNext(InBlueConnection.TransportProtocolEvent event) {

                // A null status from the device counts as a change, so the first event sets and
                // publishes a status.
                InBlueTrx.Status currentStatus = currentStatus();

                if (currentStatus == null) {
                    LogManager.d(logTag, "Status is going to: " +
                            statusFromEvent(event).name());

                    DeviceInRange.this.applyStatus(statusFromEvent(event));
                    emitStatusUpdate();

                } else if (currentStatus != statusFromEvent(event)) {

                    // For example, DISCONNECTED while IN_CONNECTION switches the status to
                    // IN_RANGE and publishes the device.
                    LogManager.d(logTag, "Status is switching from " + currentStatus.name() +
                            " to " + statusFromEvent(event).name());
                    DeviceInRange.this.applyStatus(statusFromEvent(event));
                    emitStatusUpdate();
                }

                // Any transport event counts as activity, even one that leaves the status
                // unchanged.
                DeviceInRange.this.resetActivityTimer();
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(logTag, "getTpEventObserver error: " + e.getMessage());
            }

            @Override
            public void onComplete() {

                // not applicable
            }
        };
    }

    /**
     * @return Boolean : true if InblueTrx has a valid status
     */
    private boolean isInRange() {
        InBlueTrx.Status currentStatus = currentStatus();
        return currentStatus != InBlueTrx.Status.NOT_IN_RANGE
                && currentStatus != InBlueTrx.Status.UNAVAILABLE;
    }

    private void emitStatusUpdate() {
        if (this.inBlueDevice != null) {
            // Publishes the device object itself, so subscribers read the new status from it.
            this.statusSubject.onNext(this.inBlueDevice);
        }
    }

    /**
     * To call when device detected again
     */
    private void resetActivityTimer() {
        this.restartRequested = false;
        this.lastActivityNanos = System.nanoTime();
    }

    private Observable<Long> createTimer() {
        // A single-shot one-second timer; the repeating behaviour comes from re-subscribing in the
        // timeout observer.
        return Observable.timer(1000, TimeUnit.MILLISECONDS);
    }

    //************************************************************************************************
    //                                         PUBLIC METHODS                                         *
    //************************************************************************************************

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other == null || other.getClass() != this.getClass()) {
            return false;
        }

        // Equality follows the wrapped device only, so two trackers of equal devices are equal,
        // while a tracker without a device equals only itself.
        DeviceInRange data = (DeviceInRange) other;

        // Compare associated blen device
        return this.inBlueDevice != null
                && this.inBlueDevice.equals(data.getInBlueDevice());

    }

    public InBlueTrx getInBlueDevice() {
        return this.inBlueDevice;
    }

    /**
     * PublishSubject delivers only what is emitted after subscribing, so listeners must subscribe
     * before requests or updates occur.
     */
    public Observable<Boolean> onRestartScanningPublishSubject() {
        return this.restartSubject;
    }

    public Observable<InBlueTrx> onStatusUpdatePublishSubject() {
        return this.statusSubject;
    }

    public void setConnection(InBlueConnection connection) {
        // The clock is reset first so the switch-over counts as activity. The old transport
        // subscription is disposed before the new one is made, so events from the previous
        // connection no longer change the status; the new observer stores its own disposable in
        // onSubscribe.
        this.resetActivityTimer();
        // Unsubscribe from old connection events
        if (this.tpEventDisposable != null) {
            this.tpEventDisposable.dispose();
            this.tpEventDisposable = null;
        }
        // Add new connection on inBlueDevice
        connection.tpEvents()
                .subscribe(createTpEventObserver());
    }

    /**
     * Set the new InBlue transceiver object
     *
     * @param device : new InBlue transceiver object
     */
    public void setInBlueDevice(InBlueTrx device) {
        if (this.inBlueDevice != null) {
            // The replacement device inherits the previous device's status, so the range state
            // survives swapping the transceiver object.
            device.setStatus(this.inBlueDevice.getStatus());
        }
        this.inBlueDevice = device;
    }

    /**
     * Subscribe the device bluetooth observer
     */
    public void subscribeDeviceBleObserver() {

        deviceScanning.onBleConnectivityEventPublishSubject().subscribe(new Observer<BleConnectivityEvent>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BleConnectivityEvent event) {
                // BLE_ENABLED only allows update() to act again; the status stays NOT_IN_RANGE
                // until the next sighting.
                switch (event) {
                    case BLE_ENABLED:
                        bleEnabled = true;
                        break;
                    case BLE_DISABLED:
                        bleEnabled = false;
                        DeviceInRange.this.applyStatus(InBlueTrx.Status.NOT_IN_RANGE);
                        // Also stops the timeout chain, so no idle checks run while BLE is off.
                        handleRangeState(true);
                        emitStatusUpdate();
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(logTag, "BelConnectivityPublishSuject error: " + e.getMessage());

            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public String toString() {
        return "[ device = " + this.inBlueDevice + " ]";
    }

    public void update() {
        if (bleEnabled) {
            this.resetActivityTimer();
            // A sighting changes the status only when the device was NOT_IN_RANGE or UNAVAILABLE,
            // so a device already in range or connecting keeps its status and its current timer
            // chain.
            if (!this.isInRange() && !(inBlueDevice.getStatus().equals(InBlueTrx.Status.IN_CONNECTION))) {
                this.applyStatus(InBlueTrx.Status.IN_RANGE);
                // Any existing chain is disposed before a new one starts, which avoids two chains
                // ticking in parallel.
                if (timeoutDisposable != null) {
                    timeoutDisposable.dispose();
                }
                createTimer().subscribe(createTimeoutObserver());
                emitStatusUpdate();
            }
        }
    }
}
