/*
 * Runs a repeating pre-authentication loop for a vehicle while it sits at its start position.
 * Every range update from the vehicle records the time of the latest scan. If no loop is running
 * and the vehicle is at the start, the update starts one. Each pass asks the VehicleControl to
 * pre-authenticate and arms a 6.5 s timer whose expiry runs the check again. The loop ends,
 * clearing taskStarted, once the vehicle leaves the start position or no scan has arrived for 8 s.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleControl;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class AccessEventHandler {

    private static final String TAG = "InBlue.AccessEvent";

    /**
     * The check runs every TIMEOUT_MS and ends the loop once MAX_WAIT_MS have passed since the
     * last scan. Example: last scan 7 s before a check, so the loop continues; last scan 8 s or
     * more before it, so the loop stops.
     */
    private static final int TIMEOUT_MS = 6500;
    private static final int MAX_WAIT_MS = 8000;

    private final VehicleControl manager;
    private InternalVehicle vehicle;

    /**
     * Holds only the latest timer's subscription; onNext disposes it before the next pass arms a
     * new timer.
     */
    private Disposable timeoutSubscription;
    /**
     * Keeps later scan updates from starting a second loop alongside a running one; it is cleared
     * only when tryStartTimeout decides to stop.
     */
    private boolean taskStarted = false;
    private long lastScanNanos = 0L;

    public AccessEventHandler(VehicleControl manager, InternalVehicle vehicle) {
        this.manager = manager;
        this.vehicle = vehicle;
        subscribeToScanUpdates();
    }

    private Observer<Long> createTimeoutObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe (Disposable d) {
                timeoutSubscription = d;
            }

            @Override
            public void onNext (Long aLong) {
                LogManager.d(TAG, "AccessEvent timeoutObserver onNext");
                timeoutSubscription.dispose();
                tryStartTimeout();
            }

            @Override
            public void onError (Throwable e) {
                LogManager.d(TAG, "AccessEvent timeoutObserver onError: " + e.getMessage());
            }

            @Override
            public void onComplete () {
            }
        };
    }

    private boolean isVehicleAtStart() {
        return vehicle.isOnStartPosition();
    }

    // Keeps re-arming the timer while the vehicle stays at the start position and scans keep arriving
    private void tryStartTimeout() {
        long now = System.nanoTime();
        // The first pass comes only from a scan update that has just set lastScanNanos, so diffMs
        // starts near zero.
        long diffMs = TimeUnit.NANOSECONDS.toMillis(now - lastScanNanos);
        if (isVehicleAtStart() && diffMs < MAX_WAIT_MS) {
            Observable<Long> timeoutObservable = createTimer();
            timeoutObservable.subscribe(createTimeoutObserver());

            // Called after the next timer is armed, so each pass triggers one pre-authentication,
            // the first right away on the scan that started the loop.
            manager.preAuthenticate(vehicle);
        } else {
            taskStarted = false;
        }
    }

    private void subscribeToScanUpdates() {
        vehicle.getRangeObservable().subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe (Disposable d) {
            }

            @Override
            public void onNext (Boolean b) {
                // Updated on every emission whatever the Boolean value, so any scan update keeps a
                // running loop alive.
                lastScanNanos = System.nanoTime();
                if (!taskStarted && isVehicleAtStart()) {
                    LogManager.d(TAG, "vehicle onScanUpdate: starting the task");
                    taskStarted = true;
                    tryStartTimeout();
                }
            }

            @Override
            public void onError (Throwable e) {
                LogManager.e(TAG, "onScanUpdate Error" + e.getMessage());
            }

            @Override
            public void onComplete () {
            }
        });
    }

    private Observable<Long> createTimer() {
        return Observable.timer(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
}
