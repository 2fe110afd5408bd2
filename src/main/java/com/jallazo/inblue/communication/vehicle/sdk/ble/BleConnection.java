/*
 * Manages a Bluetooth LE GATT link on Android. It opens GATT clients, keeps them in a list keyed
 * by device address, and reports progress as events on RxJava PublishSubjects. connectToDevice, or
 * connectWithPin which also arms PIN pairing, posts connectGatt onto the main looper and records
 * deviceAddress. getGatt then resolves later reads, writes, subscriptions, MTU requests and
 * disconnects through that address. The GATT callback moves a link from connected to service
 * discovery, retries failed connections on a timer and pushes notified data out through
 * getNotifications. A broadcast receiver registered at construction answers PIN requests and turns
 * bond changes into paired, unpaired or failed events, retrying pairing through connectToDevice.
 */
package com.jallazo.inblue.communication.vehicle.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BleConnection {

    private final static String logTag = "InBlueC.BleConnection";

    private final byte terminatePeerReason = 19;

    /**
     * Starting value for gattRetryCount, so a fresh instance allows the full maxGattRetries
     * reconnect attempts.
     */
    private static final int defaultValue = 0;
    private static final boolean defaultEnabled = true;
    /**
     * Pause in milliseconds inserted before each characteristic write attempt after the 26th in
     * writeCharacteristicBatch.
     */
    private static final int defaultDelayMs = 50;
    /**
     * Wait in milliseconds between a failed GATT connection report and the reconnect attempt it
     * triggers.
     */
    private static final long gattRetryDelayMs = 200;
    private static final short defaultRetryLimit = 5;

    /**
     * These UUID strings are parsed with UUID.fromString at each use rather than once.
     */
    private static final String serviceUuid = BleUuids.SERVICE_UUID;
    private static final String characteristicUuid = BleUuids.WRITE_CHARACTERISTIC_UUID;
    private static final String readCharacteristicUuid = BleUuids.READ_CHARACTERISTIC_UUID;

    private static final int maxGattRetries = 10;     //Number of GATT retries performed when onConnectionStateChange reports a failure
    /**
     * Also bounds the descriptor write loop in subscribeToRead, which retries without any pause.
     */
    private static final short maxWriteRetries = 50;  //Number of retries performed for a characteristic write

    /**
     * Held while gattConnections is changed and while getGatt resolves the current client; the
     * connect runnable holds it across connectGatt and registration of the new entry.
     */
    private final Object lock = new Object();

    private int pendingWriteCount = 0;
    /**
     * Main-looper handler used only to post and cancel disconnectTask.
     */
    private Handler mainHandler;

    /**
     * Counts reconnects made after bond failures while no PIN has gone out; the pairing handlers
     * give up at 6.
     */
    private int autoPairingRetries;
    private int manualPairingRetries;

    /**
     * Set by connectWithPin; decides whether a BOND_NONE broadcast is a pairing failure to retry
     * or a plain unpair to report.
     */
    private boolean pairingInProgress = false;
    /**
     * bondReceiver ignores every broadcast until a connect call has set this to true.
     */
    private boolean active;
    /**
     * Set as soon as a PIN-variant pairing request arrives for remoteDevice, even when no pinCode
     * is held.
     */
    private boolean pinSent = false;
    private String pinCode;

    /**
     * Every notified payload is appended here in arrival order, in addition to being emitted on
     * notifications.
     */
    private Deque<byte[]> receivedPackets;
    private Context context;

    /**
     * Address of the most recent connectToDevice call; getGatt looks up the active client by it.
     */
    private String deviceAddress;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * The receiver compares each broadcast's device against this to decide whether pairing and
     * bond events concern the current link.
     */
    private BluetoothDevice remoteDevice;

    /**
     * PublishSubjects do not replay, so a subscriber sees only events emitted after it subscribes.
     */
    private PublishSubject<BlePacket> notifications;
    private PublishSubject<BleEvent> connectionStates;
    private PublishSubject<Integer> mTtuUpdates;
    private ArrayList<GattConnection> gattConnections;
    private BleConnection instance;

    /**
     * Consecutive failed connection reports; reset to zero on a successful connect.
     */
    private int gattRetryCount = defaultValue;

    /**
     * Collections and the main handler are built before initialize, which needs context to create
     * the subjects, find the adapter and register the receiver.
     */
    public BleConnection(Context context) {
        this.context = context;
        receivedPackets = new ArrayDeque<>();
        gattConnections = new ArrayList<>();
        mainHandler = new Handler(this.context.getMainLooper());

        initialize();
    }

    /**
     * Only queues the read; the value arrives later in onCharacteristicRead, which logs it.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || getGatt() == null) {
            LogManager.w(logTag, "BluetoothAdapter not initialized 2");
        } else {
            getGatt().readCharacteristic(characteristic);
        }
    }

    /**
     * Closes and removes just the first entry whose address matches, then returns at once, so
     * removing at index i cannot disturb the loop.
     */
    private void closeGattForAddress(String address) {
        synchronized (lock) {
            for (int i = 0; i < gattConnections.size(); ++i) {
                GattConnection connection = gattConnections.get(i);
                if (!connection.getAddress().equals(address)) continue;
                BluetoothGatt gatt = connection.getGatt();
                if (gatt != null) gatt.close();
                gattConnections.remove(i);
                return;
            }
        }
    }

    /**
     * Turns a BluetoothProfile state into a readable label for the log lines in
     * onConnectionStateChange.
     */
    static String describeState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "STATE_UNKNOWN: " + state;
        }
    }

    /**
     * Formats each byte as two uppercase hex digits plus a space; for example {0x0A, (byte) 0xFF}
     * gives "0A FF " with a trailing space, since %X treats a negative Byte as unsigned.
     */
    private static String toHex(byte[] buffer) {
        StringBuilder result = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            result.append(String.format("%02X ", b));
        }
        return result.toString();
    }

    private void closeDevice(String deviceAddress) {
        closeGattForAddress(deviceAddress);
    }

    /**
     * Writes the chunks one after another on the caller's thread, blocking it while a chunk is
     * retried until the stack accepts it.
     */
    private void writeCharacteristicBatch(byte[][] data) {
        pendingWriteCount = data.length;
        for (byte[] bytes : data) {
            short counter = 0;
            boolean result;
            do {
                // The check precedes the increment, so attempts 1 to 26 run back to back and
                // attempts 27 to 50 each wait 50 ms first, up to 24 pauses or about 1.2 s per
                // chunk.
                if (counter > 25) {
                    try {
                        Thread.sleep(defaultDelayMs);
                    } catch (InterruptedException e) {
                        LogManager.e(logTag, "error writeCharacteristicBatch: " + e.getMessage(), e);
                    }
                }
                ++counter;
                // A false result is retried, which covers the stack rejecting a write while an
                // earlier GATT operation is still outstanding.
                result = writeCharacteristic(bytes);
            }
            while (!result && counter < maxWriteRetries);
            // After 50 rejected attempts the link is asked to disconnect, but the loop still moves
            // on to the remaining chunks.
            if (!result) {
                LogManager.e(logTag, "Error writing data");
                disconnect();
            }
        }
    }

    /**
     * Names status 0 and 19; the same value 19 is matched as 0x13 in onConnectionStateChange.
     */
    static String describeStatus(int status) {
        switch (status) {
            case 0:
                return "SUCCESS";
            case 19:
                return "GATT_CONN_TERMINATE_PEER_USER";
            default:
                return "UNKNOWN: " + status;
        }
    }

    /**
     * Resolves the client, service and characteristic anew on each call and returns false at the
     * first missing piece; true only means the write was queued, with completion reported to
     * onCharacteristicWrite.
     */
    private boolean writeCharacteristic(byte[] value) {
        // Check if bluetoothAdapter and bluetoothGatt have been specified
        BluetoothGatt gatt = getGatt();
        if (bluetoothAdapter != null && gatt != null) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            if (service != null) {
                String uuid;
                // uuid is assigned inline so the log line below can name the characteristic
                // written.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid = characteristicUuid));
                if (characteristic != null) {
                    if (value != null) {
                        LogManager.d(logTag, "writeCharacteristic(" + uuid + "): " + toHex(value));
                        // The value must be set on the characteristic first, because
                        // writeCharacteristic sends the characteristic's current value.
                        characteristic.setValue(value);
                        return gatt.writeCharacteristic(characteristic);
                    } else {
                        LogManager.e(logTag, "writeCharacteristic(): Null value");
                        return false;
                    }
                } else {
                    LogManager.e(logTag, "writeCharacteristic(): characteristic not found");
                    return false;
                }
            } else {
                LogManager.e(logTag, "writeCharacteristic(): Service not found");
                return false;
            }
        } else {
            LogManager.w(logTag, "writeCharacteristic(): BluetoothAdapter not initialized");
            return false;
        }
    }

    /**
     * Linear search returning the first client whose address matches, or null when the list is
     * empty or has no match; it takes no lock itself.
     */
    private BluetoothGatt getGattForAddress(String address) {
        if (gattConnections.size() == 0) {
            return null;
        }
        for (int i = 0; i < gattConnections.size(); ++i) {
            GattConnection connection = gattConnections.get(i);
            if (connection.getAddress().equals(address)) {
                return connection.getGatt();
            }
        }
        return null;
    }

    /**
     * Read-only view over gattConnections; returns the first entry with a matching address, or
     * null.
     */
    private GattConnection findConnection(String address) {
        List<GattConnection> connections = Collections.unmodifiableList(gattConnections);
        if (connections.isEmpty()) {
            return null;
        }
        for (int i = 0; i < connections.size(); ++i) {
            GattConnection connection = connections.get(i);
            if (connection.getAddress().equals(address)) {
                return connection;
            }
        }
        return null;
    }

    /**
     * Calls the hidden static BluetoothDevice.convertPinToBytes by reflection; the receiver passed
     * to invoke is ignored for a static method, and a reflection failure leaves an empty array.
     */
    private byte[] getPinCode(String pin) {
        byte[] pinCode = new byte[0];
        try {
            Method m = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
            pinCode = (byte[]) m.invoke(BluetoothDevice.class, pin);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogManager.e(logTag, e.getMessage(), e);
        }
        LogManager.d(logTag, "getPinCode() result length: " + pinCode.length);
        return pinCode;
    }

    /**
     * Ends a pairing attempt: reports GATT_PAIRED_FAILED and clears the flag and both counters so
     * the next connectWithPin starts fresh.
     */
    private void giveUpPairing() {
        LogManager.d(logTag, "Giving up pairing...");
        connectionStates.onNext(BleEvent.GATT_PAIRED_FAILED);
        pairingInProgress = false;
        manualPairingRetries = 0;
        autoPairingRetries = 0;
    }

    private void handlePairingAutoError() {
        LogManager.d(logTag, "handlePairingAutoError()");
        ++autoPairingRetries;
        // With the counter starting at 0, calls 1 to 5 reconnect and the sixth gives up; once a
        // PIN has gone out the first failure gives up at once.
        if (pinSent || autoPairingRetries >= 6) {
            giveUpPairing();
        } else {
            LogManager.d(logTag, "PinCode not sent : retry auto pairing process counter = " + autoPairingRetries);
            connectToDevice(deviceAddress);
        }
    }

    /**
     * A bond drop during pairing is routed to the retry logic; outside pairing it is reported as
     * GATT_UNPAIRED and the pairing state is reset.
     */
    private void handleBondNone() {
        LogManager.d(logTag, "handleBondNone()");
        if (pairingInProgress) {
            handleManualPairingError();
            return;
        }
        connectionStates.onNext(BleEvent.GATT_UNPAIRED);
        pairingInProgress = false;
        manualPairingRetries = 0;
        autoPairingRetries = 0;
    }

    /**
     * Uses the same auto-retry counter and limit as handlePairingAutoError while no PIN has been
     * sent.
     */
    private void handleManualPairingError() {
        LogManager.d(logTag, "handleManualPairingError()");
        ++autoPairingRetries;
        // Before any PIN is sent this mirrors the automatic path: five reconnects, then the sixth
        // failure falls through.
        if (!pinSent && autoPairingRetries < 6) {
            LogManager.d(logTag, "PinCode not sent : retry manual pairing process counter = " + autoPairingRetries);
            connectToDevice(deviceAddress);
        } else if (!pinSent || manualPairingRetries >= 0) {
            giveUpPairing();
        } else {
            ++manualPairingRetries;
            LogManager.d(logTag, "PinCode has been sent : retry manual pairing process counter = " + manualPairingRetries);
            // Clearing pinSent and the auto counter makes the next bond failure count as a fresh
            // attempt; the reconnect then waits three seconds on RxJava's default timer scheduler.
            pinSent = false;
            autoPairingRetries = 0;
            Observable.timer(3, TimeUnit.SECONDS)
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.d(logTag, "timeoutObserver onSubscribe");
                        }

                        @Override
                        public void onNext(Long aLong) {
                            LogManager.i(logTag, "Executing the connection...");
                            connectToDevice(deviceAddress);
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * One shared Runnable instance, so cancelDisconnect can remove exactly what scheduleDisconnect
     * posted.
     */
    private final Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    /**
     * Registered in initialize for pairing requests, bond changes and ACL connect and disconnect
     * broadcasts.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!active) return;
            final String action = intent.getAction();
            BluetoothDevice broadcastDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            LogManager.i(logTag, "mBroadcast Receiver: " + action + " from " + broadcastDevice.getAddress());
            // Pairing and bond events count only for remoteDevice; the ACL checks further down
            // apply to any device.
            if (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(remoteDevice)) {
                if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
                            BluetoothDevice.ERROR);

                    // Only the PIN variant is answered; other pairing variants are left to the
                    // system.
                    if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        pinSent = true;
                        if (pinCode != null) {
                            LogManager.d(logTag, "setPin");
                            remoteDevice.setPin(getPinCode(pinCode));
                            // The pairing request is an ordered broadcast, so aborting it keeps it
                            // from lower-priority receivers once the PIN is supplied here.
                            abortBroadcast();
                        }
                    }
                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.ERROR);
                    switch (bondState) {
                        case BluetoothDevice.BOND_BONDING:
                            LogManager.i(logTag, "Bond State: BONDING");
                            break;
                        // Bonding finished: reports success and clears the pairing flag and both
                        // counters.
                        case BluetoothDevice.BOND_BONDED:
                            LogManager.i(logTag, "Bonding State: BONDED");
                            connectionStates.onNext(BleEvent.GATT_PAIRED_SUCCESS);
                            pairingInProgress = false;
                            manualPairingRetries = 0;
                            autoPairingRetries = 0;
                            break;
                        case BluetoothDevice.BOND_NONE:
                            LogManager.i(logTag, "Bonding State: NONE");
                            handleBondNone();
                            break;
                        default:
                            break;
                    }
                }
            }
            // ACL events are mostly logged; a disconnection of a device with no tracked GATT entry
            // also emits GATT_DISCONNECTED, since tracked links report it through gattCallback.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // check if there is a current connection
                if (findConnection(broadcastDevice.getAddress()) == null) {
                    LogManager.w(logTag, "Unexpected connection");
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                LogManager.w(logTag, "Unexpected disconnection");
                if (findConnection(broadcastDevice.getAddress()) == null) {
                    // no known connection for this device, so report the disconnection
                    connectionStates.onNext(BleEvent.GATT_DISCONNECTED);
                }
            }
        }
    };

    /**
     * Runs on a Binder thread, not the main thread. Only the connected branch reads gattConnection,
     * inside a try, so a gatt that connectToDevice has not registered is logged, not dereferenced.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The entry may be null here, for example when the callback fires before the connect
            // runnable has registered it.
            LogManager.d(logTag, "onConnectionStateChange, Status = " + describeStatus(status) + " , NewState = " + describeState(newState));
            GattConnection gattConnection = findConnection(gatt.getDevice().getAddress());
            if (gattConnection == null) {
                LogManager.d(logTag, "bleGattConnection is null.");
            }
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        LogManager.i(logTag, "BTLE CONNECTED : " + Integer.toString(status));
                        connectionStates.onNext(BleEvent.GATT_CONNECTED);
                        // Resetting here gives a later failure the full budget of maxGattRetries
                        // reconnects.
                        gattRetryCount = 0;
                        // Attempts to discover services after successful connection.
                        try {
                            // services not discovered yet
                            if (!gattConnection.isServicesDiscovered()) {
                                // Discovery is started on the client for the current
                                // deviceAddress, and its outcome arrives in onServicesDiscovered.
                                LogManager.i(logTag, "Attempting to start service discovery:" +
                                        getGatt().discoverServices());
                                return;
                            }
                            // services already discovered
                            LogManager.i(logTag, "ACTION_GATT_SERVICES_DISCOVERED already done before");
                            connectionStates.onNext(BleEvent.GATT_DISCOVERED);
                        } catch (Exception e) {
                            LogManager.w(logTag, "An exception occurred while trying to start the services discovery");
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        LogManager.i(logTag, "BTLE DISCONNECTED : " + Integer.toString(status));
                        connectionStates.onNext(BleEvent.GATT_DISCONNECTED);
                        // Closing and removing the entry releases the client, so a later connect
                        // builds a new one.
                        closeDevice(gatt.getDevice().getAddress());
                    } else {
                        LogManager.w(logTag, "onConnectionStateChange : = " + Integer.toString(status));
                    }
                    break;
                // 0x13 equals 19, the status describeStatus names GATT_CONN_TERMINATE_PEER_USER;
                // it is treated as a normal disconnect with no retry.
                case 0x13:
                    LogManager.i(logTag, "Remote device has closed connection");
                    connectionStates.onNext(BleEvent.GATT_DISCONNECTED);
                    closeDevice(gatt.getDevice().getAddress());
                    break;
                default:

                    // Disconnect and retry connection.
                    LogManager.e(logTag, "GATT connection/disconnection failed, Status = " + status + " , NewState = " + describeState(newState));

                    // Any other status releases the failed client before a retry is scheduled.
                    closeDevice(gatt.getDevice().getAddress());

                    // Retry the connection.
                    LogManager.i(logTag, "Retry BleGatt Connection handled");
                    // At most maxGattRetries (10) reconnects are attempted, each about
                    // gattRetryDelayMs (200 ms) after the failure. Once the count is reached,
                    // GATT_FAILED is emitted and no further retry is made. A successful connection
                    // sets gattRetryCount back to zero.
                    if (gattRetryCount >= maxGattRetries) {
                        connectionStates.onNext(BleEvent.GATT_FAILED);
                        return;
                    }
                    gattRetryCount++;
                    LogManager.i(logTag, "Retry BleGatt Connection for the :" + gattRetryCount + " time");

                    // The retry reconnects to the current deviceAddress, which may differ from the
                    // failed client's device if a new connect was made meanwhile.
                    final Observer<Long> observer = new Observer<Long>() {
                        @Override
                        public void onComplete() {
                            LogManager.i(logTag, "Retry Ble Gatt Connection: on complete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.e(logTag, "Retry Ble Gatt Connection exception :" + e.getMessage());
                        }

                        @Override
                        public void onNext(Long duration) {
                            LogManager.i(logTag, "Retry Ble Gatt Connection : onNext");
                            connectToDevice(deviceAddress);

                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.i(logTag, "Retry Ble Gatt Connection : onSubscribe");
                        }
                    };
                    // The timer result is delivered on the Android main thread, so connectToDevice
                    // runs there.
                    Observable.timer(gattRetryDelayMs, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).
                            observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Callbacks for a client with no registered entry are dropped.
            GattConnection gattConnection = findConnection(gatt.getDevice().getAddress());
            if (gattConnection == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattConnection.setServicesDiscovered(true);
                LogManager.i(logTag, "ACTION_GATT_SERVICES_DISCOVERED");
                connectionStates.onNext(BleEvent.GATT_DISCOVERED);
            } else {
                LogManager.w(logTag, "BLE Discovery FAILED");
                connectionStates.onNext(BleEvent.GATT_DISCOVERY_FAILED);
                // A failed discovery disconnects the current client; the disconnect then comes
                // back through onConnectionStateChange.
                getGatt().disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // A read with no characteristic or no value is taken as a broken link and triggers
            // disconnect.
            if (characteristic == null) {
                LogManager.e(logTag, "onCharacteristicRead(): null characteristic, status: " + status);
                disconnect();
                return;
            }
            if (characteristic.getValue() == null) {
                LogManager.e(logTag, "onCharacteristicRead(): null value, status: " + status);
                disconnect();
                return;
            }
            LogManager.i(logTag, "onCharacteristicRead(): " + Utils.getHexString(characteristic.getValue()) + ", status=" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            LogManager.i(logTag, "onCharacteristicWrite(): status=" + status + " " + toHex(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each change is both emitted as a BlePacket and stored in receivedPackets;
            // subscribers receive it on the callback thread unless they switch schedulers.
            LogManager.i(logTag, "onCharacteristicChanged(): " + Utils.getHexString(characteristic.getValue()));
            notifications.onNext(new BlePacket(characteristic.getValue()));
            receivedPackets.add(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A successful descriptor write confirms the notification subscription made in
            // subscribeToRead.
            LogManager.i(logTag, "onDescriptorWrite(): " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectionStates.onNext(BleEvent.GATT_CHARACTERISTIC_SUBSCRIBED);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            LogManager.i(logTag, "onReliableWriteCompleted(): " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LogManager.i(logTag, "onMtuChanged(): " + mtu + ", status: " + status);
            // The new MTU is emitted whatever the status value is, and GATT_MTU_UPDATED follows
            // it.
            mTtuUpdates.onNext(mtu);
            connectionStates.onNext(BleEvent.GATT_MTU_UPDATED);
        }
    };


    /**
     * Exposes the subject only as an Observable; the three getters return the same instances for
     * the life of the object.
     */
    public Observable<BlePacket> getNotifications() {
        return notifications;
    }

    public Observable<BleEvent> getConnectionStates() {
        return connectionStates;
    }

    public Observable<Integer> getMtuUpdates() {
        return mTtuUpdates;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    private boolean initialize() {

        // The subjects are created before any early return, so the getters do not return null even
        // when Bluetooth is unavailable.
        connectionStates = PublishSubject.create();
        notifications = PublishSubject.create();
        mTtuUpdates = PublishSubject.create();

        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogManager.e(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // If no adapter is found, the receiver is not registered and connectToDevice returns
        // false.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogManager.e(logTag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        LogManager.i(logTag, "PAIRING register");
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(bondReceiver, intentFilter);

        return true;
    }

    /**
     * Returns null before the first connect, before the connect runnable has registered the
     * client, and after that client has been closed.
     */
    private BluetoothGatt getGatt() {
        synchronized (lock) {
            return getGattForAddress(deviceAddress);
        }
    }

    /**
     * Looks up the read characteristic on the current client and queues a read; the value is only
     * logged in onCharacteristicRead.
     */
    private void readDataCharacteristic() {
        if (bluetoothAdapter != null || getGatt() != null) {
            BluetoothGattService gattService = getGatt().getService(UUID.fromString(serviceUuid));

            if (gattService == null) {
                LogManager.e(logTag, "Service not found");
                return;
            }

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(readCharacteristicUuid));

            if (gattCharacteristic == null) {
                LogManager.e(logTag, "characteristic not found");
                return;
            }
            readCharacteristic(gattCharacteristic);
        }
    }

    /**
     * Removes every pending post of disconnectTask from the main handler.
     */
    public void cancelDisconnect() {
        if (mainHandler != null && disconnectTask != null) {
            mainHandler.removeCallbacks(disconnectTask);
        }
    }

    /**
     * delay is in milliseconds; each call posts another run, and all of them are removed by one
     * cancelDisconnect.
     */
    public void scheduleDisconnect(int delay) {
        if (mainHandler != null && disconnectTask != null) {
            mainHandler.postDelayed(disconnectTask, delay);
        }
    }

    /**
     * With six or more entries the whole list is closed first, so after adding it holds only the
     * new entry; for example 6 entries become 0, then 1.
     */
    public void addGattConnection(GattConnection connection) {
        if (gattConnections.size() > 5) {
            closeAllConnections();
        }
        synchronized (lock) {
            gattConnections.add(connection);
        }
    }

    /**
     * Enables local notification delivery and writes the client configuration descriptor, which
     * makes the device start sending updates.
     */
    public void subscribeToRead(boolean subscribe) {
        LogManager.d(logTag, "subscribeToReadCharacteristic()");
        BluetoothGatt gatt = getGatt();
        if (bluetoothAdapter == null || gatt == null) {
            LogManager.w(logTag, "BluetoothAdapter not initialized 2");
            return;
        }
        BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUuid));

        if (gattService == null) {
            LogManager.e(logTag, "Service not found");
            return;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(readCharacteristicUuid));

        if (gattCharacteristic == null) {
            LogManager.e(logTag, "characteristic not found");
            return;
        }

        getGatt().setCharacteristicNotification(gattCharacteristic, subscribe);
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString(BleUuids.CLIENT_CONFIG_DESCRIPTOR_UUID));

        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            short counter = 0;
            boolean result;
            // Up to maxWriteRetries immediate attempts; if all are rejected the link is
            // disconnected, while success is confirmed later by onDescriptorWrite.
            do {
                ++counter;
                result = gatt.writeDescriptor(descriptor);
                if (!result) {
                    LogManager.w(logTag, "Error writing descriptor");
                }
            }
            while (!result && counter < maxWriteRetries);
            if (!result) {
                LogManager.e(logTag, "Error subscribing to read characteristic");
                disconnect();
            }
        } else {
            LogManager.e(logTag, "descriptor not found");
        }
    }

    /**
     * The negotiated value arrives asynchronously through onMtuChanged and getMtuUpdates.
     */
    public void requestMtu(int maxMtu) {
        LogManager.i(logTag, "requestMtu: " + maxMtu);
        if (getGatt() != null) {
            getGatt().requestMtu(maxMtu);
        }
    }

    /**
     * Blocks the calling thread while chunks are retried, so it should not run on the main thread.
     */
    public void writeCharacteristics(byte[][] data) {
        writeCharacteristicBatch(data);
    }

    /**
     * Resets the pairing state and marks pairing in progress before connecting, so bond failures
     * are retried rather than reported as unpaired.
     */
    public boolean connectWithPin(String address, String pinCode) {
        active = true;
        this.pinCode = pinCode;
        pinSent = false;
        manualPairingRetries = autoPairingRetries = 0;
        pairingInProgress = true;

        return connectToDevice(address);
    }

    /**
     * Ties a GATT client to its device address and records whether services have been discovered
     * on that client.
     */
    private static class GattConnection {
        private final BluetoothGatt gatt;
        private final String address;
        private boolean servicesDiscovered;

        public GattConnection(BluetoothGatt gatt, String address) {
            this.gatt = gatt;
            this.address = address;
            servicesDiscovered = false;
        }

        public String getAddress() {
            return address;
        }

        public void setServicesDiscovered(boolean servicesDiscovered) {
            this.servicesDiscovered = servicesDiscovered;
        }

        public BluetoothGatt getGatt() {
            return gatt;
        }

        public boolean isServicesDiscovered() {
            return servicesDiscovered;
        }
    }

    public void closeAllConnections() {
        LogManager.i(logTag, "closeAllCurrentConnection");
        // Each close removes one entry, so walking from the end keeps index i within the shrinking
        // list.
        for (int i = gattConnections.size() - 1; i >= 0; --i) {
            LogManager.i(logTag, "BluetoothLeService.close(): close index " + i);
            closeGattForAddress(gattConnections.get(i).getAddress());
        }
    }

    /**
     * Only asks the current client to disconnect; the client is closed once
     * onConnectionStateChange reports the disconnect.
     */
    public void disconnect() {
        LogManager.i(logTag, "BluetoothLeService.disconnect()");
        if (bluetoothAdapter == null || getGatt() == null) {
            LogManager.w(logTag, "BluetoothAdapter not initialized 1");
            if (bluetoothAdapter == null)
                LogManager.w(logTag, "mBluetoothAdapter is null");
            if (getGatt() == null)
                LogManager.w(logTag, "BluetoothGatt is null");
        } else {
            getGatt().disconnect();
        }
    }

    public boolean connectToDevice(String address) {
        /*
         * Connects to the GATT server hosted on the Bluetooth LE device.
         *
         * @param address
         *            The device address of the destination device.
         *
         * @return Return true if the connection is initiated successfully. The
         *         connection result is reported asynchronously through the
         *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
         *         callback.
         */

        LogManager.i(logTag, "connectToDevice");
        // Setting active lets bondReceiver act on broadcasts from now on.
        active = true;

        if (bluetoothAdapter == null || address == null) {
            LogManager.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }


        // Close any previous connection for this address before creating a new one
        if (getGattForAddress(address) != null) closeGattForAddress(address);

        // Get remote device.
        remoteDevice = bluetoothAdapter.getRemoteDevice(address);

        // Connect to GATT server.

        new Handler(context.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (lock) {
                    BluetoothGatt gatt;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From Android M the LE transport is requested explicitly; autoConnect
                        // false asks for a direct connection attempt.
                        gatt = remoteDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        gatt = remoteDevice.connectGatt(context, false, gattCallback);
                    }
                    LogManager.i(logTag, "Connect Gatt is done ");
                    if (gatt == null) {
                        LogManager.e(logTag, "Null BluetoothGatt client!");
                        connectionStates.onNext(BleEvent.GATT_FAILED);
                        return;
                    }
                    // The entry is added under the lock before GATT_CONNECTING is emitted, so
                    // callbacks can find it through findConnection.
                    addGattConnection(new GattConnection(gatt, address));
                    connectionStates.onNext(BleEvent.GATT_CONNECTING);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        LogManager.d(logTag, "Android version >= 5.0 --> request HIGH priority (connection interval 7,5ms)");
                        // High priority shortens the connection interval for faster transfers, at
                        // the cost of more radio use.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                }
            }
        });
        // deviceAddress is set right after posting, so getGatt can resolve the client once the
        // runnable has registered it; true means only that a connection was scheduled.
        deviceAddress = address;
        return true;
    }

    /**
     * Removes the bond through the hidden removeBond method and logs its result; the resulting
     * BOND_NONE broadcast reaches handleBondNone because remoteDevice now matches.
     */
    public void unpairDevice(String address) {
        if (bluetoothAdapter == null || address == null) {
            LogManager.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return;
        }
        remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        if (remoteDevice == null) return;
        // Unpair via Reflection
        try {
            Method m = remoteDevice.getClass().getMethod("removeBond");
            LogManager.d(logTag, "unpairDevice: " + address + " result: " + ((Boolean) m.invoke(remoteDevice)).booleanValue());
        } catch (Exception e) {
            LogManager.e(logTag, "error unpairDevice: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when no adapter was obtained during initialization.
     */
    public String getAdapterName() {
        if(bluetoothAdapter == null) return null;
        return bluetoothAdapter.getName();
    }
}
