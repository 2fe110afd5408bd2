/*
 * Tracks whether one InBlueDevice is in range, in connection or gone by combining a last-seen
 * timestamp, a repeating one-second timer, transport protocol events from a connection, and BLE
 * on/off events from a DeviceScan. Each status change is written to the device, and the device is
 * then pushed on the device observable. The busy observable fires at most once per quiet spell,
 * after the device has gone unseen for a while but before it is declared out of range. The
 * constructor subscribes to BLE states at once; startRangeTimer starts the timer, and
 * subscribeTransportEvents feeds connection events that also refresh the last-seen time.
 */
package com.jallazo.inblue.communication.vehicle.sdk.devices;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleConnectivityEvent;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

/**
 * This class manages the device proximity state based on last seen value and transport events
 */
public class DeviceRangeMonitor {

    /**
     * Once a device has gone this long unseen and is not busy, it is marked NOT_IN_RANGE.
     */
    private static final int NOT_SEEN_TIMEOUT_MS = 5000;
    /**
     * At this age a single busy notification is sent, so the busy signal comes at least a second
     * before the out-of-range one.
     */
    private static final int BUSY_THRESHOLD_MS = 4000;
    private static String TAG = "InBlueC.DeviceInRange";
    private InBlueDevice device;
    /**
     * Monotonic time from System.nanoTime, refreshed by resetLastSeen; each timer tick subtracts
     * it from the current time.
     */
    private long lastSeenNanos;
    private Disposable timerDisposable;
    private Disposable tpEventDisposable;
    private PublishSubject<Boolean> busySubject;
    /**
     * Limits busySubject to one emission between resets; resetLastSeen clears it.
     */
    private boolean busyNotified = false;
    private PublishSubject<InBlueDevice> deviceSubject;
    /**
     * BLE_DISABLED sets this false, which turns startRangeTimer into a no-op until BLE_ENABLED
     * arrives.
     */
    private boolean bleEnabled = true;
    private DeviceScan scanner;

    /**
     * Both subjects must exist and scanner must be set before subscribeBleState runs, because it
     * calls scanner.getScanStates() and a BLE_DISABLED event emits on deviceSubject.
     */
    public DeviceRangeMonitor(InBlueDevice device, DeviceScan scanner) {
        this.busySubject = PublishSubject.create();
        this.deviceSubject = PublishSubject.create();
        resetLastSeen();
        this.device = device;
        this.scanner = scanner;
        subscribeBleState();
    }

    /**
     * Connected, paired and connecting map to IN_CONNECTION; disconnect and packet timeout leave
     * the device IN_RANGE; an OS connection error maps to NOT_IN_RANGE; any other event maps to
     * UNAVAILABLE.
     */
    private InBlueDevice.Status toStatus(InBlueConnection.TransportProtocolEvent event) {

        switch (event) {
            case CONNECTED:
                return InBlueDevice.Status.IN_CONNECTION;
            case DISCONNECTED:
                return InBlueDevice.Status.IN_RANGE;
            case OS_CONNECTION_ERROR:
                return InBlueDevice.Status.NOT_IN_RANGE;
            case RCV_PACKET_TIMEOUT:
                return InBlueDevice.Status.IN_RANGE;
            case PAIRED:
                return InBlueDevice.Status.IN_CONNECTION;
            case CONNECTING:
                return InBlueDevice.Status.IN_CONNECTION;
            default:
                return InBlueDevice.Status.UNAVAILABLE;
        }
    }

    /**
     * Runs on timer ticks with the elapsed milliseconds. In the busy case, updateRange(false) only
     * resets the clock, so a connecting device never times out.
     */
    private void checkNotSeenFor(long notSeenMs) {
        boolean communicationIsBusy;
        // We consider that a device is busy when we are in connection
        if (InBlueDevice.Status.IN_CONNECTION.equals(getDeviceStatus())) {
            communicationIsBusy = true;
        } else {
            // While the scanner's restarts are used up, idleness is ignored in the same way.
            communicationIsBusy = scanner.isMaxRestartReached();
        }

        LogManager.d(TAG, "Device with Cidpu " + (device != null ? device.getCidpu() : "") + " (Not seen for " + notSeenMs + "ms) and communicationIsBusy = " + Boolean.toString(communicationIsBusy));

        // Example: not busy, notSeenMs 4300, busyNotified false and no scan requested gives one
        // busy emission; a later tick at about 5300 ms marks the device NOT_IN_RANGE and stops the
        // timer.
        if (communicationIsBusy) {
            updateRange(false);
        } else if (notSeenMs >= NOT_SEEN_TIMEOUT_MS) {
            updateRange(true);
        } else if (notSeenMs >= BUSY_THRESHOLD_MS && !busyNotified && !scanner.isScanRequested()) {
            busyNotified = true;
            busySubject.onNext(true);
        }
    }

    private void setCurrentStatus(final InBlueDevice.Status status) {
        if (device != null) {
            LogManager.d(TAG, "setCurrentStatus(), new status = " + status.name());
            device.setStatus(status);
        }
    }

    /**
     * True stops the timer, marks NOT_IN_RANGE and emits the device. False only refreshes the
     * timestamp and rearms the busy flag, leaving the status as it is.
     */
    private void updateRange(boolean outOfRange) {
        if (outOfRange) {
            if (timerDisposable != null) {
                timerDisposable.dispose();
            }
            setCurrentStatus(InBlueDevice.Status.NOT_IN_RANGE);
            emitDevice();
        } else {
            resetLastSeen();
        }
    }

    private InBlueDevice.Status getDeviceStatus() {
        return device != null ? device.getStatus() : InBlueDevice.Status.UNAVAILABLE;
    }

    /**
     * Observable.timer emits only once, so each tick disposes its own subscription and chains a
     * fresh one-second timer to get a repeating tick. onSubscribe keeps the newest disposable in
     * timerDisposable so other methods can stop the chain.
     */
    private Observer<Long> createTimerObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                timerDisposable = d;
            }

            @Override
            public void onNext(Long value) {
                timerDisposable.dispose();
                // The replacement timer is subscribed before the check, so if checkNotSeenFor
                // decides the device is out of range, it disposes this new timer through
                // timerDisposable and the chain ends.
                createTimer()
                        .subscribe(createTimerObserver());
                long notSeen = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastSeenNanos);
                // Gaps of one second or less are skipped, so no check runs right after a reset.
                if (notSeen > 1000) {
                    checkNotSeenFor(notSeen);
                }

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Every transport event is mapped to a status, and only a real change is written and emitted.
     * The last-seen time is reset for every event, changed or not.
     */
    private Observer<InBlueConnection.TransportProtocolEvent> createTpEventObserver() {
        return new Observer<InBlueConnection.TransportProtocolEvent>() {

            @Override
            public void onSubscribe(Disposable d) {
                tpEventDisposable = d;
            }

            @Override
            public void onNext(InBlueConnection.TransportProtocolEvent tpEvent) {
                InBlueDevice.Status currentStatus = getDeviceStatus();
                // getDeviceStatus already returns UNAVAILABLE when there is no device, so null
                // here only comes from a device reporting a null status.
                if (currentStatus == null) {
                    // This is an invalid state
                    LogManager.d(TAG, "Status is going to: " + toStatus(tpEvent).name());
                    setCurrentStatus(toStatus(tpEvent));
                    emitDevice();
                } else {
                    if (currentStatus != toStatus(tpEvent)) {
                        LogManager.d(TAG, "Status is switching from " + currentStatus.name() + " to " + toStatus(tpEvent).name());
                        setCurrentStatus(toStatus(tpEvent));
                        emitDevice();
                    }
                }
                resetLastSeen();

            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "getTpEventObserver error: " + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Every status except NOT_IN_RANGE and UNAVAILABLE counts as in range, IN_CONNECTION included.
     */
    private boolean isInRange() {
        InBlueDevice.Status status = getDeviceStatus();
        return !(status == InBlueDevice.Status.NOT_IN_RANGE || status == InBlueDevice.Status.UNAVAILABLE);
    }

    private void emitDevice() {
        if (device != null) {
            deviceSubject.onNext(device);
        }
    }

    /**
     * Besides restarting the clock, this rearms the one-shot busy notification.
     */
    private void resetLastSeen() {
        busyNotified = false;
        this.lastSeenNanos = System.nanoTime();
    }

    /**
     * Emits a single value after one second on RxJava's default computation scheduler.
     */
    private Observable<Long> createTimer() {
        return Observable.timer(1000, TimeUnit.MILLISECONDS);
    }

    /**
     * The clock is reset and any earlier connection's subscription is dropped before subscribing;
     * the new disposable is stored through the observer's onSubscribe.
     */
    public void subscribeTransportEvents(InBlueConnection connection) {
        resetLastSeen();
        if (tpEventDisposable != null) {
            tpEventDisposable.dispose();
            tpEventDisposable = null;
        }
        connection.tpEvents()
                .subscribe(createTpEventObserver());
    }

    /**
     * The new device takes on the old device's status, so status-based checks carry on across the
     * swap; with no previous device, the new one keeps its own status.
     */
    public void setDevice(InBlueDevice device) {
        if (this.device != null) {
            device.setStatus(this.device.getStatus());
        }
        this.device = device;
    }

    public InBlueDevice getDevice() {
        return device;
    }

    /**
     * Two monitors are equal when they watch equal devices; a monitor with no device equals only
     * itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DeviceRangeMonitor other = (DeviceRangeMonitor) obj;
        return device != null && device.equals(other.getDevice());
    }

    public Observable<Boolean> getBusyObservable() {
        return busySubject;
    }

    public Observable<InBlueDevice> getDeviceObservable() {
        return deviceSubject;
    }

    /**
     * BLE_DISABLED marks the device NOT_IN_RANGE and stops the timer through updateRange(true),
     * which also emits the device before the explicit emitDevice call.
     */
    public void subscribeBleState() {
        scanner.getScanStates().subscribe(new Observer<BleConnectivityEvent>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BleConnectivityEvent bleScanEvent) {
                switch (bleScanEvent) {
                    case BLE_ENABLED:
                        bleEnabled = true;
                        break;
                    case BLE_DISABLED:
                        bleEnabled = false;
                        setCurrentStatus(InBlueDevice.Status.NOT_IN_RANGE);
                        updateRange(true);
                        emitDevice();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Acts only while BLE is enabled. A device that is neither in range nor in connection is set
     * IN_RANGE, gets a new timer in place of any old one, and is emitted; otherwise only the clock
     * is refreshed. Example: NOT_IN_RANGE becomes IN_RANGE and starts ticking, while IN_RANGE just
     * has its last-seen time reset.
     */
    public void startRangeTimer() {
        if (bleEnabled) {
            resetLastSeen();
            if (!isInRange() && !device.getStatus().equals(InBlueDevice.Status.IN_CONNECTION)) {
                setCurrentStatus(InBlueDevice.Status.IN_RANGE);
                if (timerDisposable != null) {
                    timerDisposable.dispose();
                }
                createTimer()
                        .subscribe(createTimerObserver());
                emitDevice();
            }
        }
    }

    @Override
    public String toString() {
        return "[ device = " + device + " ]";
    }
}
