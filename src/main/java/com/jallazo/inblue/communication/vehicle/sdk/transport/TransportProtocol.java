/*
 * Sits between a BLE connection manager and the upper layer. It turns the manager's GATT events
 * into connection, pairing and error events on one subject, and its incoming packets into whole
 * messages on another. Outgoing messages of at least mMtu - 3 bytes are split into segments, the
 * first of which starts with a 4-byte length. When the check flag is set, incoming segments are
 * reassembled the same way, under a 500 ms timeout per segment. connect or pair should be called
 * before the GATT events arrive, since they reset the flags the event observer uses to sequence
 * the MTU request, the characteristic subscription and the final CONNECTED or PAIRED event.
 */
package com.jallazo.inblue.communication.vehicle.sdk.transport;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.BleEvent;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.BlePacket;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;

public class TransportProtocol {

    /**
     * IDLE treats the next packet as the start of a message; WAITING_FOR_SEGMENTED_PACKETS appends
     * packets until the count derived from the first segment's length header reaches zero.
     */
    private enum State {
        IDLE,
        WAITING_FOR_SEGMENTED_PACKETS
    }

    private static final String TAG = "IBL/TransportP";
    private static final int TIMEOUT_MS = 500;
    private boolean mCheckEnabled = false;
    /**
     * Default BLE ATT MTU until the manager reports a negotiated value through its MTU observable;
     * every size below uses mMtu - 3, the payload one packet can carry after the 3 bytes the ATT
     * layer reserves.
     */
    private int mMtu = 23;
    private int mMcuMtu = 150; // MTU requested to the vehicle
    private TransportProtocol.State mState = TransportProtocol.State.IDLE;
    private LinkedList<byte[]> mDataReceived = new LinkedList<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the first segment's length header and decremented for each later segment; the
     * message is published when it reaches zero.
     */
    private int mRemainingPacketsToBeReceived = 0;
    private ConnectionManager mConnectionManager;
    /**
     * Chooses the pairing branch in the event observer; set by pair and cleared by connect.
     */
    private boolean mIsPairing = false;
    /**
     * Marks that the first of GATT_DISCOVERED and GATT_CHARACTERISTIC_SUBSCRIBED has arrived
     * during pairing, so that the second one emits PAIRED whichever order they come in.
     */
    private boolean mIsPaired = false;
    /**
     * Set by whichever of GATT_CONNECTED or GATT_DISCOVERED arrives first outside pairing, so the
     * second one requests the MTU; reset by connect and GATT_CONNECTING.
     */
    private boolean mIsGattReady = false;
    private BleEvent mBleEventCurrent;
    private BleEvent mBleEventPrevious;

    private final PublishSubject<byte[]> mDataReceiverSubject;
    private final PublishSubject<InBlueConnection.TransportProtocolEvent> mTPEventsSubject;

    /**
     * Drives the connection and pairing sequences from GATT events and maps each failure event to
     * OS_CONNECTION_ERROR.
     */
    private Observer<BleEvent> mBleEventObserver = new Observer<BleEvent>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(BleEvent bleEvent) {
            switch (bleEvent) {
                case GATT_CONNECTING:
                    mIsGattReady = false;
                    mTPEventsSubject.onNext(InBlueConnection.TransportProtocolEvent.CONNECTING);
                    break;

                case GATT_CONNECTED:
                    if (!mIsPairing) {
                        // Discovery already came first, so both conditions are now met and the MTU
                        // request can start.
                        if (mIsGattReady) { //don't have to wait for gatt service discovered
                            mConnectionManager.requestMtu(mMcuMtu);
                        } else {
                            mIsGattReady = true;
                        }
                    } else {
                        // While pairing, the link coming up is reported at once, without waiting
                        // for discovery or the MTU steps.
                        mTPEventsSubject.onNext(InBlueConnection.TransportProtocolEvent.CONNECTED);
                    }
                    break;

                case GATT_DISCONNECTED:
                    mTPEventsSubject.onNext(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
                    break;

                case GATT_DISCOVERED:
                    if (!mIsPairing) {
                        if (mIsGattReady) { //already connected
                            mConnectionManager.requestMtu(mMcuMtu);
                        } else {
                            mIsGattReady = true;
                        }
                    } else {
                        if (mIsPaired) {
                            mTPEventsSubject.onNext(InBlueConnection.TransportProtocolEvent.PAIRED);
                        } else {
                            mIsPaired = true;
                        }
                    }
                    break;

                // Common next step of both flows: once the MTU is set, notifications on the read
                // characteristic are enabled, and CONNECTED or PAIRED is only emitted after that
                // is confirmed.
                case GATT_MTU_UPDATED:
                    mConnectionManager.subscribeToReadCharacteristic(true);
                    break;

                case GATT_CHARACTERISTIC_SUBSCRIBED:
                    if (!mIsPairing) {
                        mTPEventsSubject.onNext(InBlueConnection.TransportProtocolEvent.CONNECTED);
                    } else {
                        if (mIsPaired) {
                            mTPEventsSubject.onNext(InBlueConnection.TransportProtocolEvent.PAIRED);
                        } else {
                            mIsPaired = true;
                        }
                    }
                    break;

                case GATT_DISCOVERY_FAILED:
                    LogManager.e(TAG, "Transport protocol error: GATT_DISCOVERY_FAILED");
                    mTPEventsSubject.onNext(
                            InBlueConnection.TransportProtocolEvent.OS_CONNECTION_ERROR);
                    break;

                // In the pairing flow the MTU request starts here instead of after connection and
                // discovery.
                case GATT_PAIRED_SUCCESS:
                    mConnectionManager.requestMtu(mMcuMtu);
                    break;

                case GATT_PAIRED_FAILED:
                    LogManager.e(TAG, "Transport protocol error: GATT_PAIRED_FAILED");
                    mTPEventsSubject.onNext(
                            InBlueConnection.TransportProtocolEvent.OS_CONNECTION_ERROR);
                    break;

                case GATT_UNPAIRED:
                    mTPEventsSubject.onNext(
                            InBlueConnection.TransportProtocolEvent.UNPAIRED);
                    break;

                case GATT_FAILED:
                    LogManager.e(TAG, "Transport protocol error: GATT_FAILED");
                    mTPEventsSubject.onNext(
                            InBlueConnection.TransportProtocolEvent.OS_CONNECTION_ERROR);
                    break;

                default:
                    break;
            }
            // Keeps the last two events received, updated after the switch so the current event is
            // recorded whatever branch ran.
            mBleEventPrevious = mBleEventCurrent;
            mBleEventCurrent = bleEvent;
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "mBleEventObserver(): Error on Ble: " + e.getMessage());
            e.printStackTrace();
        }

        @Override
        public void onComplete() {
        }
    };

    private Observer<BlePacket> mBlePacketObserver = new Observer<BlePacket>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(BlePacket blePacket) {
            // With the check off, each BLE packet is passed up as is, with no reassembly.
            if (mCheckEnabled) {
                handleIncomingPacket(blePacket.getBytes());
            } else {
                publishReceivedData(blePacket.getBytes());
            }
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "onError in BLE packet : " + e.getMessage());
        }

        @Override
        public void onComplete() {
            LogManager.w(TAG, "Shouldn't complete");
        }
    };

    /**
     * When connectionManager is null, no subscriptions are made and mConnectionManager stays null.
     */
    public TransportProtocol(ConnectionManager connectionManager, boolean checkEnabled) {
        mCheckEnabled = checkEnabled;
        mDataReceiverSubject = PublishSubject.create();
        mTPEventsSubject = PublishSubject.create();
        if (connectionManager != null) {
            mConnectionManager = connectionManager;
            mConnectionManager.getBleEventsObservable().subscribe(mBleEventObserver);
            mConnectionManager.getMtuObservable().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    mMtu = integer;
                    LogManager.d(TAG,"MtuObservable(): New MTU: " + mMtu);
                }
            });
            // retry() resubscribes to the data source after any error, so that source's errors do
            // not reach the packet observer's onError.
            mConnectionManager.getBleDataObservable().retry().subscribe(mBlePacketObserver);
        }
    }

    private byte[] intToBytes(int value) {
        return Utils.intToByteArray(value);
    }

    /**
     * Joins the buffered segments in arrival order into one array.
     */
    private byte[] concatSegments(LinkedList<byte[]> dataList) {
        byte[] result = new byte[]{};
        for (byte[] item : dataList) {
            result = Utils.concat(result, item);
        }
        return result;
    }

    public void cancelDisconnectionDelayed() {
        mConnectionManager.cancelDisconnectionDelayed();
    }

    /**
     * Clearing these flags makes the observer wait for both GATT_CONNECTED and GATT_DISCOVERED
     * before requesting the MTU.
     */
    public boolean connect(String address) {
        mIsGattReady = false;
        mIsPairing = false;
        return mConnectionManager.connectToDevice(address);
    }

    public void disconnect() {
        mConnectionManager.disconnect();
    }

    public void disconnect(int delayed) {
        mConnectionManager.disconnect(delayed);
    }

    public Observable<byte[]> getDataReceiverObservable() {
        return mDataReceiverSubject;
    }

    public String getDeviceBtName() {
        return mConnectionManager.getDeviceBtName();
    }

    public Observable<InBlueConnection.TransportProtocolEvent> getTPEventsObservable() {
        return mTPEventsSubject;
    }

    protected void handleIncomingPacket(byte[] received) {
        byte[] data_received = received;
        switch (mState) {
            case IDLE:
                // A packet filling a whole payload is taken as the first segment, matching send,
                // which segments every message of at least mMtu - 3 bytes. With mMtu 23 and a
                // 50-byte message: ceil(54 / 20) = 3 packets, so 2 remain after this one, which
                // holds 16 data bytes.
                if (data_received.length >= mMtu - 3) {
                    byte[] mDataReceivedLengthBytes = Arrays.copyOfRange(data_received, 0, 4);
                    int mDataReceivedLength = Utils.getIntFromByteArray(mDataReceivedLengthBytes);
                    // the first packet starts with 4 bytes indicating the size, each packet carries mMtu - 3 bytes
                    mRemainingPacketsToBeReceived = (int) Math.ceil(
                            ((double) mDataReceivedLength + 4) / (double) (mMtu - 3));
                    mRemainingPacketsToBeReceived = mRemainingPacketsToBeReceived - 1; // subtract the packet with length, which is handled here

                    // Drops anything left from a segmented message that never completed.
                    mDataReceived.clear();
                    mDataReceived.add(Arrays.copyOfRange(data_received, 4, data_received.length));

                    mState = State.WAITING_FOR_SEGMENTED_PACKETS;

                    // If no further segment comes within the timeout, the buffer is dropped and
                    // RCV_PACKET_TIMEOUT is emitted.
                    startTimeOut(TIMEOUT_MS);
                    LogManager.d(TAG, "handleIncomingPacket: mDataReceivedLength: " + mDataReceived + ", " +
                            "numberPfPacketsToBeReceived: " + mRemainingPacketsToBeReceived);
                } else { // if packet is less than maximum chunk length, then we don't need to reassemble
                    publishReceivedData(data_received);
                }
                break;

            case WAITING_FOR_SEGMENTED_PACKETS:
                // Each segment restarts the timer, so the limit applies to the gap between
                // segments, not to the whole message.
                restartTimeOut(TIMEOUT_MS);

                mRemainingPacketsToBeReceived = mRemainingPacketsToBeReceived - 1;
                mDataReceived.add(data_received);

                if (mRemainingPacketsToBeReceived == 0) {
                    // The published message is all buffered segments joined in order, with the
                    // 4-byte header already stripped from the first.
                    byte[] all_data = concatSegments(mDataReceived);

                    LogManager.d(TAG, "handleIncomingPacket: All packets are received: "
                            + Utils.getHexString(all_data));
                    publishReceivedData(all_data);

                    // Stopped before going IDLE so that the pending timeout does not fire later
                    // and wipe the buffer of the next message.
                    stopTimeOut();
                    mState = State.IDLE;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Resets the pairing flags so the observer takes the pairing branch and again waits for both
     * discovery and subscription before PAIRED.
     */
    public boolean pair(String deviceAddress, String deviceKey) {
        mIsPairing = true;
        mIsPaired = false;
        return mConnectionManager.pairDevice(deviceAddress, deviceKey);
    }

    protected void publishReceivedData(byte[] data_received) {
        mDataReceiverSubject.onNext(data_received);
    }

    protected void restartTimeOut(int timeout_ms) {
        LogManager.i(TAG, "restartTimeOut()");

        stopTimeOut();
        startTimeOut(timeout_ms);
    }

    public void send(byte[] data) {
        if (data.length < mMtu - 3) { // minus 3 for the protocol overhead of a packet
            this.sendPacket(data);
        } else {
            byte[] data_packet;
            int start_of_packet;

            byte data_length_bytes[];
            int count;

            count = data.length;

            // +4 bytes are added because packet reassembly requires the actual data size
            // size is expressed as a 4-byte value
            byte[] value_bytes = intToBytes(count);
            // With mMtu 23 and 50 bytes: ceil(54 / 20) = 3 packets, carrying data bytes 0-15 after
            // the 4-byte length, then 16-35, then 36-49.
            int packet_count = (int) Math.ceil(((double) data.length + 4) / (double) (mMtu - 3));
            int data_packet_length = mMtu - 3; // payload size of one packet

            for (int i = 0; i < packet_count; i++) {
                // The first packet holds only mMtu - 7 data bytes because the 4-byte length header
                // fills its start.
                if (i == 0) {
                    start_of_packet = 0;
                    data_length_bytes = value_bytes;
                    data_packet = ByteBuffer
                            .allocate(data_packet_length)
                            .put(data_length_bytes)
                            .put(Arrays.copyOfRange(data, start_of_packet, start_of_packet + mMtu - 7))
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .array();
                    sendPacket(data_packet);
                } else if (i == packet_count - 1) // last packet
                {
                    // Offset skips the mMtu - 7 bytes of the first packet plus i - 1 full
                    // payloads; the last packet takes whatever remains, which can be shorter than
                    // a full payload.
                    start_of_packet = (mMtu - 7) + ((i - 1) * (mMtu - 3));
                    data_packet = Arrays.copyOfRange(data, start_of_packet, data.length);
                    sendPacket(data_packet);
                } else {
                    start_of_packet = (mMtu - 7) + ((i - 1) * (mMtu - 3));
                    data_packet = Arrays.copyOfRange(data, start_of_packet, (mMtu - 7) + (mMtu - 3) * i);
                    sendPacket(data_packet);
                }

                LogManager.d(TAG, "send: creating segmented packet " + i + " : " + Utils.getHexString(data_packet));
            }
        }
    }

    public void sendPacket(byte[] packet) {
        mConnectionManager.sendPackets(new byte[][]{packet});
    }

    public void sendPackets(byte[][] packets) {
        mConnectionManager.sendPackets(packets);
    }

    /**
     * The runnable is posted on the main looper and is the only callback this handler ever posts,
     * which lets stopTimeOut clear everything.
     */
    protected void startTimeOut(int timeout_ms) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "startTimeOut: TIMEOUT OCCURRED");

                mTPEventsSubject.onNext(InBlueConnection.TransportProtocolEvent.RCV_PACKET_TIMEOUT);

                mDataReceived.clear();
                mState = State.IDLE;
            }
        }, timeout_ms);
    }

    protected void stopTimeOut() {
        // A null token removes every pending callback and message on this handler, so any timeout
        // still waiting is cancelled.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void subscribeToReadCharacteristic(boolean enable) {
        mConnectionManager.subscribeToReadCharacteristic(enable);
    }

    public void unpair(final String deviceAddress) {
        mConnectionManager.unpairDevice(deviceAddress);
    }
}
