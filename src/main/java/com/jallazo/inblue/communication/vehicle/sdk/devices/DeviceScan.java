/*
 * Wraps a BleScanning instance, turns each scanned BleDevice into a new InBlueDevice on a device
 * subject, and forwards scanner errors on an error subject. resume must be called with a context
 * to initialize the scanner and subscribe both streams; startScan and stopScan then switch
 * scanning on and off. continuousScan records whether the most recent adaptive call was a stop,
 * and DeviceRangeMonitor reads it through isScanRequested.
 */
package com.jallazo.inblue.communication.vehicle.sdk.devices;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleConnectivityEvent;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleScanning;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleDevice;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

public final class DeviceScan {


    private static final String TAG = "InBlueC.DeviceScan";
    private BleScanning bleScanning;
    private PublishSubject<InBlueDevice> deviceSubject;
    private PublishSubject<InBlueComLib.Error> errorSubject;
    private boolean continuousScan;
    private Disposable scanDisposable;
    private Disposable errorDisposable;


    /**
     * When the scan stream completes or fails, this observer resubscribes through restartScan, so
     * the device subject never receives a terminal event from the scanner.
     */
    private Observer<BleDevice> bleDeviceObserver = new Observer<BleDevice>() {
        @Override
        public void onSubscribe(Disposable d) {
            scanDisposable = d;
        }

        @Override
        public void onNext(BleDevice device) {
            InBlueDevice iDevice = new InBlueDevice(device);
            deviceSubject.onNext(iDevice);
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "Error in BleDevice Observer, resubscribing");
            restartScan();
        }

        @Override
        public void onComplete() {
            restartScan();
        }
    };

    public DeviceScan() {
        this.bleScanning = new BleScanning();
        this.deviceSubject = PublishSubject.create();
        this.errorSubject = PublishSubject.create();
        // With continuousScan starting false, isScanRequested reports false until an adaptive
        // stop.
        continuousScan = false;
    }

    /**
     * Each call replaces the previous scan subscription, running on the shared io scheduler.
     */
    private void restartScan() {
        // The same observer instance is reused, so its onSubscribe overwrites scanDisposable with
        // the new subscription after the old one is disposed.
        if (bleScanning != null) {
            if (scanDisposable != null) {
                scanDisposable.dispose();
            }
            bleScanning.getScannedDevices()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(bleDeviceObserver);
        }
    }

    /**
     * Terminal events are forwarded too; once errorSubject receives onError or onComplete, a
     * PublishSubject delivers nothing more, even after a later resubscription here.
     */
    private void subscribeErrors() {
        if (bleScanning != null) {
            if (errorDisposable != null) {
                errorDisposable.dispose();
            }
            errorDisposable = bleScanning.getErrorEvents()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(errorSubject::onNext, errorSubject::onError, errorSubject::onComplete);
        }
    }

    public Observable<InBlueDevice> getDevices() {
        return deviceSubject;
    }

    public void unregisterStateReceiver(Context context) {
        if (bleScanning != null) {
            bleScanning.unregisterStateReceiver(context);
        }
    }

    /**
     * Only passes the package name and whitelist to the scanner; scanning itself begins with
     * startScan.
     */
    public void startScanWithFilter(String packageName, ArrayList<String> whitelist) {
        if (bleScanning != null) {
            bleScanning.configure(packageName, whitelist);
        }
    }

    public void setWhitelist(ArrayList<String> whitelist) {
        if (bleScanning != null) {
            bleScanning.setWhitelist(whitelist);
        }
    }

    /**
     * An adaptive start clears continuousScan even when a scan is already active and startScanning
     * is skipped.
     */
    public void startScan(boolean adaptative) {
        if(adaptative) {
            continuousScan = false;
        }
        if (bleScanning != null && !bleScanning.isScanActive()) {
            bleScanning.startScanning(adaptative);
        }
    }

    /**
     * Initializes the scanner and then rebuilds both subscriptions, disposing the old ones, so
     * repeated calls replace rather than stack them.
     */
    public void resume(Context context) {
        if (bleScanning != null) {
            bleScanning.initialize(context);
            restartScan();
            subscribeErrors();
        }
    }

    /**
     * An adaptive stop sets continuousScan even when no scan is active.
     */
    public void stopScan(boolean adaptative) {
        if(adaptative) {
            continuousScan = true;
        }
        if (bleScanning != null && bleScanning.isScanActive()) {
            bleScanning.stopScanning(adaptative);
        }
    }

    boolean isScanRequested() {
        return continuousScan;
    }

    public boolean isMaxRestartReached() {
        return bleScanning != null ? bleScanning.isMaxRestartReached() : false;
    }

    public boolean isRunning() {
        return bleScanning != null ? bleScanning.isScanActive() : false;
    }

    /**
     * Source of the BLE_ENABLED and BLE_DISABLED events that DeviceRangeMonitor reacts to.
     */
    public Observable<BleConnectivityEvent> getScanStates() {
        return bleScanning.getBleStateEvents();
    }

    public Observable<InBlueComLib.Error> getErrors() {
        return errorSubject;
    }

    public void refreshScan() {
        if (bleScanning != null) {
            bleScanning.restartScanning();
        }
    }

    /**
     * These non-adaptive wrappers leave continuousScan as it is.
     */
    public void startScanning() {
        startScan(false);
    }

    public void stopScanning() {
        stopScan(false);
    }
}
