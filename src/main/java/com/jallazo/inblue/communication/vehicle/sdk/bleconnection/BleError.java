package com.jallazo.inblue.communication.vehicle.sdk.bleconnection;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Turns raw errors into GATT_CNX_LOST when GATT errors last past a 20 s timer or timeouts keep
 * repeating while connecting.
 */
public class BleError {

    private static final String LOG_TAG = "IBL/BleError";

    private Disposable timeoutSubscription;

    private boolean timedOut;
    private int timeoutCount;
    InBlueComLib.ConnectionStatus connectionStatus;

    public BleError() {
        reset();
    }

    private Observable<Long> createTimeoutObservable() {
        return Observable.timer(20000, TimeUnit.MILLISECONDS);
    }

    /**
     * The timer emits once; on that emission the flag is set, so the next OS_CONNECTION_ERROR is escalated.
     */
    private Observer<Long> createTimeoutObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                timeoutSubscription = d;
            }

            @Override
            public void onNext(Long aLong) {
                timeoutSubscription.dispose();
                timedOut = true;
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
     * Cancels any pending timer so a stale emission cannot flag a timeout after recovery.
     */
    private void reset() {
        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
        }
        timedOut = false;
        timeoutCount = 0;
    }

    public InBlueComLib.Error update(InBlueComLib.Error newError) {
        InBlueComLib.Error error = newError;
        switch (error) {
            case NO_ERROR:
                reset();
                break;

            case OS_CONNECTION_ERROR:
                // GATT errors persisting past the timer are reported as a lost connection
                if (timedOut) {
                    error = InBlueComLib.Error.GATT_CNX_LOST;
                } else if (timeoutSubscription == null || timeoutSubscription.isDisposed()) {
                    createTimeoutObservable().subscribe(createTimeoutObserver());
                }
                break;

            case TIMEOUT_OCCURRED:
                // Nothing is counted if no connection status was set yet. The counter rises only while
                // CONNECTING; the fifth such timeout and every later one become GATT_CNX_LOST.
                if (connectionStatus == InBlueComLib.ConnectionStatus.CONNECTING && ++timeoutCount > 4) {
                    error = InBlueComLib.Error.GATT_CNX_LOST;
                }
                break;

            default:
                break;
        }
        return error;
    }

    /**
     * Reaching AUTHENTICATED clears the timer and the timeout count.
     */
    public void updateConnectionStatus(InBlueComLib.ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
        if (connectionStatus.equals(InBlueComLib.ConnectionStatus.AUTHENTICATED)) {
            reset();
        }
    }
}
