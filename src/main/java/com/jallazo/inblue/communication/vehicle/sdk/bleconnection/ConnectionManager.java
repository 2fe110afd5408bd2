/*
 * Wraps Android's Bluetooth LE GATT API for one target device and republishes what happens as
 * RxJava streams: events on eventsSubject, notification bytes on dataSubject and MTU values on
 * mtuSubject. connectToDevice posts connectGatt to the main looper and records each BluetoothGatt
 * in gattConnections. The gatt callback then discovers services on connect, closes and retries on
 * failure, and closes on disconnect. Callers subscribe to the read characteristic and send packets
 * through the write characteristic with bounded retries. A broadcast receiver, live only after
 * connectToDevice or pairDevice, answers PIN requests and turns bond changes into pairing events,
 * sharing deviceAddress and the pairing counters with the callbacks.
 */
package com.jallazo.inblue.communication.vehicle.sdk.bleconnection;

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
import android.os.Handler;
import android.util.Log;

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

public class ConnectionManager {
    private static final int DEFAULT_INT_VALUE = 0;
    private static final boolean DEFAULT_FLAG = true;
    private static final String LOG_TAG = "IBL/BleConnection";

    /**
     * Upper bound on write attempts per packet in writeCharacteristicBatch. Attempts 27 to 50 are
     * each preceded by a 50 ms sleep, so a packet that never succeeds costs 24 × 50 = 1200 ms of
     * sleeping before the disconnect.
     */
    private static final short MAX_WRITE_RETRIES = 50;
    /**
     * Upper bound on writeDescriptor attempts in subscribeToReadCharacteristic; these attempts are
     * made back to back with no delay.
     */
    private static final int MAX_DESCRIPTOR_RETRIES = 50;
    /**
     * handlePairingAutoError and handleManualPairingError reconnect while pairingRetryCount stays
     * below this. With 6, the fifth failure still reconnects and the sixth gives up.
     */
    private static final int MAX_PAIRING_RETRIES = 6;
    /**
     * retryConnection schedules a reconnect while gattRetryCount is below this; the counter is
     * reset only when a connection reaches STATE_CONNECTED with a GATT_OK status.
     */
    private static final int MAX_GATT_RETRIES = 10;
    /**
     * addGattConnection closes every tracked connection once the list holds more than this many
     * entries, that is six or more.
     */
    private static final short MAX_GATT_CONNECTIONS = 5;
    private static final String SERVICE_UUID = BleUuids.SERVICE_UUID;
    private static final String WRITE_CHARACTERISTIC_UUID = BleUuids.WRITE_CHARACTERISTIC_UUID;
    private static final String READ_CHARACTERISTIC_UUID = BleUuids.READ_CHARACTERISTIC_UUID;
    /**
     * Delay between a failed GATT connection callback and the reconnect scheduled by
     * retryConnection.
     */
    private static final long RETRY_DELAY_MS = 200;
    /**
     * this reference is used to synchronize access to {@link #gattConnections} list
     */
    private final Object mBluetoothGattListLock = new Object();
    /**
     * PublishSubject to emit Gatt events
     */
    private PublishSubject<BleEvent> eventsSubject;
    /**
     * Emits one BlePacket per notification received on the read characteristic, in arrival order.
     */
    private PublishSubject<BlePacket> dataSubject;
    /**
     * Emits the MTU reported by onMtuChanged, whatever its status, just before GATT_MTU_UPDATED is
     * emitted on eventsSubject.
     */
    private PublishSubject<Integer> mtuSubject;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * List of gatt connection
     */
    private final ArrayList<GattConnection> gattConnections;
    /**
     * Address of the current device
     */
    private String deviceAddress;
    /**
     * Current remote device
     */
    private BluetoothDevice bluetoothDevice;

    /**
     * PIN handed to the device on a PIN pairing request; when null, the request is left to the
     * system and only isPinSent is set. Set by pairDevice.
     */
    private String pinCode;
    /**
     * True between pairDevice and the end of a pairing attempt. While set, a BOND_NONE broadcast
     * is treated as a pairing error rather than an unpairing.
     */
    private boolean isPairing;
    /**
     * Set when a PIN pairing request for the current device arrives; once set, the error handlers
     * stop reconnecting and give up.
     */
    private boolean isPinSent;
    /**
     * Count of timed reconnects after a PIN was sent; reset by pairDevice, giveUpPairing,
     * handleBondNone and a BONDED broadcast.
     */
    private int pinCounter;
    /**
     * Pairing attempts counted by the error handlers and compared with MAX_PAIRING_RETRIES.
     */
    private int pairingRetryCount;
    /**
     * GATT reconnect attempts made by retryConnection since the last successful connection.
     */
    private int gattRetryCount;

    /**
     * Gate for bondStateReceiver. The receiver is registered in initBluetooth but drops every
     * broadcast until connectToDevice or pairDevice sets this, and nothing in this class clears it
     * again.
     */
    private boolean isReceiverEnabled;

    /**
     * Every notification value is appended here as well as emitted on dataSubject; nothing in this
     * class removes entries.
     */
    private final Deque<byte[]> receivedData;


    /**
     * Bound to the main looper and used only with disconnectRunnable, so disconnect(int) and
     * cancelDisconnectionDelayed schedule and cancel the same runnable.
     */
    private final Handler disconnectionHandler;

    // -1 means not initialized
    private int profileState = -1;
    private final Context context;
    private ConnectionManager instance;

    /**
     * Field initializers such as gattCallback, bondStateReceiver and disconnectRunnable run before
     * this body, so they already exist when initBluetooth registers the receiver.
     */
    public ConnectionManager(Context context) {
        this.isPairing = false;
        this.isPinSent = false;
        this.pinCounter = DEFAULT_INT_VALUE;
        this.pairingRetryCount = DEFAULT_INT_VALUE;
        this.gattRetryCount = DEFAULT_INT_VALUE;
        this.isReceiverEnabled = false;
        this.context = context;
        this.receivedData = new ArrayDeque<>();
        this.gattConnections = new ArrayList<>();
        // Uses the same main looper as connectDeviceHandler in connectToDevice, so delayed
        // disconnects and connect attempts run on one thread.
        this.disconnectionHandler = new Handler(context.getMainLooper());

        // Creates the three subjects before anything can fail, so the observable getters never
        // return null even when no adapter is available.
        initBluetooth();
    }

    /**
     * BluetoothGatt callbacks used to handle state / events.
     */

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Called on state changes of any BluetoothGatt created with this callback. profileState is
        // updated first, so isDeviceConnected reflects the new state before any handling. A non-OK
        // status closes that address's entry and schedules a retry whatever newState is. An OK
        // STATE_CONNECTED resets the retry counter and starts discovery unless the entry already
        // has its services. An OK STATE_DISCONNECTED emits GATT_DISCONNECTED and closes the entry.
        // For example, status 133 maps to GATT_ERROR and leads to close plus retry.
        @Override
        public void onConnectionStateChange(
                final BluetoothGatt gatt,
                final int status,
                final int newState) {

            // For example, status 8 gives GATT_CONN_TIMEOUT and status 5 gives GATT_UNKNOWN_ERROR,
            // both handled as failures below.
            final GattStatus gattStatus = gattStatusFromCode(status);
            ConnectionManager.this.profileState = newState;
            LogManager.d(LOG_TAG,
                    "onConnectionStateChange / gattStatus = "
                            + gattStatusFromCode(status)
                            + "("
                            + status
                            + ") / newProfileState = "
                            + profileStateName(newState));

            if (gattStatus != GattStatus.GATT_OK) {
                LogManager.e(LOG_TAG, "Gatt connection failure: " + gattStatus.name());
            }

            // The lookup uses the callback's own device address, which can differ from
            // deviceAddress if the target changed; a null result is only logged here and handled
            // per branch below.
            GattConnection gattConnection = getGattConnectionByAddress(gatt.getDevice().getAddress());

            if (gattConnection == null) {
                LogManager.d(LOG_TAG, "bleGattConnection is null.");
            }

            if (gattStatus != GattStatus.GATT_OK) {
                // Comparing the label string is the same as checking newState against
                // STATE_DISCONNECTED; the two branches differ only in the logged message.
                if ("STATE_DISCONNECTED".equals(profileStateName(newState))) {
                    LogManager.e(LOG_TAG, "GATT disconnection has failed => force to close the connection and retry to connect");

                } else {
                    LogManager.e(LOG_TAG, "GATT connection has failed => force to close the connection and retry to connect");

                }
                //There was an issue => close the connection directly
                closeGattConnection(gattConnection);
                // closeGattConnection just above logs and returns on null, so a failure for an
                // untracked gatt still gets here. The retry reconnects to deviceAddress, the
                // current target, which is not necessarily the address of the failing gatt.
                retryConnection();

            } else {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A successful connection restores the full MAX_GATT_RETRIES budget for later
                    // failures.
                    gattRetryCount = 0;
                    // GATT_CONNECTED is emitted before the null check, so subscribers see it even
                    // when discovery cannot start.
                    eventsSubject.onNext(BleEvent.GATT_CONNECTED);
                    try {
                        if (gattConnection == null) {
                            // Returning here leaves the link connected without discovery, and no
                            // discovery event is emitted.
                            LogManager.e(LOG_TAG, "bleGattConnection null => cannot discover services");
                            return;
                        }
                        if (!gattConnection.isServicesDiscovered()) {
                            // Discovery runs on the gatt stored for deviceAddress; its outcome
                            // arrives later in onServicesDiscovered.
                            boolean serviceDiscoveryResult = getBluetoothGatt().discoverServices();
                            LogManager
                                    .i(LOG_TAG,
                                            "Attempting to start service discovery:"
                                                    + serviceDiscoveryResult);
                        } else {
                            LogManager.i(LOG_TAG,
                                    "ACTION_GATT_SERVICES_DISCOVERED already done before");
                            // The entry already knows its services, so GATT_DISCOVERED is emitted
                            // directly instead of waiting for a discovery callback.
                            eventsSubject.onNext(BleEvent.GATT_DISCOVERED);
                        }
                    } catch (Exception e) {
                        // Exceptions, including one from a null gatt for deviceAddress, are only
                        // logged and no event is emitted.
                        LogManager
                                .w(LOG_TAG,
                                        "An exception occurred while trying to start the services "
                                                + "discovery");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    LogManager.i(LOG_TAG,
                            "BTLE DISCONNECTED : " + gattStatus);
                    // The close below releases the BluetoothGatt and removes its entry, so the
                    // next connection for this address starts with a fresh entry.
                    eventsSubject.onNext(BleEvent.GATT_DISCONNECTED);
                    closeGattConnection(gattConnection);
                } else {

                    LogManager.w(LOG_TAG, "onConnectionStateChange : = " + gattStatus);
                }
            }
        }


        // On success, marks the entry as discovered and emits GATT_DISCOVERED. On failure, emits
        // GATT_DISCOVERY_FAILED and disconnects the current target, whose STATE_DISCONNECTED
        // callback then closes the entry.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            GattConnection gattConnection = getGattConnectionByAddress(gatt.getDevice().getAddress());
            if (gattConnection == null) {
                LogManager.e(LOG_TAG, "Cannot discover services because the bleGattConnection in null");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattConnection.setServicesDiscovered(true);
                LogManager.i(LOG_TAG,
                        "ACTION_GATT_SERVICES_DISCOVERED");
                eventsSubject.onNext(BleEvent.GATT_DISCOVERED);
            } else {
                LogManager.w(LOG_TAG,
                        "BLE Discovery FAILED");
                eventsSubject.onNext(BleEvent.GATT_DISCOVERY_FAILED);
                getBluetoothGatt().disconnect();
            }
        }


        // Result of readCharacteristic. A null characteristic or value disconnects the current
        // target; otherwise the value is only logged, and an encryption or authentication status
        // only adds a warning.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (null == characteristic) {
                LogManager.e(LOG_TAG, "onCharacteristicRead(): null characteristic, status: "
                        + status);
                disconnect();
                return;
            }
            if (null == characteristic.getValue()) {
                LogManager.e(LOG_TAG,
                        "onCharacteristicRead(): null value, status: " + status);
                disconnect();
                return;
            }
            if (BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status ||
                    BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status) {
                LogManager.w(LOG_TAG,
                        "Failed to complete the operation because of encryption issues,  this means we need to bond with the device");
            }

            LogManager.i(LOG_TAG,
                    "onCharacteristicRead(): " + Utils.getHexString(characteristic.getValue()) +
                            ", status=" + status);

        }


        // Only logs; writeCharacteristicBatch judges success from the synchronous return of
        // writeCharacteristic, not from this callback.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {

            LogManager.i(LOG_TAG,
                    "write characteristic / status=" + status + " / value = "
                            + ConnectionManager.bytesToHex(characteristic.getValue()));
        }

        // Each notification value goes both to dataSubject, wrapped in a BlePacket, and to
        // receivedData.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            LogManager.i(LOG_TAG,
                    "onCharacteristicChanged(): " + Utils.getHexString(characteristic.getValue()));
            dataSubject.onNext(new BlePacket(characteristic.getValue()));
            receivedData.add(characteristic.getValue());
        }

        // Completion of the descriptor write started in subscribeToReadCharacteristic. Only a
        // GATT_SUCCESS status emits GATT_CHARACTERISTIC_SUBSCRIBED; other statuses are only
        // logged.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            LogManager.i(LOG_TAG, "onDescriptorWrite(): " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                eventsSubject.onNext(BleEvent.GATT_CHARACTERISTIC_SUBSCRIBED);

            } else {
                LogManager.i(LOG_TAG, "onDescriptorWrite() fails with status: " + status);
            }
        }


        // Follows requestMtu. The status is not checked, so the reported value is emitted even for
        // a failed request.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LogManager.i(LOG_TAG, "onMtuChanged(): " + mtu + ", status: " + status);
            mtuSubject.onNext(mtu);
            eventsSubject.onNext(BleEvent.GATT_MTU_UPDATED);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            LogManager.i(LOG_TAG, "onReliableWriteCompleted(): " + status);

        }


        // Runs on failed connection callbacks. With gattRetryCount at 3, it becomes 4 and
        // connectToDevice(deviceAddress) runs 200 ms later on the main thread. At 10, it emits
        // GATT_FAILED and schedules nothing, and the counter stays at 10 until a successful
        // connection.
        private void retryConnection() {
            LogManager.i(LOG_TAG, "Retry BleGattConnection ");
            if (gattRetryCount >= MAX_GATT_RETRIES) {
                LogManager
                        .e(LOG_TAG, "Max Retry bleGattConnection reached => abend");
                eventsSubject.onNext(BleEvent.GATT_FAILED);

            } else {
                // The counter rises before the timer is scheduled, so back-to-back failures each
                // consume one attempt even while an earlier reconnect is still pending.
                gattRetryCount++;

                LogManager.i(LOG_TAG,
                        "Retry BleGattConnection index: " + gattRetryCount);
                // The timer waits on the io scheduler and delivers onNext on the main thread,
                // where connectToDevice runs.
                Observable
                        .timer(RETRY_DELAY_MS,
                                TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                LogManager.i(LOG_TAG, "Retry Ble Gatt Connection : onSubscribe");
                            }

                            @Override
                            public void onNext(Long time) {
                                LogManager.i(LOG_TAG,
                                        "Retry Ble Gatt Connection : onNext");
                                connectToDevice(deviceAddress);
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogManager
                                        .e(LOG_TAG,
                                                "Retry Ble Gatt Connection exception :"
                                                        + e.getMessage());
                            }

                            @Override
                            public void onComplete() {
                                LogManager.i(LOG_TAG, "Retry Ble Gatt Connection: complete");
                            }
                        });

            }
        }

    };

    /**
     * Maps a BluetoothProfile state to a log label. -1 is the value profileState holds before the
     * first callback, and any other unknown value is echoed; for example, 7 gives "STATE_UNKNOWN:
     * 7".
     */
    static String profileStateName(int newProfileState) {
        switch (newProfileState) {
            case (BluetoothProfile.STATE_CONNECTED):
                return "STATE_CONNECTED";
            case (BluetoothProfile.STATE_CONNECTING):
                return "STATE_CONNECTING";
            case (BluetoothProfile.STATE_DISCONNECTED):
                return "STATE_DISCONNECTED";
            case (BluetoothProfile.STATE_DISCONNECTING):
                return "STATE_DISCONNECTING";

            case (-1):
                return "STATE_NOT_INITIALIZED";
            default:
                return "STATE_UNKNOWN: " + newProfileState;
        }
    }


    /**
     * Ends a pairing attempt: emits GATT_PAIRED_FAILED and clears isPairing and both counters.
     * isPinSent keeps its value until pairDevice resets it.
     */
    private void giveUpPairing() {
        LogManager.d(LOG_TAG, "Giving up pairing...");
        eventsSubject.onNext(BleEvent.GATT_PAIRED_FAILED);
        isPairing = false;
        pinCounter = 0;
        pairingRetryCount = 0;
    }

    /**
     * Starts an asynchronous read on the gatt of deviceAddress; the value arrives in
     * onCharacteristicRead. The boolean returned by readCharacteristic is not checked.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        LogManager.d(LOG_TAG, "Try to read characteristic " + characteristic.toString());
        if (bluetoothAdapter == null) {
            LogManager.e(LOG_TAG, "Cannot read characteristic => mBluetoothAdapter is null");
            return;
        }
        BluetoothGatt bleGatt = getBluetoothGatt();
        if (bleGatt == null) {
            LogManager.e(LOG_TAG, "Fail to read characteristic => bleGatt is null");
            return;
        }
        LogManager.d(LOG_TAG, "Read characteristic ");

        bleGatt.readCharacteristic(characteristic);

    }

    /**
     * Null-tolerant wrapper that closes by the entry's address.
     */
    private void closeGattConnection(final GattConnection gattConnection) {
        if (gattConnection == null) {
            LogManager.e(LOG_TAG, "Cannot close gattConnection after after disconnection => bleGattConnection is null");
            return;
        }
        String address = gattConnection.getAddress();
        LogManager.d(LOG_TAG, "Try to close gattConnection after disconnection for address " + address);
        closeGattByAddress(address);
    }

    /**
     * Under the list lock, closes the BluetoothGatt of the first entry whose address matches and
     * removes that entry. An address with no entry leaves the list unchanged, and a null address
     * matches nothing because equals(null) is false.
     */
    private void closeGattByAddress(String address) {

        if (address == null || address.isEmpty()) {
            LogManager.e(LOG_TAG, "Cannot close bleGattConnection by address => address is null");
        }

        LogManager.d(LOG_TAG, "Try to close bleGattConnection for address " + address);
        synchronized (mBluetoothGattListLock) {
            GattConnection gattConnection;
            for (int i = 0; i < gattConnections.size(); i++) {
                gattConnection = gattConnections.get(i);
                if (gattConnection.getAddress().equals(address)) {
                    // Close the GATT
                    BluetoothGatt tmpGatt = gattConnection.getGatt();
                    if (tmpGatt != null) {
                        LogManager.d(LOG_TAG, "Close bleGattConnection for address " + address);
                        // close releases the client resources of this gatt, and the entry holding
                        // it is removed right after.
                        tmpGatt.close();
                    } else {
                        LogManager
                                .e(LOG_TAG, "Cannot close bleGattConnection for address " + address + " => bluetoothGatt is null");
                    }


                    // We can now remove the BleGattConnection
                    LogManager
                            .d(LOG_TAG, "Remove bleGattConnection from mBluetoothGattList for address " + address);
                    // The break right after the removal ends the loop, so the shifted indexes are
                    // never read.
                    gattConnections.remove(i);
                    break;
                }
            }
        }

    }

    // Device batch operations

    /**
     * Write some GATT characteristic.
     *
     * @param data The bytes to write
     */
    private void writeCharacteristicBatch(byte[][] data) {
        // Packets are written in array order, each with up to MAX_WRITE_RETRIES attempts, stopping
        // at the first true return. An exception, thrown when the adapter, gatt, connection,
        // service, characteristic or data is missing, ends that packet's attempts at once. A
        // packet that fails disconnects the current target, and the loop still moves on to the
        // next packet.
        for (byte[] datum : data) {
            Boolean result;
            short retryCount = 0;

            do {
                // retryCount holds the attempts already made, so attempts 27 to 50 sleep 50 ms
                // first while the first 26 run back to back.
                if (retryCount > 25) {
                    try
                    {
                        // Blocks the calling thread for each of these waits.
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        LogManager.e(LOG_TAG, "error writeCharacteristicBatch: " + e.getMessage(), e);
                    }
                }

                retryCount++;

                try {
                    result = writeCharacteristic(datum);
                } catch (Exception e) {
                    result = false;
                    LogManager
                            .e(LOG_TAG, "Fails to write characteristic: " + e.getMessage());
                    LogManager.e(LOG_TAG,
                            "writeCharacteristic has failed and the return error implies that is useless to retry");
                    // break skips the while condition with result false, so the check below still
                    // disconnects.
                    break;
                }
                if (result) {
                    LogManager.i(LOG_TAG,
                            "writeCharacteristic is successful => No need to retry.");
                } else {
                    if (retryCount >= MAX_WRITE_RETRIES) {
                        LogManager
                                .e(LOG_TAG,
                                        "writeCharacteristic has failed  and the maximum number of retries is reached => do not retry");
                    }
                }
            } while (!result && retryCount < MAX_WRITE_RETRIES);

            // result is false here either after an exception or after MAX_WRITE_RETRIES false
            // returns.
            if (!result) {
                LogManager.e(LOG_TAG,
                        "Fail to write characteristic => disconnect");
                disconnect();
            }

        }
    }

    /**
     * Returns the gatt of the first entry with the given address, or null for an empty list or no
     * match. It takes no lock itself; getBluetoothGatt wraps it in the list lock.
     */
    private BluetoothGatt getBleGattByAddress(String address) {
        if (gattConnections == null) {
            LogManager.e(LOG_TAG,
                    "getBleGattByAddress / mBluetoothGattList is null ");
            return null;
        } else if (gattConnections.size() == 0) {
            LogManager.w(LOG_TAG,
                    "getBleGattByAddress / mBluetoothGattList is empty ");
            return null;
        }
        for (int i = 0; i < gattConnections.size(); i++) {
            GattConnection gattConnection = gattConnections.get(i);

            if (gattConnection.getAddress().equals(address)) {
                return gattConnection.getGatt();
            }
        }

        LogManager.e(LOG_TAG,
                "getBleGattByAddress / address " + address + " not found in mBluetoothGattList");
        return null;
    }

    /**
     * Names for raw GATT status codes seen in onConnectionStateChange; GATT_UNKNOWN_ERROR covers
     * every code not listed in gattStatusFromCode.
     */
    enum GattStatus {
        GATT_OK,
        GATT_CONN_TIMEOUT,
        GATT_CONN_TERMINATE_PEER_USER,
        GATT_CONN_TERMINATE_BY_LOCALHOST,
        GATT_CONN_LMP_TIMEOUT,
        GATT_CONN_FAILED_ESTABLISHMENT,
        GATT_ERROR,
        BTA_GATT_NONE_CONN_TO_CANCEL,
        GATT_UNKNOWN_ERROR,
    }

    /**
     * Only 0 maps to GATT_OK. For example, 62 gives GATT_CONN_FAILED_ESTABLISHMENT and 257 gives
     * BTA_GATT_NONE_CONN_TO_CANCEL.
     */
    static GattStatus gattStatusFromCode(int status) {
        switch (status) {
            case 0:
                return GattStatus.GATT_OK;
            case 8:
                return GattStatus.GATT_CONN_TIMEOUT;
            case 19:
                return GattStatus.GATT_CONN_TERMINATE_PEER_USER;
            case 22:
                return GattStatus.GATT_CONN_TERMINATE_BY_LOCALHOST;
            case 34:
                return GattStatus.GATT_CONN_LMP_TIMEOUT;
            case 62:
                return GattStatus.GATT_CONN_FAILED_ESTABLISHMENT;
            case 133:
                return GattStatus.GATT_ERROR;
            case 257:
                return GattStatus.BTA_GATT_NONE_CONN_TO_CANCEL;
            default:
                return GattStatus.GATT_UNKNOWN_ERROR;
        }

    }

    /**
     * @param bytes: array of byte
     * @return concatenation of bytes in hex format
     */
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits plus a space; for example, {0x0A, (byte)
        // 0xFF} gives "0A FF ". Negative bytes print as their unsigned value, and the initial
        // capacity is only a size hint.
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            hexString.append(String.format("%02X ", aByte));
        }
        return hexString.toString();
    }


    /**
     * Automatic-pairing variant. While no PIN was sent, it reconnects until pairingRetryCount
     * reaches MAX_PAIRING_RETRIES; for example, counts 1 to 5 reconnect and count 6 gives up. A
     * sent PIN gives up at once.
     */
    private void handlePairingAutoError() {
        LogManager.d(LOG_TAG, "handlePairingAutoError()");
        pairingRetryCount++;

        if (!isPinSent && pairingRetryCount < MAX_PAIRING_RETRIES) {
            LogManager.d(LOG_TAG, "PinCode not sent : retry auto pairing process counter = " + pairingRetryCount);
            connectToDevice(deviceAddress);
        } else {
            giveUpPairing();
        }
    }

    /**
     * get bleGattConnection using device address
     *
     * @param address device MAC address
     * @return bleGattConnection associated to the device address
     */
    private GattConnection getGattConnectionByAddress(String address) {
        // Linear search by exact address match; returns the first entry found, or null for an
        // empty list or no match.
        LogManager.d(LOG_TAG, "Try to get bleGattConnection for address: " + address);
        // Takes no lock and reads through a read-only view of the live list rather than a copy.
        List<GattConnection> unmodifiableList = Collections.unmodifiableList(gattConnections);
        if (unmodifiableList.isEmpty()) {
            LogManager.w(LOG_TAG,
                    "cannot to get bleGattConnection for address: " + address + " => bluetoothGattList is empty");
            return null;
        } else {
            GattConnection gattConnection;
            for (int i = 0; i < unmodifiableList.size(); i++) {
                gattConnection = unmodifiableList.get(i);

                if (gattConnection.getAddress().equals(address)) {
                    LogManager.d(LOG_TAG, "bleGattConnection found ( " + address + ")");
                    return gattConnection;
                }
            }
        }

        LogManager
                .e(LOG_TAG, "no bleGattConnection with address: " + address + " in bleGattConnection");
        return null;
    }

    /**
     * Write some GATT characteristic
     *
     * @param data The bytes to write
     */
    private Boolean writeCharacteristic(byte[] data) throws Exception {
        // Checks the adapter, the gatt for deviceAddress, connection state, service,
        // characteristic and data in that order, throwing on the first missing one so
        // writeCharacteristicBatch stops retrying. Returns false only when setValue or the gatt
        // write is refused, which the batch loop does retry.
        LogManager.d(LOG_TAG, "Try to write characteristic");
        if (bluetoothAdapter == null) {
            throw new Exception("writeCharacteristic(): mBluetoothAdapter is null");
        }
        BluetoothGatt bleGatt = getBluetoothGatt();
        if (bleGatt == null) {
            throw new Exception("writeCharacteristic(): bluetoothGatt is null");
        }
        // Connection is judged by profileState, the last state any gatt callback reported.
        if (!isDeviceConnected()) {
            throw new Exception("writeCharacteristic(): device is not connected. ");
        }
        BluetoothGattService gattService = bleGatt.getService(UUID.fromString(SERVICE_UUID));
        if (gattService == null) {
            throw new Exception("writeCharacteristic(): Service not found");
        }

        BluetoothGattCharacteristic characteristic = gattService
                .getCharacteristic(UUID.fromString(WRITE_CHARACTERISTIC_UUID));
        if (characteristic == null) {
            throw new Exception("writeCharacteristic(): characteristic not found");
        }

        if (data == null) {
            throw new Exception("writeCharacteristic(): Null value");
        }

        String value = bytesToHex(data);
        LogManager.d(LOG_TAG,
                "writeCharacteristic(" + WRITE_CHARACTERISTIC_UUID + "): " + bytesToHex(data));

        if (!characteristic.setValue(data)) {
            LogManager.e(LOG_TAG,
                    "writeCharacteristic(): fail to set value '" + value + "'");
            return false;
        }

        // true means the write was queued; completion is reported later in onCharacteristicWrite.
        boolean result = bleGatt.writeCharacteristic(characteristic);
        if (!result) {
            LogManager.e(LOG_TAG,
                    "writeCharacteristic(): fail to write the characteristic");
        }

        return result;
    }


    /**
     * Emits GATT_UNPAIRED and resets the pairing state when no pairing is in progress.
     */
    private void handleBondNone() {
        LogManager.d(LOG_TAG, "handleBondNone()");
        // A BOND_NONE received while a pairing is in progress is handled as a pairing error, so it
        // does not emit GATT_UNPAIRED.
        if (isPairing) {
            handleManualPairingError();
            return;
        }
        eventsSubject.onNext(BleEvent.GATT_UNPAIRED);
        isPairing = false;
        pinCounter = 0;
        pairingRetryCount = 0;
    }

    /**
     * Manual-pairing variant. Without a sent PIN, it reconnects while pairingRetryCount stays
     * below MAX_PAIRING_RETRIES and otherwise gives up. With a sent PIN and a non-negative
     * pinCounter, it also gives up. The last branch clears isPinSent and pairingRetryCount and
     * reconnects after 3 seconds.
     */
    private void handleManualPairingError() {
        LogManager.d(LOG_TAG, "handleManualPairingError()");
        pairingRetryCount++;

        if (!isPinSent && pairingRetryCount < MAX_PAIRING_RETRIES) {
            LogManager.d(LOG_TAG, "PinCode not sent : retry manual pairing process counter = " + pairingRetryCount);
            connectToDevice(deviceAddress);
        } else if (!isPinSent || pinCounter >= 0) {
            giveUpPairing();
        } else {
            pinCounter++;
            LogManager.d(LOG_TAG, "PinCode has been sent : retry manual pairing process counter = " + pinCounter);
            isPinSent = false;
            pairingRetryCount = 0;

            // Observable.timer without a scheduler runs on RxJava's computation scheduler, so
            // connectToDevice is called from that thread and then posts its connect to the main
            // looper.
            Observable
                    .timer(3000L,
                            TimeUnit.MILLISECONDS)
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.d(LOG_TAG, "timeoutObserver onSubscribe");
                        }

                        @Override
                        public void onNext(Long time) {
                            LogManager.i(LOG_TAG,
                                    "Executing the connection...");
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
     * Converts the PIN through BluetoothDevice's convertPinToBytes, looked up by reflection;
     * invoke ignores its first argument when the method is static. If the lookup or call throws
     * one of the caught exceptions, the empty initial array is returned.
     */
    private byte[] getPinCode(String pinCode) {

        byte[] pinCodeByte = new byte[0];

        Class<BluetoothDevice> BluetoothDeviceClass = BluetoothDevice.class;
        try {
            Method method = BluetoothDeviceClass.getMethod("convertPinToBytes", String.class);
            pinCodeByte = (byte[]) method.invoke(BluetoothDeviceClass, pinCode);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogManager.e(LOG_TAG, e.getMessage(), e);
        }

        LogManager.d(LOG_TAG,
                "getPinCode() result length: " + pinCodeByte.length);
        return pinCodeByte;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    private boolean initBluetooth() {
        // Used for all rxjava usage in this object
        this.eventsSubject = PublishSubject.create();
        this.dataSubject = PublishSubject.create();
        this.mtuSubject = PublishSubject.create();

        // bluetoothManager is only fetched when not already set, so an existing reference is
        // reused.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogManager.e(LOG_TAG, "Unable to initialize BluetoothManager");
                return false;
            }
        }


        // Get a reference to BluetoothAdapter through bluetoothManager.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogManager.e(LOG_TAG, "Unable to obtain a BluetoothAdapter");
            return false;
        }
        // Pairing requests and bond changes drive the PIN and pairing logic; ACL events are
        // watched for links this class does not track.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered only when an adapter exists; broadcasts are ignored until isReceiverEnabled
        // is set.
        context.registerReceiver(bondStateReceiver, intentFilter);

        return true;
    }

    /**
     * Callbacks for general bond state and PIN pairing
     */
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        // Pairing and bond broadcasts are handled only for bluetoothDevice, the last device passed
        // to connectToDevice or unpairDevice; ACL broadcasts are checked for every device.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isReceiverEnabled) {
                return;
            }

            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            LogManager.i(LOG_TAG,
                    "mBroadcast Receiver: " + action + " from " + device.getAddress());

            // handle PIN if pairing request
            if (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(bluetoothDevice)) {
                // A PIN-variant request marks isPinSent even when no PIN is set. With a PIN,
                // setPin answers it and abortBroadcast stops lower-priority receivers of this
                // ordered broadcast.
                if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
                    if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        isPinSent = true;

                        if (pinCode != null) {
                            LogManager.d(LOG_TAG, "setPin");

                            // Code for generic pairing with PIN from application if pinCode is set
                            bluetoothDevice.setPin(getPinCode(pinCode));
                            this.abortBroadcast();
                        }
                    }
                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                            Integer.MIN_VALUE)) {
                        // Routed through handleBondNone, so a bond loss during pairDevice counts
                        // as a pairing error.
                        case BluetoothDevice.BOND_NONE:
                            LogManager.i(LOG_TAG, "Bonding State: NONE");
                            handleBondNone();
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            LogManager.i(LOG_TAG, "Bond State: BONDING");
                            break;
                        // A completed bond ends pairing and clears both counters; isPinSent is
                        // left as is.
                        case BluetoothDevice.BOND_BONDED:
                            LogManager.i(LOG_TAG, "Bonding State: BONDED");
                            eventsSubject.onNext(BleEvent.GATT_PAIRED_SUCCESS);
                            isPairing = false;
                            pinCounter = 0;
                            pairingRetryCount = 0;

                            break;
                    }
                }
            }
            // A link for an untracked address is only logged.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                LogManager
                        .d(LOG_TAG, "BluetoothDevice.ACTION_ACL_CONNECTED received");
                GattConnection gattConnection = getGattConnectionByAddress(device.getAddress());

                if (gattConnection == null) {
                    LogManager.e(LOG_TAG, "address is null => unexpected connection");
                }

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // A link drop for an address with no entry emits GATT_DISCONNECTED here; tracked
                // addresses are left to onConnectionStateChange.
                LogManager.d(LOG_TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED received");
                GattConnection gattConnection = getGattConnectionByAddress(device.getAddress());
                if (gattConnection == null) {
                    LogManager.w(LOG_TAG,
                            "address is null => unexpected disconnection");
                    eventsSubject.onNext(BleEvent.GATT_DISCONNECTED);
                }
            }
        }
    };

    /**
     * Compares profileState, which is shared by every gatt, with STATE_CONNECTED; before the first
     * callback it holds -1, so this returns false.
     */
    private boolean isDeviceConnected() {
        boolean result = true;
        if (profileState != BluetoothProfile.STATE_CONNECTED) {
            LogManager.d(LOG_TAG,
                    "writeCharacteristic(): device is not connected. "
                            + "Courant bluetoothGatt state is "
                            + profileStateName(profileState));

            result = false;
        }

        return result;
    }

    /**
     * Looks up the gatt of deviceAddress under the list lock; null before the first connect or
     * after that entry was closed.
     */
    private BluetoothGatt getBluetoothGatt() {
        synchronized (mBluetoothGattListLock) {
            return getBleGattByAddress(deviceAddress);
        }
    }

    /**
     * Reads the read characteristic once; the value is only logged in onCharacteristicRead.
     */
    private void requestReceiveData() {
        BluetoothGatt gatt = getBluetoothGatt();
        if (bluetoothAdapter == null && gatt == null) {
            LogManager.e(LOG_TAG,
                    "requestReceiveData / mBluetoothAdapter == null && bluetoothGatt == null");
            return;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
        if (service == null) {
            LogManager.e(LOG_TAG,
                    "requestReceiveData / BluetoothGattService not found");
            return;
        }

        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(UUID.fromString(READ_CHARACTERISTIC_UUID));
        if (characteristic == null) {
            LogManager.e(LOG_TAG,
                    "requestReceiveData / characteristic not found");
            return;
        }
        readCharacteristic(characteristic);
    }

    /**
     * Add a new bleGattConnection to the list. Closes all current connections first when the
     * maximum number of connections is exceeded.
     */
    public void addGattConnection(final GattConnection gattConnection) {
        if (gattConnection == null) {
            LogManager.e(LOG_TAG, "Cannot add bleGattConnection to mBluetoothGattList => bleGattConnection is null");
            return;
        }

        // The check runs outside the lock and uses more-than, so with 6 entries every connection
        // is closed first and the list ends with just the new entry.
        if (gattConnections.size() > MAX_GATT_CONNECTIONS) {
            Log.d(LOG_TAG, "Max bleGattConnection reached => try to close all current bleGattConnection");
            closeAllCurrentConnection();
        }
        // connectToDevice already holds this lock when calling here; Java monitors are reentrant,
        // so the nested synchronized does not block.
        synchronized (mBluetoothGattListLock) {
            Log.d(LOG_TAG, "add bleGattConnection to mBluetoothGattList for address: " + gattConnection.getAddress());
            gattConnections.add(gattConnection);
        }
    }

    /**
     * Removes every pending disconnectRunnable, however many disconnect(int) calls queued it.
     */
    public void cancelDisconnectionDelayed() {
        if (disconnectionHandler != null) {
            LogManager.d(LOG_TAG, "cancel delayed disconnect.");
            disconnectionHandler.removeCallbacks(disconnectRunnable);
        } else {
            LogManager.e(LOG_TAG, "cannot cancel delayed disconnect => mDisconnectionHandler is null");
        }
    }

    /**
     * close all current connections
     */
    public void closeAllCurrentConnection() {
        // Each close takes the list lock separately, so the loop itself runs unlocked.
        LogManager.i(LOG_TAG, "closeAllCurrentConnection");

        if (gattConnections.size() == 0) {
            LogManager.d(LOG_TAG, "No connection to close => mBluetoothGattList is empty");
            return;
        }

        // Iterate backwards because closing removes the entry from the list
        for (int i = gattConnections.size() - 1; i >= 0; i--) {
            GattConnection bleGattConnection = gattConnections.get(i);
            String address = bleGattConnection.getAddress();
            LogManager
                    .i(LOG_TAG, "BluetoothLeService.close(): close index " + i + " corresponding to address: " + address);
            closeGattByAddress(address);
        }
    }


    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result is
     * reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt,
     * int, int)} callback.
     */
    public boolean connectToDevice(final String address) {
        // Sets the receiver gate, target device and deviceAddress, closes any existing gatt for
        // the address, then posts connectGatt to the main looper. The true return only means the
        // attempt was posted. The outcome arrives as GATT_CONNECTING or GATT_FAILED, and later
        // through onConnectionStateChange.
        LogManager.i(LOG_TAG, "connectToDevice");
        // Enable the broadcast receiver
        isReceiverEnabled = true;
        if (bluetoothAdapter == null || address == null) {
            LogManager
                    .w(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        // deviceAddress is the key that getBluetoothGatt and retryConnection use, so from here on
        // they act on this address.
        deviceAddress = address;

        // If this bleGattConnection is already open, close it
        BluetoothGatt testGatt = getBleGattByAddress(address);
        // Closing first means the entry for this address is replaced rather than duplicated, since
        // connectGatt below creates a new gatt each time.
        if (testGatt != null) {
            closeGattByAddress(address);
        }

        Handler connectDeviceHandler = new Handler(context.getMainLooper());

        Runnable connectDeviceRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mBluetoothGattListLock) {
                    BluetoothGatt bgatt = null;
                    LogManager
                            .d(LOG_TAG, "Try to make connectGatt for device " + bluetoothDevice.getAddress());


                    // autoConnect is false, so this is a direct connection attempt; TRANSPORT_LE
                    // selects the LE transport on dual-mode devices.
                    bgatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    if (bgatt == null) {
                        LogManager
                                .d(LOG_TAG, "Fail to create connectGatt for device " + bluetoothDevice.getAddress());
                        eventsSubject.onNext(BleEvent.GATT_FAILED);
                        return;
                    } else {
                        LogManager
                                .d(LOG_TAG, "ConnectGatt created for device " + bluetoothDevice.getAddress());
                        // High connection priority is requested as soon as the gatt object exists,
                        // before the link is up.
                        bgatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        // Registering the entry lets the callbacks and getBluetoothGatt find this
                        // gatt by address.
                        addGattConnection(new GattConnection(bgatt,address));
                        eventsSubject.onNext(BleEvent.GATT_CONNECTING);
                    }
                }
            }
        };
        LogManager
                .d(LOG_TAG, "Post connectGatt attempt to mainThread");
        connectDeviceHandler.post(connectDeviceRunnable);

        return true;

    }

    /**
     * Requests a disconnect of the current target only when profileState says connected; the gatt
     * is closed later, when STATE_DISCONNECTED arrives in onConnectionStateChange.
     */
    public void disconnect() {
        LogManager
                .i(LOG_TAG, "try to disconnect");
        if (bluetoothAdapter == null) {
            LogManager.e(LOG_TAG,
                    "disconnect / mBluetoothAdapter is null");
            return;
        }
        BluetoothGatt bleGatt = getBluetoothGatt();
        if (bleGatt == null) {
            LogManager.e(LOG_TAG,
                    "disconnect / bluetoothGatt is null");
            return;
        }

        LogManager.i(LOG_TAG, "process disconnect");
        if (isDeviceConnected()) {
            bleGatt.disconnect();
        } else {
            LogManager
                    .w(LOG_TAG, "Device already disconnected => not needed");
        }

    }


    /**
     * Schedules disconnect() after timeout milliseconds on the main looper. Each call queues
     * another run; for example, calls with 500 and 1000 give two disconnect attempts unless
     * cancelDisconnectionDelayed runs first.
     */
    public void disconnect(int timeout) {
        if (disconnectionHandler != null) {
            LogManager.d(LOG_TAG, "launch delayed disconnect in " + timeout + "ms");
            disconnectionHandler.postDelayed(disconnectRunnable, timeout);
        } else {
            LogManager
                    .d(LOG_TAG, "cannot launch delayed disconnect => mDisconnectionHandler is null");
        }
    }


    /**
     * Hot stream: subscribers receive only packets emitted after they subscribe; earlier ones
     * remain only in receivedData.
     */
    public Observable<BlePacket> getBleDataObservable() {
        return dataSubject;
    }

    /**
     * Hot stream of connection, discovery, subscription, MTU and pairing events; nothing is
     * replayed to late subscribers.
     */
    public Observable<BleEvent> getBleEventsObservable() {
        return this.eventsSubject;
    }

    /**
     * Get bluetooth device name
     *
     * @return bluetooth device name
     */
    public String getDeviceBtName() {
        // Returns the local adapter's name, not the remote device's.
        if (bluetoothAdapter == null) {
            LogManager.e(LOG_TAG, "Cannot get device bt name => mBluetoothAdapter is null");
            return null;
        }
        return bluetoothAdapter.getName();
    }

    /**
     * Emits only MTU values reported after subscription.
     */
    public Observable<Integer> getMtuObservable() {
        return mtuSubject;
    }

    /**
     * Manual pairing driver Call this entry point to make a manual pairing
     *
     * @param address device mac address to pair
     * @param pin     pincode associated to the device
     */

    public boolean pairDevice(String address, String pin) {
        // Pairing state is reset before connectToDevice, so the receiver and the error handlers
        // start each attempt with the new PIN and cleared counters.
        isReceiverEnabled = true;
        pinCode = pin;
        isPinSent = false;
        pinCounter = 0;
        pairingRetryCount = 0;
        isPairing = true;
        return connectToDevice(address);
    }

    /**
     * The negotiated value arrives in onMtuChanged and is emitted on getMtuObservable.
     */
    public void requestMtu(int mtu) {
        LogManager.i(LOG_TAG, "requestMtu: " + mtu);
        if (getBluetoothGatt() != null) {
            getBluetoothGatt().requestMtu(mtu);
        }
    }

    /**
     * Writes each row as one characteristic value, in order, blocking through the batch retries.
     */
    public void sendPackets(byte[][] packets) {
        writeCharacteristicBatch(packets);
    }

    /**
     * Enables local notifications for the read characteristic, then writes the descriptor named by
     * BleUuids.DESCRIPTOR_UUID with ENABLE_NOTIFICATION_VALUE. A refused write is retried up to
     * MAX_DESCRIPTOR_RETRIES times back to back. Success is confirmed later by
     * GATT_CHARACTERISTIC_SUBSCRIBED from onDescriptorWrite, and a final refusal disconnects.
     */
    public void subscribeToReadCharacteristic(boolean enable) {
        LogManager.d(LOG_TAG, "subscribeToReadCharacteristic()");
        if (bluetoothAdapter == null) {
            LogManager.e(LOG_TAG,
                    "subscribeToReadCharacteristic / mBluetoothAdapter == null");
            return;
        }
        BluetoothGatt bleGatt = getBluetoothGatt();
        if (bleGatt == null) {
            LogManager.e(LOG_TAG, "subscribeToReadCharacteristic / bluetoothGatt == null)");
            return;
        }
        if (!isDeviceConnected()) {
            LogManager.e(LOG_TAG, "subscribeToReadCharacteristic /device not connected)");
            return;
        }

        BluetoothGattService gattService = bleGatt.getService(UUID.fromString(SERVICE_UUID));
        if (gattService == null) {
            LogManager.e(LOG_TAG,
                    "subscribeToReadCharacteristic/ BluetoothGattService not found");
            return;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService
                .getCharacteristic(UUID.fromString(READ_CHARACTERISTIC_UUID));
        if (gattCharacteristic == null) {
            LogManager.e(LOG_TAG,
                    "subscribeToReadCharacteristic / characteristic not found");
            return;
        }
        // Without this local flag, onCharacteristicChanged is not called for the characteristic
        // even once the remote descriptor is written.
        bleGatt.setCharacteristicNotification(gattCharacteristic, enable);

        final BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(UUID.fromString(BleUuids.DESCRIPTOR_UUID));
        if (gattDescriptor == null) {
            LogManager.e(LOG_TAG,
                    "subscribeToReadCharacteristic / descriptor not found");
            return;
        }

        // The value is stored on the local descriptor object and sent by writeDescriptor below.
        gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        boolean result;
        short retryCount = 0;

        do {
            retryCount++;

            LogManager.d(LOG_TAG, "Try to write descriptor associated to the characteristic");
            // true only means the write was queued.
            result = bleGatt.writeDescriptor(gattDescriptor);

            if (!result) {
                LogManager.e(LOG_TAG, retryCount < MAX_DESCRIPTOR_RETRIES ? "Fail to write descriptor associated to the characteristic => retry" : "Fail to write descriptor associated to the characteristic => max retry reached => give up");
            } else {
                LogManager.w(LOG_TAG, "Descriptor associated to the characteristic is written");
            }

        } while (!result && retryCount < MAX_DESCRIPTOR_RETRIES);

        if (!result) {
            LogManager.e(LOG_TAG, "Error subscribing to read characteristic");
            // The disconnect leads to the STATE_DISCONNECTED callback, which closes the entry.
            disconnect();
        }

    }


    /**
     * Calls removeBond by reflection and logs its boolean result. A resulting BOND_NONE broadcast
     * reaches handleBondNone because bluetoothDevice now refers to this address, provided the
     * receiver is enabled.
     */
    public void unpairDevice(String address) {
        LogManager.d(LOG_TAG, "Try to unpair device");

        if (bluetoothAdapter == null) {
            LogManager.e(LOG_TAG, "Cannot unpair device => mBluetoothAdapter is null");
            return;
        }
        if (address == null || address.isEmpty()) {
            LogManager.e(LOG_TAG, "Cannot unpair device => address is null");
            return;
        }
        // Replaces the target device used by bondStateReceiver's filter, but not deviceAddress.
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

        if (bluetoothDevice == null) {
            LogManager.e(LOG_TAG, "Cannot unpair device => mDevice is null");
            return;
        }
        try {
            Method m = bluetoothDevice.getClass().getMethod("removeBond");
            // An exception from the lookup, the invocation or the Boolean cast is caught and
            // logged.
            boolean result = (Boolean) m.invoke(bluetoothDevice);

            LogManager.d(LOG_TAG,
                    "unpairDevice / address = " + address + " / result = " + result);
        } catch (Exception e) {
            LogManager.e(LOG_TAG, "error unpairDevice: " + e.getMessage(), e);
        }
    }

    //runnable to delay disconnection after complete operation
    private final Runnable disconnectRunnable = new Runnable() {
        // Posted by disconnect(int) and removed by cancelDisconnectionDelayed; runs the immediate
        // disconnect.
        @Override
        public void run() {
            disconnect();
        }
    };

    /**
     * Holds a BluetoothGatt together with its device address and whether its services
     * have been discovered.
     */

    private static class GattConnection {

        private final BluetoothGatt gatt;

        private final String address;

        /**
         * Set only in onServicesDiscovered on success; when true, a later STATE_CONNECTED emits
         * GATT_DISCOVERED without discovering again.
         */
        private boolean servicesDiscovered;


        /**
         * Each new entry starts with servicesDiscovered false, so a new entry triggers discovery
         * on its first connection.
         */
        public GattConnection(BluetoothGatt gatt, String address) {
            this.gatt = gatt;
            this.address = address;
            this.servicesDiscovered = false;
        }

        public String getAddress() {
            return address;
        }

        public void setServicesDiscovered(boolean servicesDiscovered) {
            this.servicesDiscovered = servicesDiscovered;
        }

        public BluetoothGatt getGatt() {
            return this.gatt;
        }

        public boolean isServicesDiscovered() {
            return servicesDiscovered;
        }
    }
}
