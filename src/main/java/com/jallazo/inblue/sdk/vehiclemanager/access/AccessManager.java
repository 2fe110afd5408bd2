/*
 * Routes access-application traffic between the communication library and one of three protocol
 * handlers, chosen per device from the protocol version in its scan info. Connecting stores a
 * Session with the target device and command, then asks the library for a BLE ACCESS connection
 * that carries the command encoded for that device. The listener registered in the constructor
 * passes connection events and ACCESS data to the matching handler. On errors it schedules a
 * reconnect after the session's delay until the attempt limit is reached. The handlers' output
 * streams are merged, so callers see one stream per kind of data whichever protocol produced it.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceHandle;
import com.jallazo.inblue.sdk.vehiclemanager.keys.KeyBundle;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyExchangeData;
import com.jallazo.inblue.sdk.virtualkeymanager.PairingData;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AccessManager {

    private final static String TAG = "AccessManager";

    private final com.jallazo.inblue.sdk.vehiclemanager.communication.CommunicationAccess handlerDefault;
    private final com.jallazo.inblue.sdk.vehiclemanager.protocol.CommunicationAccess handlerV2;
    private final com.jallazo.inblue.sdk.vehiclemanager.action.CommunicationAccess handlerV3;

    /**
     * State of the single current connect request; each connect call replaces it, discarding the
     * previous attempt count.
     */
    private class Session
    {
        private InBlueDevice        device;
        private AccessCommand       action;
        private int                 timeoutMs;
        private int                 maxAttempts;
        private int                 attemptCount;

        public Session(InBlueDevice device, AccessCommand action, int maxAttempts, int timeoutMs) {
            this.device = device;
            this.action = action;
            this.maxAttempts = maxAttempts;
            this.attemptCount = 0;
            this.timeoutMs = timeoutMs;
        }

        /**
         * Sets maxAttempts to 0, so hasReachedLimit is true from the start and errors on this
         * session never trigger a reconnect.
         */
        public Session(InBlueDevice device, AccessCommand action)
        {
            this.device = device;
            this.action = action;
            this.maxAttempts = 0;
            this.attemptCount = 0;
            this.timeoutMs = 0;
        }

        public AccessCommand getCommand()
        {
            return action;
        }

        public InBlueDevice getDevice()
        {
            return device;
        }

        public int getTimeoutMs()
        {
            return timeoutMs;
        }

        public void     incrementAttempts()
        {
            attemptCount ++;
        }

        /**
         * Example: with maxAttempts 3, errors schedule reconnects while attemptCount is 0, 1 and
         * 2, and stop once it reaches 3, giving at most three retries.
         */
        public boolean hasReachedLimit()
        {
            return attemptCount >= maxAttempts;
        }

    }

    /**
     * Read by the listener callbacks and the reconnect observer, replaced by the connect methods;
     * null until the first connect call.
     */
    private Session     session = null;

    private InBlueComLib comLib;
    private InBlueComLibListener listener = new InBlueComLibListener() {
        @Override
        public void onPairingEvent(InBlueConnection connection, String pairingId, InBlueComLib.PairingEvent pairingEvent) {
        }

        @Override
        public void onConnectionEvent(InBlueConnection connection) {
            selectHandler(connection.getDevice())
                    .onConnection(connection);
        }

        @Override
        public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] data) {
            // Data for other application IDs is ignored. The current session's command, or null
            // before any connect, is passed along so the handler can interpret the reply.
            if (applicationId.equals(InBlueComLib.ApplicationId.ACCESS)) { 
                dispatchData(connection,
                        applicationId,
                            session != null ? session.getCommand() : null,
                                data);
            }
        }

        @Override
        public void onScanEvent(InBlueDevice device) {
            // Do nothing
        }

        @Override
        public void onDeviceStatusEvent(InBlueDevice device) {
            // Do nothing
        }

        @Override
        public void onError(InBlueComLib.Error error) {
            // NO_ERROR reports are ignored. The attempt is counted before the delay is scheduled,
            // so the limit check on the next error already includes this retry.
            if (session != null
                    && !error.equals(InBlueComLib.Error.NO_ERROR)
                            && !session.hasReachedLimit()) {

                session.incrementAttempts();

                // The reconnect runs when the timer emits after the session's timeoutMs; the
                // observer ignores the timer's error and completion.
                timer(session.getTimeoutMs())
                    .subscribe(reconnectObserver());
            }
        }
    };

    public AccessManager(InBlueComLib comLib) {
        this.comLib = comLib;
        this.comLib.addListener(listener);
        this.handlerV2 = new com.jallazo.inblue.sdk.vehiclemanager.protocol.CommunicationAccess();
        this.handlerV3 = new com.jallazo.inblue.sdk.vehiclemanager.action.CommunicationAccess();
        this.handlerDefault = new com.jallazo.inblue.sdk.vehiclemanager.communication.CommunicationAccess();
    }

    /**
     * Returns this package's abstract CommunicationAccess, so all three handler types are
     * subclasses of it. V4 and any unlisted version both go to handlerDefault, whereas encodeFor
     * yields NO_ACTION for unlisted versions.
     */
    private CommunicationAccess selectHandler(InBlueDevice device) {
        byte version = device.getScanInfo().getVersion();

        switch (version) {
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V3 :
            case ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE :
                return handlerV3;
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2 :
                return handlerV2;
            default:
                return handlerDefault;
        }

    }

    private Observable<Long> timer(int timeoutMs)
    {
        return Observable.timer(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private byte[] dispatchData(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, AccessCommand action, byte[] data) {
        return selectHandler(connection.getDevice())
                .handleCommand(connection, applicationId, action, data);
    }
    /**
     * Reads session when the timer fires, not when it was scheduled, so a connect call in between
     * redirects the retry to the new session's device and command.
     */
    private Observer<Long> reconnectObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {}
            @Override
            public void onNext(Long aLong) {

                comLib.connect(
                        InBlueComLib.ApplicationId.ACCESS,
                        session.getDevice(),
                        InBlueComLib.CommunicationType.BLE,
                        new byte[] { AccessCommand.encodeFor(session.getDevice(), session.getCommand()) }
                );
            }
            @Override
            public void onError(Throwable e) {}
            @Override
            public void onComplete() {}
        };
    }

    public InBlueDevice getDevice() {
        return session != null ? session.getDevice() : null;
    }

    /**
     * Resets only the matching handler's timeout and protocol state; session is kept, so getDevice
     * still returns the last target.
     */
    public void handleDisconnect(InBlueConnection connection) {
        if (comLib != null && connection != null && connection.getDevice() != null) {
            selectHandler(connection.getDevice()).reset();
        }
    }

    /**
     * Uses the Session constructor without limits, so a failed connection made this way is never
     * retried.
     */
    public void connectWithDevice(AccessCommand action, InBlueDevice device) {
        if (comLib != null && device != null) {
            session = new Session(device, action);
            comLib.connect(InBlueComLib.ApplicationId.ACCESS, device, InBlueComLib.CommunicationType.BLE,
                    new byte[] { AccessCommand.encodeFor(device, action) });
        }
    }

    /**
     * limit caps the number of reconnects after errors, and timeoutMs is the delay before each
     * one.
     */
    public void connectWithDeviceAndLimits(AccessCommand action, InBlueDevice device, int limit, int timeoutMs) {
        if (comLib != null && device != null) {
            session = new Session(device, action, limit, timeoutMs);
            comLib.connect(InBlueComLib.ApplicationId.ACCESS, device, InBlueComLib.CommunicationType.BLE,
                           new byte[] { AccessCommand.encodeFor(device, action) });
        }
    }

    /**
     * Pairing and key exchange go straight to the handler for the connection's device; unlike
     * handleDisconnect, there is no null check on connection.
     */
    public byte[] handlePairing(InBlueConnection connection, String pairingId, InBlueComLib.PairingEvent pairingEvent, PairingData pairingData)
    {
       return selectHandler(connection.getDevice()).handlePairing(connection, pairingId, pairingEvent, pairingData);
    }

    public byte[][] handleKeys(InBlueConnection connection, KeyExchangeData keyExchangeData)
    {
        return selectHandler(connection.getDevice()).handleKeys(keyExchangeData);
    }

    /**
     * Each stream method merges the same stream from all three handlers, so a subscriber receives
     * items from every protocol and gets an error if any of the three errors.
     */
    public Observable<DeviceHandle<DiagnosticData>> diagnosticStream()
    {
        return handlerDefault.diagnosticStream()
                .mergeWith(handlerV3.diagnosticStream())
                .mergeWith(handlerV2.diagnosticStream());
    }

    public Observable<DeviceHandle<InBlueLibError>> errorStream() {
        return handlerDefault.errorStream()
                .mergeWith(handlerV3.errorStream())
                .mergeWith(handlerV2.errorStream());
    }

    public Observable<DeviceHandle<InsyncData>> insyncStream() {
        return handlerDefault.insyncStream()
                .mergeWith(handlerV3.insyncStream())
                .mergeWith(handlerV2.insyncStream());
    }

    public Observable<KeyBundle> eventStream() {
        return handlerDefault.eventStream()
                .mergeWith(handlerV3.eventStream())
                .mergeWith(handlerV2.eventStream());
    }

    public Observable<DeviceHandle<byte[]>> dataStream() {
        return handlerDefault.dataStream()
                .mergeWith(handlerV3.dataStream())
                .mergeWith(handlerV2.dataStream());
    }

    public Observable<DeviceHandle<ArrayList<byte[]>>> multiFrameStream() {
        return handlerDefault.multiFrameStream()
                .mergeWith(handlerV3.multiFrameStream())
                .mergeWith(handlerV2.multiFrameStream());
    }

    public Observable<DeviceHandle<TrxInfo>> trxInfoStream() {
        return handlerDefault.trxInfoStream()
                .mergeWith(handlerV3.trxInfoStream())
                .mergeWith(handlerV2.trxInfoStream());
    }

    public Observable<DeviceHandle<byte[]>> outgoingStream() {
        return handlerDefault.outgoingStream()
                .mergeWith(handlerV3.outgoingStream())
                .mergeWith(handlerV2.outgoingStream());
    }
}
