package com.jallazo.inblue.communication.vehicle.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.BleError;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.InBlueMessage;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.VehicleCommunicationManager;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceRangeMonitor;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingInfo;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * SDK API: Main class of the Communication library. Set of APIs to request communication libs actions
 */
public final class InBlueComLib {
    
    private static final String TAG = "InBlueC.Lib";
    private DeviceScan deviceScanner;
    private ArrayList<InBlueComLibListener> listeners = new ArrayList<>();
    private VehicleCommunicationManager vehicleManager;
    private ArrayList<DeviceRangeMonitor> devicesInRange;
    private BleError errorMapper;

    /**
     * Communication Library constructor
     *
     * @param context     The current application context
     * @param listener    The listener for the callbacks
     * @param credentials The credential object
     */
    public InBlueComLib(Context context, InBlueComLibListener listener, Credential credentials) {
        // Delegating first means the scanner and vehicle manager exist before the listener is
        // added, so events published during setup reach no listener.
        this(context, credentials);
        listeners.add(listener);
    }
    
    /**
     * Communication Library constructor
     *
     * @param context    The current application context
     * @param credential The credential object
     */
    public InBlueComLib(Context context, Credential credential) {
        // Scanning must be set up first because VehicleManager is built with deviceScanner;
        // reversing these calls would pass it null.
        initDeviceScanning(context);
        initVehicleManager(context, credential);
        // devicesInRange and errorMapper are assigned after the subscriptions, so an event
        // delivered synchronously during subscribe would find them null.
        devicesInRange = new ArrayList<>();
        errorMapper = new BleError();
    }
    
    /**
     * Add a listener to get callbacks
     *
     * @param listener The listener object
     */
    public void addListener(InBlueComLibListener listener) {
        // Duplicates are skipped here, but the constructor adds its listener without this check.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Finds a device of the scan list through its cidpu
     *
     * @param cidpu The device cidpu
     * @return The device with its cidpu if it is present in the list.
     */
    public InBlueDevice getDevice(String cidpu) {
        LogManager.i(TAG, "getDevice with cidpu: " + cidpu);
        return findDeviceByCidpu(cidpu);
    }
    
    /**
     * Get the current version of the library
     *
     * @return The current version of the library
     */
    public static String getVersion() {
        return "1.3.105";
    }
    
    /**
     * Initiate connection to a device through the com type
     *
     * @param appId   the application ID
     * @param device  The device to connect
     * @param comType the com type to use
     * @return An InBlueConnection object containing the connection status
     */
    public InBlueConnection connect(ApplicationId appId, InBlueDevice device, CommunicationType comType) {
        // A single zero byte is sent as the default additional data rather than an empty array.
        return connect(appId, device, comType, new byte[]{0x00});
    }
    
    /**
     * Initiate connection to a device through the com type
     *
     * @param appId       the application ID
     * @param device      The device to connect
     * @param comType     the com type to use
     * @param information additional data sent with the connection request
     * @return An InBlueConnection object containing the connection status
     */
    public InBlueConnection connect(ApplicationId appId, InBlueDevice device, CommunicationType comType, byte[] information) {
        LogManager.i(TAG, "Connect to the device: " + device + " with com type: " + comType + " and data: " + Utils.byteArrayToHexString(information) + " and appId: " + appId);
        // When the scanner reports the connection limit, listeners get CONNECTION_MAX_REACHED and
        // the caller gets null instead of a connection.
        if (deviceScanner.isMaxRestartReached()) {
            fireOnError(Error.CONNECTION_MAX_REACHED);
            return null;
        }
        if (vehicleManager != null) {
            InBlueConnection connection = vehicleManager.connect(appId, device, comType, information);
            // Only devices already tracked from scanning have their range monitor fed with this
            // connection's transport events.
            DeviceRangeMonitor deviceInRange = findDeviceInRange(device);
            if (deviceInRange != null) {
                deviceInRange.subscribeTransportEvents(connection);
            }
            return connection;
        } else {
            return null;
        }
    }
    
    /**
     * Disconnect the connection
     *
     * @param connection The connection to disconnect
     */
    public void disconnect(InBlueConnection connection) {
        LogManager.i(TAG, "Disconnect from device: " + connection.getDevice());
        if (vehicleManager != null) {
            vehicleManager.disconnect(connection.getDevice(), connection.getCommunicationType());
        }
    }
    
    /**
     * Disconnect the connection
     *
     * @param connection The connection to disconnect
     * @param reason     The disconnect reason
     */
    public void disconnect(InBlueConnection connection, int reason) {
        LogManager.i(TAG, "Disconnect from device: " + connection.getDevice());
        if (vehicleManager != null) {
            vehicleManager.disconnect(connection.getDevice(), connection.getCommunicationType(), reason);
        }
    }
    
    /**
     * Releases the scanner and removes all listeners
     *
     * @param context The current application context
     */
    public void finalize(Context context) {
        // Despite its name this takes a Context and is not the Object finalizer; it unregisters the
        // scanner's Bluetooth state receiver and drops every listener, including the constructor's.
        if (deviceScanner != null) {
            deviceScanner.unregisterStateReceiver(context);
        }
        listeners.clear();
    }

    /**
     * Return the scanning state
     *
     * @return Scanning state
     */
    public boolean isScanning() {
        return (deviceScanner != null && deviceScanner.isRunning());
    }

    /**
     * pair device without a pin code
     *
     * @param device  The device to pair to
     * @param comType The connection com type used.
     */
    public void pair(InBlueDevice device, CommunicationType comType) {
        LogManager.i(TAG, "pair to device: " + device + " with com type: " + comType);
        pair(device, comType, null);
    }
    
    /**
     * Pair device: create a secure pairing.
     *
     * @param device  The device to pair to
     * @param comType The connection com type used.
     * @param pinCode the pin code, may be null
     */
    public void pair(InBlueDevice device, CommunicationType comType, String pinCode) {
        // The pin code is masked in the log; only whether it is null is visible.
        LogManager.i(TAG, "pair to device: " + device + " with com type: " + comType + " and pinCode: " + (pinCode == null ? null : "****"));
        if (vehicleManager != null) {
            vehicleManager.pair(device, comType, pinCode);
        }
    }
    
    /**
     * Send data to a device
     *
     * @param id         the applications' data Id
     * @param connection The connection corresponding to a device
     * @param data       The data to be sent
     */
    public void send(ApplicationId id, InBlueConnection connection, byte[] data) {
        LogManager.i(TAG, "Send data: " + Utils.getHexString(data));
        if (vehicleManager != null) {
            vehicleManager.send(id, connection.getDevice(), connection.getCommunicationType(), data);
        }
    }
    
    /**
     * Logs the data only; nothing is sent.
     *
     * @param connection The connection corresponding to a device
     * @param data       The data to be logged
     */
    public void send(InBlueConnection connection, byte[] data) {
        LogManager.i(TAG, "Send data: " + Utils.getHexString(data));
        
    }
    
    /**
     * Sets a beacon filter for scanning.
     */
    public void setScanBeaconFilter(ArrayList<String> filter) {
        LogManager.i(TAG, "Set a filter for scanning.");
        if (deviceScanner != null) {
            deviceScanner.setWhitelist(filter);
        }
    }
    
    /**
     * Set filters for scanning.
     *
     * @param filter      the filter value
     * @param mob_filters list of filter values
     */
    public void setScanFilter(String filter, ArrayList<String> mob_filters) {
        LogManager.i(TAG, "Set a filter for scanning.");
        if (deviceScanner != null) {
            deviceScanner.startScanWithFilter(filter, mob_filters);
        }
    }
    
    /**
     * Starts the scan
     *
     * @param reset passed on to the scanner
     */
    public void startScan(boolean reset) {
        if (deviceScanner != null) {
            deviceScanner.startScan(reset);
        }
    }
    
    /**
     * Stops the scan
     */
    public void stopScan(boolean paused) {
        if (deviceScanner != null) {
            deviceScanner.stopScan(paused);
        }
    }
    
    /**
     * Unpair device: removes the pairing
     *
     * @param device  The device to unpair to
     * @param comType The connection type used.
     */
    public void unpair(InBlueDevice device, CommunicationType comType) {
        LogManager.i(TAG, "unpair from device: " + device + " with com type: " + comType);
        if (vehicleManager != null) {
            vehicleManager.unpair(device, comType);
        }
    }
    
    
    private InBlueDevice findDeviceByCidpu(String cidpu) {
        // Returns null when no device in range has this cidpu; each tracked device must have a
        // non-null cidpu or the equals call throws.
        if (devicesInRange != null && devicesInRange.size() > 0) {
            for (int i = 0; i < devicesInRange.size(); i++) {
                if (devicesInRange.get(i).getDevice().getCidpu().equals(cidpu)) {
                    return devicesInRange.get(i).getDevice();
                }
            }
        }
        return null;
    }
    
    private DeviceRangeMonitor createDeviceInRange(InBlueDevice device) {
        LogManager.i(TAG, "Creating new DeviceInRange from device: " + device);
        // Each monitor is added to the list before its observables are subscribed, and the list is
        // never pruned here, so tracked devices accumulate.
        DeviceRangeMonitor deviceInRange = new DeviceRangeMonitor(device, deviceScanner);
        devicesInRange.add(deviceInRange);
        deviceInRange.getDeviceObservable().subscribe(new Observer<InBlueDevice>() {
            @Override
            public void onComplete() {
            
            }
            
            @Override
            public void onError(Throwable throwable) {
                LogManager.e(TAG, "onInRangeStatusUpdate onError()" + throwable.getMessage());
            }
            
            @Override
            public void onNext(InBlueDevice device) {
                LogManager.d(TAG, "DeviceInRange onStatusUpdate: " + device.getStatus() + " / " + device.getCidpu());
                fireOnDeviceStatusEvent(device);
            }
            
            @Override
            public void onSubscribe(Disposable d) {
            
            }
        });
        deviceInRange.getBusyObservable().subscribe(new Observer<Boolean>() {
            @Override
            public void onComplete() {
            
            }
            
            @Override
            public void onError(Throwable throwable) {
                LogManager.e(TAG, "onRestartScanning onError()" + throwable.getMessage());
            }
            
            @Override
            public void onNext(Boolean value) {
                LogManager.d(TAG, "onRestartScanning onNext()");
                // A busy signal from a monitor only refreshes the scan if a scan is currently
                // running.
                if (isScanning() && deviceScanner != null) {
                    deviceScanner.refreshScan();
                }
            }
            
            @Override
            public void onSubscribe(Disposable d) {
            
            }
        });
        return deviceInRange;
    }
    
    private DeviceRangeMonitor findDeviceInRange(InBlueDevice device) {
        for (int i = 0; i < devicesInRange.size(); i++) {
            if (devicesInRange.get(i).getDevice() != null && devicesInRange.get(i).getDevice().equals(device)) {
                return devicesInRange.get(i);
            }
        }
        return null;
    }

    private void fireOnConnectionEvent(InBlueConnection connection) {
        LogManager.d(TAG, "fireOnConnectionEvent() connection status: " + connection.getConnectionStatus() + " for device: " + connection.getDevice().getMacAddress());
        for (InBlueComLibListener listener : listeners) {
            listener.onConnectionEvent(connection);
        }
    }

    private void fireOnDataReceived(InBlueConnection connection, ApplicationId appId, final byte[] data) {
        for (InBlueComLibListener listener : listeners) {
            listener.onDataReceived(connection, appId, data);
        }
    }

    /**
     * Enum class for the application id of the app data
     */
    public enum ApplicationId {
        /** Reserved : [00]*/
        RESERVED((byte)0x00),
        /** Access : [01]*/
        ACCESS((byte)0x01),
        /** Remote Park : [02]*/
        REMOTE_PARK((byte)0x02),
        /** Localization : [03]*/
        LOCALIZATION((byte)0x03);
        
        private byte value;
        
        ApplicationId(byte value) {
            this.value = value;
        }
        
        /**
         * Looks up by declaration order, which matches the byte values only while they stay
         * 0,1,2,3 in order; getFromValue matches the stored byte instead.
         */
        public static ApplicationId get(int value) {
            if (value < 0 || value >= ApplicationId.values().length) {
                return null;
            } else {
                return ApplicationId.values()[value];
            }
        }
    
        public static ApplicationId getFromValue(byte value) {
            for (ApplicationId id : values()) {
                if (id.value == value) {
                    return id;
                }
            }
            return null;
        }
        
        public byte toByte() {
            return this.value;
        }
    }

    /**
     * Enum Class inherited from parcel. Check the type of communication
     */
    public enum CommunicationType implements Parcelable {
        /** Bluetooth Low Energy */
        BLE,
        /** HTTP */
        HTTP;
        
        /**
         * Parcels carry the ordinal, so reordering or inserting constants changes how parcels
         * written by another build are read back; an out-of-range value reads as null.
         */
        public static final Parcelable.Creator<CommunicationType> CREATOR = new Parcelable.Creator<CommunicationType>() {
            @Override
            public CommunicationType createFromParcel(Parcel in) {
                return CommunicationType.fromOrdinal(in.readInt());
            }
            
            @Override
            public CommunicationType[] newArray(int size) {
                return new CommunicationType[size];
            }
        };
    
        static CommunicationType fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= CommunicationType.values().length) {
                return null;
            } else {
                return CommunicationType.values()[ordinal];
            }
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Enum Class inherited from parcel. Status of a connection
     */
    public enum ConnectionStatus implements Parcelable {
        /** Connection in progress*/
        CONNECTING,
        /** Connection established at the transport layer*/
        CONNECTED,
        /** At the authentication stage of the communication*/
        AUTHENTICATING,
        /** Authentication successfully done*/
        AUTHENTICATED,
        /** Device disconnected */
        DISCONNECTED;
        
        /**
         * Parcelled by ordinal; an unknown ordinal yields null rather than an exception.
         */
        public static final Parcelable.Creator<ConnectionStatus> CREATOR = new Parcelable.Creator<ConnectionStatus>() {
            @Override
            public ConnectionStatus createFromParcel(Parcel in) {
                return ConnectionStatus.fromOrdinal(in.readInt());
            }
            
            @Override
            public ConnectionStatus[] newArray(int size) {
                return new ConnectionStatus[size];
            }
        };
    
        static ConnectionStatus fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= ConnectionStatus.values().length) {
                return null;
            } else {
                return ConnectionStatus.values()[ordinal];
            }
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Enum Class inherited from parcel Check the type of pairing event triggered
     */
    public enum PairingEvent implements Parcelable {
        /** Pairing successful*/
        SUCCESS,
        /** Pairing failed*/
        FAILED,
        /** Unpaired*/
        UNPAIRED;

        /**
         * Parcelled by ordinal like the other status enums; out-of-range reads as null.
         */
        public static final Parcelable.Creator<PairingEvent> CREATOR = new Parcelable.Creator<PairingEvent>() {
            @Override
            public PairingEvent createFromParcel(Parcel in) {
                return PairingEvent.fromOrdinal(in.readInt());
            }

            @Override
            public PairingEvent[] newArray(int size) {
                return new PairingEvent[size];
            }
        };

        static PairingEvent fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= PairingEvent.values().length) {
                return null;
            } else {
                return PairingEvent.values()[ordinal];
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }
    
    /**
     * Enum Class inherited from parcel Indicates the different errors or status monitored for the user.
     */
    public enum Error implements Parcelable {
        /** Invalid credentials*/
        INVALID_CREDENTIALS,
        /** Connection error at the phone level*/
        OS_CONNECTION_ERROR,
        /** Packet received in the wrong format*/
        RECEIVED_PACKET_WITH_WRONG_FORMAT,
        /** Connection interrupted*/
        CONNECTION_INTERRUPTED,
        /** Timeout occurred*/
        TIMEOUT_OCCURRED,
        /** Connection busy*/
        CONNECTION_BUSY,
        /** Maximum connections reached*/
        CONNECTION_MAX_REACHED,
        /** GATT Connection lost*/
        GATT_CNX_LOST,
        /** Error while scanning*/
        BLE_SCAN_FAIL_ERROR,
        /** No error*/
        NO_ERROR;
        
        /**
         * Parcelled by ordinal; adding errors anywhere but the end shifts the meaning of existing
         * values.
         */
        public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
            @Override
            public Error createFromParcel(Parcel in) {
                return Error.fromOrdinal(in.readInt());
            }
            
            @Override
            public Error[] newArray(int size) {
                return new Error[size];
            }
        };
        
        static Error fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= Error.values().length) {
                return null;
            } else {
                return Error.values()[ordinal];
            }
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }
    
    /**
     * On complete or error the observer resubscribes to both scan streams, so the scan flow and
     * errorObserver both get a fresh subscription.
     */
    private Observer<InBlueDevice> deviceObserver = new Observer<InBlueDevice>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "InBlueDevice Observer completed, resubscribing");
            subscribeToScanEvents();
        }
        
        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "Error in InBlueDevice Observer, resubscribing");
            subscribeToScanEvents();
        }
        
        @Override
        public void onNext(InBlueDevice device) {
            DeviceRangeMonitor deviceInRange = findDeviceInRange(device); // to see whether already measuring range
            // A device seen for the first time is tracked only if it has a cidpu; devices without
            // one are forwarded to listeners but never range-monitored.
            if (deviceInRange == null && !TextUtils.isEmpty(device.getCidpu())) {
                deviceInRange = createDeviceInRange(device);
                deviceInRange.startRangeTimer();
                fireOnScanEvent(deviceInRange.getDevice());
            } else if (deviceInRange != null) {
                // The stored device is replaced with the latest scan result and its range timer
                // restarted, so the device keeps counting as in range.
                deviceInRange.setDevice(device);
                deviceInRange.startRangeTimer();
                fireOnScanEvent(deviceInRange.getDevice());
            } else {
                fireOnScanEvent(device);
            }
        }
        
        @Override
        public void onSubscribe(Disposable d) {
            LogManager.d(TAG, "InBlueDevice Observer onSubscribe");
        }
    };
    /**
     * Shared by scanner and vehicle manager errors; every error passes through errorMapper before
     * reaching listeners.
     */
    private Observer<Error> errorObserver = new Observer<Error>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "Error Observer completed, resubscribing");
            subscribeToErrors();
        }
        
        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "Error in Error Observer, resubscribing");
            subscribeToErrors();
        }
        
        @Override
        public void onNext(Error error) {
            fireOnError(errorMapper.update(error));
        }
        
        @Override
        public void onSubscribe(Disposable d) {
            /* NOP */
        }
    };
    private Observer<InBlueConnection> connectionObserver = new Observer<InBlueConnection>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "Connection events Observer completed, resubscribing");
            subscribeToConnectionEvents();
        }
        
        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "Error in Connection events Observer, resubscribing");
            subscribeToConnectionEvents();
        }
        
        @Override
        public void onNext(InBlueConnection connection) {
            // The mapper is told the new status before listeners run, so later errors are mapped
            // against the current connection state.
            errorMapper.updateConnectionStatus(connection.getConnectionStatus());
            fireOnConnectionEvent(connection);
        }
        
        @Override
        public void onSubscribe(Disposable d) {
            /* NOP */
        }
    };
    private Observer<InBlueMessage> appDataObserver = new Observer<InBlueMessage>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "Incoming appData Observer completed, resubscribing");
            subscribeToIncomingAppData();
        }
        
        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "Error in Incoming appData Observer, resubscribing");
            subscribeToIncomingAppData();
        }
        
        @Override
        public void onNext(InBlueMessage incomingAppData) {
            fireOnDataReceived(incomingAppData.getConnection(), incomingAppData.getApplicationId(), incomingAppData.getData());
        }
        
        @Override
        public void onSubscribe(Disposable d) {
            /* NOP */
        }
    };
    private Observer<PairingInfo> pairingObserver = new Observer<PairingInfo>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "Pairing info Observer completed, resubscribing");
            subscribeToPairingInfo();
        }
        
        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "Error in pairing info Observer, resubscribing");
            subscribeToPairingInfo();
        }
        
        @Override
        public void onNext(PairingInfo pairingInfo) {
            fireOnPairingEvent(pairingInfo.getConnection(), pairingInfo.getIdentifier(), pairingInfo.getEvent());
        }
        
        @Override
        public void onSubscribe(Disposable d) {
            /* NOP */
        }
    };
    
    private void fireOnError(Error error) {
        LogManager.d(TAG, "fireOnError() error: " + error);
        for (InBlueComLibListener listener : listeners) {
            listener.onError(error);
        }
    }
    
    private void subscribeToConnectionEvents() {
        if (vehicleManager != null) {
            LogManager.i(TAG, "subscribeToConnectionEvents()");
            vehicleManager.connectionEventsPublishSubject().subscribe(connectionObserver);
        }
    }
    
    private void initDeviceScanning(Context context) {
        LogManager.i(TAG, "initDeviceScanning()");
        deviceScanner = new DeviceScan();
        deviceScanner.resume(context);
        subscribeToScanEvents();
    }
    
    private void initVehicleManager(Context context, Credential credential) {
        LogManager.i(TAG, "initVehicleManager()");
        vehicleManager = new VehicleCommunicationManager(deviceScanner, context, credential);
        subscribeToErrors();
        subscribeToConnectionEvents();
        subscribeToIncomingAppData();
        subscribeToPairingInfo();
    }
    
    private void subscribeToScanEvents() {
        if (deviceScanner != null) {
            deviceScanner.getDevices().subscribe(deviceObserver);
            deviceScanner.getErrors().subscribe(errorObserver);
        }
    }
    
    private void fireOnDeviceStatusEvent(InBlueDevice device) {
        LogManager.i(TAG, "fireOnDeviceStatusEvent() device: " + device);
        for (InBlueComLibListener listener : listeners) {
            listener.onDeviceStatusEvent(device);
        }
    }
    
    private void fireOnScanEvent(final InBlueDevice device) {
        LogManager.i(TAG, "fireOnScanEvent() device: " + device);
        // Iterates over a copy, so a listener added during onScanEvent does not cause a
        // ConcurrentModificationException; the other fire methods iterate the live list.
        for (InBlueComLibListener listener : new ArrayList<>(listeners)) {
            listener.onScanEvent(device);
        }
    }
    
    private void subscribeToIncomingAppData() {
        if (vehicleManager != null) {
            LogManager.i(TAG, "subscribeToIncomingAppData()");
            vehicleManager.appDataPublishSubject().subscribe(appDataObserver);
        }
    }

    private void subscribeToErrors() {
        if (vehicleManager != null) {
            LogManager.i(TAG, "subscribeToErrors()");
            vehicleManager.getErrorPublishSubject().subscribe(errorObserver);
        }
    }

    /**
     * deviceName is the pairing info's identifier, not necessarily a display name.
     */
    private void fireOnPairingEvent(InBlueConnection connection, String deviceName, PairingEvent event) {
        LogManager.i(TAG, "fireOnPairingEvent() device: " + connection.getDevice() +
                " device name: " + deviceName + " event: " + event);
        for (InBlueComLibListener listener : listeners) {
            listener.onPairingEvent(connection, deviceName, event);
        }
    }

    private void subscribeToPairingInfo() {
        if (vehicleManager != null) {
            LogManager.i(TAG, "subscribeToPairingInfo()");
            vehicleManager.pairingInfoPublishSubject().subscribe(pairingObserver);
        }
    }
}
