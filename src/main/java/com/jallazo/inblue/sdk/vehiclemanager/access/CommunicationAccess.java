/*
 * Base class for the protocol-specific access handlers. Subclasses implement connection setup,
 * command, pairing and key handling, and report results through the protected publish methods.
 * Each publish method wraps its payload with the current connection in a DeviceHandle and emits it
 * on a PublishSubject exposed as a stream; publishEvent is the exception and emits the KeyBundle
 * bare. Timeouts are posted to a main-looper Handler and call onTimeout when they expire; reset
 * cancels pending timeouts before calling onReset.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceHandle;
import com.jallazo.inblue.sdk.vehiclemanager.keys.KeyBundle;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyExchangeData;
import com.jallazo.inblue.sdk.virtualkeymanager.PairingData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

public abstract class CommunicationAccess {
    protected final String      logTag = "InBlue.CommunicationAccess";
    protected static final int  TIMEOUT_MS = 750;

    /**
     * Bound to the main looper, so onTimeout runs on the main thread whichever thread started the
     * timeout. Because the field is private, every callback it holds was posted by startTimeout.
     */
    private Handler             handler = new Handler(Looper.getMainLooper());
    /**
     * Set by subclasses through setConnection. While it is null, the publish methods other than
     * publishEvent drop their payload; only publishOutgoing logs this.
     */
    private InBlueConnection    connection;

    /**
     * PublishSubjects do not replay, so a subscriber receives only items emitted after it
     * subscribes.
     */
    private final PublishSubject<DeviceHandle<InBlueLibError>> errorSubject = PublishSubject.create();
    private final PublishSubject<DeviceHandle<byte[]>>         dataSubject = PublishSubject.create();
    private final PublishSubject<DeviceHandle<byte[]>>         outgoingSubject = PublishSubject.create();

    private PublishSubject<DeviceHandle<InsyncData>>     insyncSubject = PublishSubject.create();
    private PublishSubject<DeviceHandle<DiagnosticData>> diagnosticSubject = PublishSubject.create();
    private final PublishSubject<DeviceHandle<ArrayList<byte[]>>> multiFrameSubject = PublishSubject.create();
    private final PublishSubject<DeviceHandle<TrxInfo>>      trxInfoSubject = PublishSubject.create();
    private final PublishSubject<KeyBundle>      eventSubject = PublishSubject.create();

    public CommunicationAccess() {
    }

    protected abstract void onReset();
    protected abstract void onTimeout();

    /**
     * Cancels timeouts first, so a pending onTimeout cannot fire after the subclass has cleared
     * its state.
     */
    public void reset() {
        stopTimeout();
        onReset();
    }

    /**
     * startTimeout does not cancel earlier posts, so calling this method leaves exactly one
     * timeout pending.
     */
    protected void restartTimeout(int timeoutMs) {
        stopTimeout();
        startTimeout(timeoutMs);
    }

    public abstract void onConnection(InBlueConnection connection);

    protected void publishDiagnostic(DiagnosticData data) {
        if (connection != null) {
            DeviceHandle<DiagnosticData> diagnosticHandle = new DeviceHandle<>(
                    connection,
                    data
            );

            diagnosticSubject.onNext(diagnosticHandle);
        }
    }

    protected void publishInsync(InsyncData data) {
        if (connection != null) {
            DeviceHandle<InsyncData> insyncHandle = new DeviceHandle<>(
                    connection,
                    data
            );

            insyncSubject.onNext(insyncHandle);
        }
    }

    protected void publishTrxInfo(TrxInfo data) {
        if (connection != null) {
            DeviceHandle<TrxInfo> trxInfoHandle = new DeviceHandle<>(
                    connection,
                    data
            );

            trxInfoSubject.onNext(trxInfoHandle);
        }
    }

    protected void publishError(InBlueLibError error) {
        if (connection != null) {
            DeviceHandle<InBlueLibError> errorHandle = new DeviceHandle<>(
                    connection,
                    error
            );

            errorSubject.onNext(errorHandle);
        }
    }

    /**
     * Not gated on connection, because the bundle is emitted without a DeviceHandle.
     */
    protected void publishEvent(KeyBundle keyBundle)
    {
        eventSubject.onNext(keyBundle);
    }

    protected void publishMultiFrame(ArrayList<byte[]> data) {
        if (connection != null) {
            DeviceHandle<ArrayList<byte[]>> multiFrameHandle = new DeviceHandle<>(
                    connection,
                    data
            );

            multiFrameSubject.onNext(multiFrameHandle);
        }
    }

    protected void publishData(byte[] data) {
        if (connection != null) {
            DeviceHandle<byte[]> dataHandle = new DeviceHandle<>(
                    connection,
                    data
            );

            dataSubject.onNext(dataHandle);
        }
    }

    public abstract byte[] handleCommand(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, AccessCommand action, byte[] data);

    public abstract byte[] handlePairing(InBlueConnection connection, String pairingId, InBlueComLib.PairingEvent pairingEvent, PairingData pairingData);

    public abstract byte[][] handleKeys(KeyExchangeData keyExchangeData);

    public Observable<DeviceHandle<DiagnosticData>> diagnosticStream()
    {
        return diagnosticSubject;
    }

    protected void startTimeout(int timeoutMs) {
        LogManager.i(logTag, "Starting Timeout: " + Integer.toString(timeoutMs));

        // Each call posts a separate callback; several calls without stopTimeout lead to several
        // onTimeout calls.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        }, timeoutMs);
    }

    protected void setConnection(InBlueConnection connection) {
        this.connection = connection;
    }

    protected void publishOutgoing(byte[] data) {
        if (connection != null) {
            DeviceHandle<byte[]> dataHandle = new DeviceHandle<>(
                    connection,
                    data
            );

            outgoingSubject.onNext(dataHandle);
        } else {
            LogManager.e(logTag, "Last Connection is NULL");
        }
    }

    public Observable<DeviceHandle<InBlueLibError>> errorStream()
    {
        return errorSubject;
    }

    public Observable<DeviceHandle<InsyncData>> insyncStream() { return insyncSubject; }

    public Observable<KeyBundle> eventStream()
    {
        return eventSubject;
    }

    public Observable<DeviceHandle<byte[]>> dataStream() { return dataSubject; }

    public Observable<DeviceHandle<java.util.ArrayList<byte[]>>> multiFrameStream() {
        return multiFrameSubject;
    }

    public Observable<DeviceHandle<TrxInfo>> trxInfoStream() {
        return trxInfoSubject;
    }

    public Observable<DeviceHandle<byte[]>> outgoingStream() {
        return outgoingSubject;
    }

    protected void stopTimeout() {
        LogManager.i(logTag, "Stopping Timeout");
        // A null token removes every pending callback and message on this handler, which cancels
        // every timeout that startTimeout has posted.
        handler.removeCallbacksAndMessages(null);
    }
}
