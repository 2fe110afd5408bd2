/*
 * Wraps a BleScanning instance: each device it reports is turned into a new InBlueTrx and
 * republished on trxSubject, and its scan errors are forwarded on errorSubject. initialize must
 * run before devices flow, because it initialises BleScanning and makes both subscriptions. Start
 * and stop calls reach BleScanning only when its enabled flag shows a change is needed. A
 * definitive stop sets a flag that DeviceInRange reads to hold back restart requests.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleConnectivityEvent;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleDevice;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleScanning;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * This class is used to scan around for BLE devices.
 */
public final class DeviceScanning {

    //************************************************************************************************
    //                                          ATTRIBUTES                                            *
    //************************************************************************************************

    // Private attributes

    private static final String logTag = "IBL/DeviceScan";
    /**
     * Set only by stopScanning(true) and cleared only by startScanning(true).
     */
    private boolean scanningStopped = false;
    private final PublishSubject<InBlueTrx> trxSubject;
    private final PublishSubject<InBlueComLib.Error> errorSubject;
    private final BleScanning bleScanning;
    /**
     * Subscription work and delivery to bleDeviceObserver run on separate pools, so InBlueTrx
     * creation and trxSubject emission happen off the subscribing thread.
     */
    private final Scheduler deviceSubscribeScheduler = Schedulers.from(Executors.newFixedThreadPool(4));
    private final Scheduler deviceObserveScheduler = Schedulers.from(Executors.newFixedThreadPool(4));
    private Disposable deviceDisposable;
    private Disposable errorDisposable;



    /**
     * Observer used for BLE devices notifications.
     */
    private final Observer<BleDevice> bleDeviceObserver = new Observer<BleDevice>() {
        // One observer instance serves every subscription; onSubscribe keeps the latest disposable
        // so that subscribeDevices can dispose it.
        @Override
        public void onSubscribe(Disposable d) {
            deviceDisposable = d;
        }

        @Override
        public void onNext(BleDevice bleDevice) {
            // A new InBlueTrx is made for each reported BleDevice, so consumers receive a distinct
            // object each time.
            InBlueTrx device = new InBlueTrx(bleDevice);
            trxSubject.onNext(device);
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(logTag, "Error in BleDevice Observer, resubscribing");
            // Errors and completion both lead to a fresh subscription, so the device stream
            // restarts instead of ending.
            subscribeDevices();
        }

        @Override
        public void onComplete() {
            subscribeDevices();
        }
    };

    //************************************************************************************************
    //                                       PRIVATE METHODS                                          *
    //************************************************************************************************


    private void subscribeDevices() {
        if (bleScanning != null) {

            // Each call, including resubscribing after an error or completion, reuses the same
            // two 4-thread pools, and replaces the previous subscription.
            if (deviceDisposable != null) {
                deviceDisposable.dispose();
            }
            bleScanning.getDevicesObservable()
                    .subscribeOn(deviceSubscribeScheduler)
                    .observeOn(deviceObserveScheduler)
                    .subscribe(bleDeviceObserver);
        }
    }

    private void subscribeScanErrors() {
        if (bleScanning != null) {
            if (errorDisposable != null) {
                errorDisposable.dispose();
            }
            // Errors and completion are forwarded as well. Once the source terminates,
            // errorSubject terminates too, and later subscribers receive only that terminal event.
            errorDisposable = bleScanning.scanBleScanErrorObserver()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(errorSubject::onNext, errorSubject::onError, errorSubject::onComplete);
        }
    }

    /**
     * Package-private; DeviceInRange uses it to suppress scan restart requests after a definitive
     * stop.
     */
    boolean isScanningStopped() {
        return scanningStopped;
    }


    //************************************************************************************************
    //                                       CONSTRUCTORS                                           *
    //************************************************************************************************
    public DeviceScanning() {
        this.trxSubject = PublishSubject.create();
        this.errorSubject = PublishSubject.create();
        this.bleScanning = new BleScanning();
    }


    //************************************************************************************************
    //                                        PUBLIC METHODS                                         *
    //************************************************************************************************

    public void finalize(Context context) {
        // An ordinary method taking a Context, not an override of Object.finalize(), so it runs
        // only when called explicitly.
        if (bleScanning != null) {
            bleScanning.finalize(context);
        }
    }

    public BleScanning getBleScanning() {
        return this.bleScanning;
    }

    public Observable<InBlueTrx> getTrxPublishSubject() {
        return this.trxSubject;
    }



    public void initialize(Context context) {
        if (bleScanning != null) {
            bleScanning.initialize(context);
            // BleScanning is initialised before the subscriptions are made; calling initialize
            // again disposes and replaces both subscriptions.
            subscribeDevices();
            subscribeScanErrors();
        }
    }

    /**
     * DeviceInRange treats a reached threshold as busy and stops timing out devices while it
     * holds.
     */
    public boolean isScanningBlocked() {
        return bleScanning != null && bleScanning.isThresholdReached();
    }

    public boolean isScanningEnabled() {
        return bleScanning != null && bleScanning.isBleScanningEnabled();
    }

    /**
     * Passes BleScanning's own stream through; each DeviceInRange subscribes to it when
     * constructed.
     */
    public Observable<BleConnectivityEvent> onBleConnectivityEventPublishSubject() {
        return this.bleScanning.getOnBleConnectivityEventPublishSubject();
    }


    public Observable<InBlueComLib.Error> onScanErrorPublishSubject() {
        return this.errorSubject;
    }

    public void restartScanning() {
        if (bleScanning != null) {
            bleScanning.restartScanning();
        }
    }

    public void setScanBeaconFilter(ArrayList<String> beaconFilter) {
        if (bleScanning != null) {
            bleScanning.setScanBeaconFilter(beaconFilter);
        }
    }

    public void setScanFilter(String spCodeAlarm, ArrayList<String> spCodePassiveEntry) {
        if (bleScanning != null) {
            bleScanning.setScanFilter(spCodeAlarm, spCodePassiveEntry);
        }
    }

    public  void startScanning() {
        startScanning(false);
    }



    /**
     * The stopped flag is cleared even when scanning is already enabled, but BleScanning is
     * called, with the reset flag, only when it is not scanning.
     */
    public void startScanning(boolean shouldResetCounter) {
        if (shouldResetCounter) {
            scanningStopped = false;
        }
        if (bleScanning != null && !bleScanning.isBleScanningEnabled()) {
            bleScanning.startScanning(shouldResetCounter);
        }
    }

    public void stopScanning() {
        stopScanning(false);
    }

    /**
     * In the same way, the definitive flag is set even if scanning is already off, and BleScanning
     * is called only while it is scanning.
     */
    public void stopScanning(boolean definitiveStop) {
        if (definitiveStop) {
            scanningStopped = true;
        }
        if (bleScanning != null && bleScanning.isBleScanningEnabled()) {
            bleScanning.stopScanning(definitiveStop);
        }
    }
}
