package stand.vehicle;

/*
 * STAND-IN for the vehicle: the InBlue BLE unit in the car (a device that cannot be had).
 * It lives inside Robolectric's Bluetooth shadows and plays the peer side of the phone's BLE
 * layer (com.jallazo.inblue.communication.vehicle.sdk):
 * - advertising: builds the manufacturer-specific data of protocol v4 or v2 for its cidpu and
 *   current state (AES-128 with K = first 16 bytes of the cidpu: crypted id, encrypted status,
 *   OEM id) and hands a ScanResult to the ScanCallbacks registered on the LE scanner;
 * - GATT: offers the BleUuids service (write characteristic, notifying read characteristic with
 *   its CCCD), connects when the phone calls connectGatt, and sees every write the phone makes;
 * - exchange: answers the protocol of its version (v4: trans, challenge, response, then the
 *   application messages result / status / diagnostic; v2: the 20-byte packets 1 to 8), framed
 *   as TransportProtocol expects, computed from what it received and from its own state;
 * - applies the command byte it receives (lock, unlock, trunk, engine) to its state, which later
 *   advertisements and status messages report.
 * The challenge response M is accepted without verification: the vehicle-side check is not known.
 * Options for tests: ignition state, and a one-shot answer "TSR expired" (PIN request) or
 * "desynchronised" (time sync request) instead of executing the next command.
 * Time sync (v4): once desynchronised, the vehicle sets the SYNC bit of its advertising mode and
 * refuses every command with a synchro request (a fresh 16-byte trx sync value) until the phone
 * sends a synchro response (app message 05, 32 bytes) for one of the values it issued; with the
 * key secret given (setKeySecret) it checks that the first 16 bytes are AES-ECB(secret, value),
 * as the platform computes them.
 */

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.BleUuids;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class VehicleStandIn {

    /** Bluetooth SIG company id reserved for tests; the phone tries every manufacturer entry. */
    public static final int COMPANY_ID = 0xFFFF;

    /** Command bytes as the phone sends them (sdk VehicleAction; same values in v2 and v4). */
    public static final byte CMD_NO_ACTION = 0x00;
    public static final byte CMD_LOCK = 0x01;
    public static final byte CMD_UNLOCK = 0x02;
    public static final byte CMD_LOCK_UNLOCK_TRUNK = 0x03;
    public static final byte CMD_START_ENGINE = 0x07;
    public static final byte CMD_STOP_ENGINE = 0x08;
    public static final byte CMD_OPEN_CLOSE_TRUNK = 0x0D;

    /** How the vehicle answers the next command. */
    public enum Answer {
        /** execute the command, report result OK and the new status */
        OK,
        /** time sync reference expired: refuse the command, send a PIN request (v4) / packets 5+6 (v2) */
        TSR_EXPIRED,
        /** counters out of sync: refuse the command, send a time sync request with a fresh challenge,
         * and stay desynchronised until a synchro response arrives */
        DESYNCHRONISED
    }

    // result codes (sdk ResultMessage.ResultCode / packet6 ResultPacket.ResultType)
    private static final byte RESULT_OK = 0x00;
    private static final byte RESULT_TSR_EXPIRED = 0x01;
    private static final byte RESULT_TIME_SYNC = 0x02;
    private static final byte RESULT_RIGHTS_REFUSED_V4 = 0x07;
    private static final byte RESULT_UNKNOWN_V2 = (byte) 0xFF;

    // v4 payload types (communicationprotocol/v4/messages/Message.PayloadType)
    private static final byte V4_TRANS = 0x01;
    private static final byte V4_CHALLENGE = 0x02;
    private static final byte V4_RESPONSE = 0x03;
    private static final byte V4_APPLICATION = 0x04;
    // application message types (sdk message/AppMessage.MessageType)
    private static final byte APP_RESULT = 0x00;
    private static final byte APP_PIN_REQUEST = 0x02;
    private static final byte APP_SYNCHRO_REQUEST = 0x03;
    private static final byte APP_INSYNC = 0x04;
    private static final byte APP_SYNCHRO_RESPONSE = 0x05;
    private static final byte APP_REMOTE_DIAGNOSTIC = 0x07;

    private static final int V2_PACKET_LENGTH = 20;
    private static final byte[] ID_PADDING = {(byte) 0xBC, 0x14, 0x53, 0x56, (byte) 0xBA, (byte) 0xFE, 0x00, 0x28};
    private static final int DEFAULT_MTU = 23;

    private final String address;
    private final String cidpu;
    private final byte version;
    private final byte[] key;
    private final SecureRandom random = new SecureRandom();
    private final Handler handler = new Handler(Looper.getMainLooper());

    // vehicle state
    private byte oemId = 1;              // 0 P2, 1 MIB, 2 GEELY, 3 DAIMLER
    private boolean locked = true;
    private boolean doorsClosed = true;
    private boolean trunkLocked = true;
    private boolean trunkClosed = true;
    private boolean ignitionOn = false;
    /**
     * Fuel, battery, odometer and service distance never change here, because no command and no
     * passing time alters them, while a car's own readings follow its consumption and mileage.
     * Every status message therefore repeats the same figures until a test changes this code.
     */
    private int fuelLevel = 40;          // litres, 0..127
    private int batteryLevel = 90;       // %, 0..127
    private int odometerKm = 12345;
    private int serviceDistanceKm = 15000;
    private int successfulCommands;
    private int failedCommands;
    private int sessions;                // also the advertised resynchro counter
    private Answer nextAnswer = Answer.OK;
    private int challengeLength = 16;
    private boolean desynchronised;
    private final List<byte[]> syncValues = new ArrayList<>();
    private byte[] keySecret;
    private int synchronisations;
    private Byte lastCommand;

    // link state (one connection at a time)
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic readCharacteristic;
    private boolean connected;
    private boolean notifying;
    private int mtu = DEFAULT_MTU;

    // exchange state
    private enum Step { WAIT_TRANS, WAIT_RESPONSE, SESSION_OPEN }
    private Step step = Step.WAIT_TRANS;
    private byte[] derivation = new byte[0];
    private byte[] challenge = new byte[0];
    private byte routing;                // v4 routing byte used by the phone
    private byte v2Offset;               // v2 frame offset chosen by the vehicle
    private byte v2FrameId;
    private final ByteArrayOutputStream segments = new ByteArrayOutputStream();
    private int segmentBytesExpected;

    /**
     * @param address  the vehicle's BLE MAC address
     * @param cidpu    the vehicle id as hex (at least 32 hex characters; K is its first 16 bytes)
     * @param version  advertised protocol version: 4 or 2
     */
    public VehicleStandIn(String address, String cidpu, int version) {
        if (version != 4 && version != 2) {
            throw new IllegalArgumentException("protocol version " + version + " not played by this vehicle");
        }
        this.address = address;
        this.cidpu = cidpu;
        this.version = (byte) version;
        this.key = Arrays.copyOf(hex(cidpu.substring(0, 32)), 16);
    }

    // ------------------------------------------------------------------ options and state

    public VehicleStandIn setOemId(int oemId) {
        this.oemId = (byte) oemId;
        return this;
    }

    public VehicleStandIn setIgnition(boolean on) {
        ignitionOn = on;
        return this;
    }

    /** Doors status bit; MIB vehicles report their fixed key through it (doors open = key detected). */
    public VehicleStandIn setDoorsClosed(boolean closed) {
        doorsClosed = closed;
        return this;
    }

    public VehicleStandIn setLocked(boolean locked) {
        this.locked = locked;
        this.trunkLocked = locked;
        return this;
    }

    /** One-shot: the next command is answered this way instead of being executed. */
    public VehicleStandIn answerNextCommandWith(Answer answer) {
        nextAnswer = answer;
        return this;
    }

    /** v4 challenge length; a long challenge makes the vehicle segment its message. */
    public VehicleStandIn setChallengeLength(int length) {
        challengeLength = length;
        return this;
    }

    /** The secret of the key issued for this vehicle, to check the time info of a synchro response. */
    public VehicleStandIn setKeySecret(byte[] secret) {
        keySecret = secret == null ? null : secret.clone();
        return this;
    }

    public boolean isDesynchronised() {
        return desynchronised;
    }

    /** Number of synchro responses accepted. */
    public int getSynchronisations() {
        return synchronisations;
    }

    public String getAddress() {
        return address;
    }

    public String getCidpu() {
        return cidpu;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isTrunkLocked() {
        return trunkLocked;
    }

    public boolean isTrunkClosed() {
        return trunkClosed;
    }

    public boolean isIgnitionOn() {
        return ignitionOn;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The last command byte the phone sent, or null. */
    public Byte getLastCommand() {
        return lastCommand;
    }

    // ------------------------------------------------------------------ advertising

    /** The manufacturer-specific payload (after the company id) for the current state. */
    public byte[] manufacturerData() {
        return version == 4 ? advertisingV4() : advertisingV2();
    }

    private byte statusBits() {
        int s = 0;
        if (locked) s |= 0x01;
        if (doorsClosed) s |= 0x02;
        if (trunkLocked) s |= 0x04;
        if (trunkClosed) s |= 0x08;
        if (ignitionOn) s |= 0x10;
        return (byte) s;
    }

    private byte[] advertisingV4() {
        byte[] d = new byte[34];
        d[0] = 0x04;
        d[1] = (byte) (0x80 | 0x00);          // antenna 1 stored inverted (10b), channel 37
        d[2] = (byte) (sessions >> 8);        // resynchro, big-endian
        d[3] = (byte) sessions;
        d[4] = (byte) (desynchronised ? 0x05 : 0x01);  // mode: RKE, SYNC when desynchronised
        byte[] r = randomBytes(8);
        System.arraycopy(r, 0, d, 5, 8);
        byte[] id = aes(concat(r, ID_PADDING));
        System.arraycopy(id, 2, d, 13, 4);
        byte[] s = new byte[16];
        System.arraycopy(r, 0, s, 0, 4);      // varies the block with every advertisement
        s[4] = statusBits();
        s[5] = 0;                             // OEM custom bits: none
        System.arraycopy(aes(s), 0, d, 17, 16);
        d[33] = oemId;
        return d;
    }

    private byte[] advertisingV2() {
        byte[] d = new byte[21];
        d[0] = 0x02;
        d[1] = (byte) ((0x01 << 6) | 0x01);   // antenna 1, mode RKE
        d[2] = (byte) (sessions >> 8);
        d[3] = (byte) sessions;
        d[4] = statusBits();
        byte[] r = randomBytes(9);
        System.arraycopy(r, 0, d, 5, 9);
        byte[] block = new byte[16];
        System.arraycopy(r, 0, block, 0, 9);
        for (int i = 0; i < 7; i++) {
            block[9 + i] = (byte) ~r[i];
        }
        System.arraycopy(aes(block), 2, d, 14, 7);
        return d;
    }

    /** A scan result as the phone's LE scanner would report this vehicle now. */
    public ScanResult scanResult(Context context) {
        byte[] m = manufacturerData();
        ByteBuffer record = ByteBuffer.allocate(3 + 4 + m.length);
        record.put(new byte[]{0x02, 0x01, 0x06});                       // flags: LE general discoverable
        record.put((byte) (m.length + 3)).put((byte) 0xFF)              // manufacturer specific data
                .put((byte) COMPANY_ID).put((byte) (COMPANY_ID >> 8)).put(m);
        ScanRecord scanRecord;
        try {
            // parseFromBytes is hidden in the SDK; the framework jar has it
            scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                    .invoke(null, (Object) record.array());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ScanRecord.parseFromBytes", e);
        }
        // The signal strength is always -60 here, while a real scan reports the strength measured
        // at each reception. Phone code that filters or ranks vehicles by RSSI sees no variation
        // between scans.
        return new ScanResult(device(context), scanRecord, -60, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Advertises once: every ScanCallback registered on the adapter's LE scanner receives a fresh
     * scan result. Returns the number of callbacks reached.
     */
    public int advertise(Context context) {
        BluetoothLeScanner scanner = adapter(context).getBluetoothLeScanner();
        if (scanner == null) {
            return 0;
        }
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(scanner).getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(context));
        }
        return callbacks.size();
    }

    // ------------------------------------------------------------------ GATT

    /** Makes the vehicle reachable: connectGatt to its address opens a link to it. */
    public VehicleStandIn attach(Context context) {
        shadowOf(device(context)).setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    /** The vehicle drops the link (e.g. goes out of range). */
    public void disconnect() {
        if (gatt != null && connected) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private void onNewGattConnection(final BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link(newGatt, phone));

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUuids.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString(BleUuids.WRITE_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        readCharacteristic = new BluetoothGattCharacteristic(
                UUID.fromString(BleUuids.READ_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        readCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.DESCRIPTOR_UUID),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(readCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(readCharacteristic);

        resetLink();
        // the link comes up after connectGatt has returned, as on a device
        handler.post(() -> {
            if (gatt == newGatt) {
                shadowOf(newGatt).notifyConnection(address);
            }
        });
    }

    private void resetLink() {
        connected = false;
        notifying = false;
        mtu = DEFAULT_MTU;
        step = Step.WAIT_TRANS;
        derivation = new byte[0];
        segments.reset();
        segmentBytesExpected = 0;
    }

    /**
     * Sits between the phone's BluetoothGattCallback and the shadow: forwards every callback and
     * lets the vehicle see the link events and the phone's writes.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;
        private final BluetoothGattCallback target;

        Link(BluetoothGatt linkGatt, BluetoothGattCallback target) {
            this.linkGatt = linkGatt;
            this.target = target;
        }

        private boolean current() {
            return gatt == linkGatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (current()) {
                boolean up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
                if (!up) {
                    resetLink();
                }
                connected = up;
            }
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (current() && status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            target.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (current() && status == BluetoothGatt.GATT_SUCCESS
                    && d.getUuid().equals(UUID.fromString(BleUuids.DESCRIPTOR_UUID))) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            target.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicWrite(g, c, status);
            if (current() && status == BluetoothGatt.GATT_SUCCESS && c.getValue() != null
                    && c.getUuid().equals(UUID.fromString(BleUuids.WRITE_CHARACTERISTIC_UUID))) {
                final byte[] written = c.getValue().clone();
                handler.post(() -> {
                    if (current() && connected) {
                        receive(written);
                    }
                });
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            target.onCharacteristicRead(g, c, value, status);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            target.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            target.onCharacteristicChanged(g, c, value);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorRead(g, d, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            target.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            target.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            target.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            target.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            target.onServiceChanged(g);
        }
    }

    /** One notification on the read characteristic, if the phone enabled them. */
    private void notifyPhone(byte[] packet) {
        if (!connected || !notifying || gatt == null) {
            return;
        }
        readCharacteristic.setValue(packet);
        phone.onCharacteristicChanged(gatt, readCharacteristic, packet.clone());
    }

    /**
     * Sends a message with TransportProtocol's framing: below MTU-3 bytes as one packet,
     * otherwise a first packet starting with the 4-byte big-endian length, then MTU-3 sized chunks.
     */
    private void sendFramed(byte[] message) {
        int chunk = mtu - 3;
        if (message.length < chunk) {
            notifyPhone(message);
            return;
        }
        int count = (int) Math.ceil((message.length + 4) / (double) chunk);
        int offset = chunk - 4;
        notifyPhone(ByteBuffer.allocate(chunk).putInt(message.length)
                .put(message, 0, chunk - 4).array());
        for (int i = 1; i < count; i++) {
            int end = Math.min(offset + chunk, message.length);
            notifyPhone(Arrays.copyOfRange(message, offset, end));
            offset = end;
        }
    }

    /** Each message goes out in its own looper turn, as separate notifications would. */
    private void sendLater(final byte[] message) {
        final BluetoothGatt link = gatt;
        handler.post(() -> {
            if (gatt == link) {
                if (version == 4) {
                    sendFramed(message);
                } else {
                    notifyPhone(message);
                }
            }
        });
    }

    // ------------------------------------------------------------------ exchange

    private void receive(byte[] packet) {
        if (version == 2) {
            receiveV2(packet);
            return;
        }
        // TransportProtocol framing, phone to vehicle
        if (segmentBytesExpected > 0) {
            segments.write(packet, 0, packet.length);
            if (segments.size() >= segmentBytesExpected) {
                byte[] all = Arrays.copyOf(segments.toByteArray(), segmentBytesExpected);
                segments.reset();
                segmentBytesExpected = 0;
                receiveV4(all);
            }
        } else if (packet.length >= mtu - 3) {
            segmentBytesExpected = ByteBuffer.wrap(packet, 0, 4).getInt();
            segments.reset();
            segments.write(packet, 4, packet.length - 4);
            if (segments.size() >= segmentBytesExpected) {
                byte[] all = Arrays.copyOf(segments.toByteArray(), segmentBytesExpected);
                segments.reset();
                segmentBytesExpected = 0;
                receiveV4(all);
            }
        } else {
            receiveV4(packet);
        }
    }

    private void receiveV4(byte[] message) {
        if (message.length < 2) {
            return;
        }
        byte type = message[1];
        if (type == V4_TRANS && message.length >= 4 + 64) {
            // routing | 01 | protocol version | algo | derivation parameters(64)
            routing = message[0];
            byte algo = message[3];
            derivation = Arrays.copyOfRange(message, 4, 4 + 64);
            challenge = randomBytes(challengeLength);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(routing);
            out.write(V4_CHALLENGE);
            out.write(algo);
            out.write(challenge, 0, challenge.length);
            out.write(0x00);                    // capabilities 00 00: TSR
            out.write(0x00);
            step = Step.WAIT_RESPONSE;
            sendLater(out.toByteArray());
        } else if (type == V4_RESPONSE && step == Step.WAIT_RESPONSE && message.length >= 5) {
            // routing | 03 | M | cmd | capabilities(2); M is accepted as is
            byte cmd = message[message.length - 3];
            step = Step.SESSION_OPEN;
            sessions++;
            for (byte[] content : answerCommand(cmd)) {
                byte[] framed = new byte[content.length + 2];
                framed[0] = routing;
                framed[1] = V4_APPLICATION;
                System.arraycopy(content, 0, framed, 2, content.length);
                sendLater(framed);
            }
        }
        else if (type == V4_APPLICATION && step == Step.SESSION_OPEN && message.length >= 3 + 32
                && message[2] == APP_SYNCHRO_RESPONSE) {
            receiveSynchroResponse(Arrays.copyOfRange(message, 3, 3 + 32));
        }
        // other application messages from the phone are not needed by this vehicle
    }

    /** Accepts the time info if it answers one of the trx sync values this vehicle issued. */
    private void receiveSynchroResponse(byte[] timeInfo) {
        for (byte[] value : syncValues) {
            if (keySecret == null || Arrays.equals(aes(keySecret, value), Arrays.copyOf(timeInfo, 16))) {
                desynchronised = false;
                syncValues.clear();
                synchronisations++;
                return;
            }
        }
    }

    /** The application messages answering a command (v4 contents, without routing and type). */
    private List<byte[]> answerCommand(byte cmd) {
        lastCommand = cmd;
        List<byte[]> out = new ArrayList<>();
        Answer answer = nextAnswer;
        nextAnswer = Answer.OK;
        if (answer == Answer.DESYNCHRONISED) {
            desynchronised = true;
        }
        if (desynchronised) {
            answer = Answer.DESYNCHRONISED;
        }
        switch (answer) {
            case TSR_EXPIRED:
                failedCommands++;
                out.add(new byte[]{APP_RESULT, RESULT_TSR_EXPIRED});
                out.add(concat(new byte[]{APP_PIN_REQUEST}, pinRequest()));
                return out;
            case DESYNCHRONISED:
                failedCommands++;
                out.add(new byte[]{APP_RESULT, RESULT_TIME_SYNC});
                byte[] syncValue = randomBytes(16);
                syncValues.add(syncValue);
                out.add(concat(new byte[]{APP_SYNCHRO_REQUEST}, syncValue));
                return out;
            default:
                break;
        }
        if (!apply(cmd)) {
            failedCommands++;
            out.add(new byte[]{APP_RESULT, RESULT_RIGHTS_REFUSED_V4});
            return out;
        }
        successfulCommands++;
        out.add(new byte[]{APP_RESULT, RESULT_OK});
        out.add(insyncMessage());
        out.add(remoteDiagnosticMessage());
        return out;
    }

    /** Applies a command byte to the vehicle state; false for a command this vehicle lacks. */
    private boolean apply(byte cmd) {
        switch (cmd) {
            case CMD_NO_ACTION:
                return true;
            case CMD_LOCK:
                locked = true;
                trunkLocked = true;
                return true;
            case CMD_UNLOCK:
                locked = false;
                trunkLocked = false;
                return true;
            case CMD_LOCK_UNLOCK_TRUNK:
                trunkLocked = !trunkLocked;
                return true;
            case CMD_OPEN_CLOSE_TRUNK:
                if (trunkClosed) {
                    trunkLocked = false;
                    trunkClosed = false;
                } else {
                    trunkClosed = true;
                }
                return true;
            case CMD_START_ENGINE:
                ignitionOn = true;
                return true;
            case CMD_STOP_ENGINE:
                ignitionOn = false;
                return true;
            default:
                return false;
        }
    }

    /** 32 bytes the vehicle derives from its key and this session's challenge and trans. */
    private byte[] pinRequest() {
        return concat(aes(Arrays.copyOf(challenge, 16)), aes(Arrays.copyOf(derivation, 16)));
    }

    /** sdk message/InsyncMessage, 22 bytes, from the current state. */
    private byte[] insyncMessage() {
        byte[] m = new byte[22];
        m[0] = APP_INSYNC;
        m[1] = (byte) ((locked ? 0x20 : 0) | (trunkClosed ? 0 : 0x10));       // hood closed
        m[2] = (byte) fuelLevel;
        m[3] = (byte) batteryLevel;
        m[4] = (byte) ((doorsClosed ? 0 : 0x0F) | (ignitionOn ? 0x10 : 0));
        // All four tyre pressures are a fixed value in every message, while a car reports what its
        // sensors measure.
        m[5] = m[6] = m[7] = m[8] = 11;                                        // 2.8 bar each
        m[9] = (byte) (serviceDistanceKm >> 8);
        m[10] = (byte) serviceDistanceKm;
        m[11] = (byte) (odometerKm >> 16);
        m[12] = (byte) (odometerKm >> 8);
        m[13] = (byte) odometerKm;
        // 14..21: latitude / longitude unknown to this vehicle: 0
        return m;
    }

    /** sdk message/RemoteDiagnosticMessage, 20 bytes, from the vehicle's counters. */
    private byte[] remoteDiagnosticMessage() {
        ByteBuffer b = ByteBuffer.allocate(20);
        b.put(APP_REMOTE_DIAGNOSTIC).put((byte) 0).put((byte) 0)
                .putShort((short) successfulCommands).putShort((short) failedCommands)
                .putInt(sessions).putInt((int) (System.currentTimeMillis() / 1000))
                .put((byte) 1).putShort((short) 0x0100).putShort((short) 0x0100);
        return b.array();
    }

    private void receiveV2(byte[] p) {
        if (p.length != V2_PACKET_LENGTH) {
            return;
        }
        switch (p[2]) {
            case 0x01:      // [o, o, 01, D0-15, 00]
                derivation = Arrays.copyOfRange(p, 3, 19);
                step = Step.WAIT_TRANS;
                break;
            case 0x02:      // [o, o+1, 02, D16-31, 00]
                if (derivation.length != 16) {
                    return;
                }
                derivation = concat(derivation, Arrays.copyOfRange(p, 3, 19));
                challenge = randomBytes(16);
                v2Offset = (byte) random.nextInt();
                v2FrameId = v2Offset;
                byte[] three = new byte[V2_PACKET_LENGTH];
                three[0] = v2Offset;
                three[1] = v2FrameId;
                three[2] = 0x03;
                System.arraycopy(challenge, 0, three, 3, 16);
                step = Step.WAIT_RESPONSE;
                sendLater(three);
                break;
            case 0x04:      // [o', o'+1, 04, M16, cmd]
                if (step != Step.WAIT_RESPONSE || p[0] != v2Offset) {
                    return;
                }
                step = Step.SESSION_OPEN;
                sessions++;
                answerCommandV2(p[19]);
                break;
            default:
                break;
        }
    }

    private byte[] v2Packet(int type) {
        byte[] p = new byte[V2_PACKET_LENGTH];
        p[0] = v2Offset;
        p[1] = ++v2FrameId;
        p[2] = (byte) type;
        return p;
    }

    private void answerCommandV2(byte cmd) {
        lastCommand = cmd;
        Answer answer = nextAnswer;
        nextAnswer = Answer.OK;
        byte[] five = v2Packet(0x05);
        if (answer == Answer.TSR_EXPIRED) {
            failedCommands++;
            byte[] pin = pinRequest();
            five[3] = RESULT_TSR_EXPIRED;
            System.arraycopy(pin, 0, five, 4, 16);
            byte[] six = v2Packet(0x06);
            six[3] = RESULT_TSR_EXPIRED;
            System.arraycopy(pin, 16, six, 4, 16);
            sendLater(five);
            sendLater(six);
            return;
        }
        if (answer == Answer.DESYNCHRONISED) {
            failedCommands++;
            five[3] = RESULT_TIME_SYNC;
            System.arraycopy(randomBytes(16), 0, five, 4, 16);
        } else if (apply(cmd)) {
            successfulCommands++;
            five[3] = RESULT_OK;
        } else {
            failedCommands++;
            five[3] = RESULT_UNKNOWN_V2;
            sendLater(five);
            return;
        }
        sendLater(five);
        sendLater(statusPacketV2());
        sendLater(locationPacketV2());
    }

    /** sdk packet6/StatusPacket (packet 7) from the current state. */
    private byte[] statusPacketV2() {
        byte[] p = v2Packet(0x07);
        p[3] = (byte) ((locked ? 0x80 : 0) | (fuelLevel & 0x7F));
        p[4] = (byte) ((ignitionOn ? 0x80 : 0) | (batteryLevel & 0x7F));
        p[5] = (byte) ((doorsClosed ? 0 : 0x0F) | (trunkClosed ? 0 : 0x10));
        p[6] = (byte) 0xBB;                   // tyres: 2.8 bar each
        p[7] = (byte) 0xBB;
        p[8] = (byte) (serviceDistanceKm >> 8);
        p[9] = (byte) serviceDistanceKm;
        p[10] = (byte) (odometerKm >> 16);
        p[11] = (byte) (odometerKm >> 8);
        p[12] = (byte) odometerKm;
        p[16] = 0x01;                         // software versions 1.0
        p[18] = 0x01;
        return p;
    }

    /** sdk packet6/LocationPacket (packet 8): position unknown (0), sync state and counter. */
    private byte[] locationPacketV2() {
        byte[] p = v2Packet(0x08);
        p[11] = 1;
        ByteBuffer.wrap(p, 12, 8).putInt((int) (System.currentTimeMillis() / 1000)).putInt(sessions);
        return p;
    }

    // ------------------------------------------------------------------ helpers

    private BluetoothDevice device(Context context) {
        return adapter(context).getRemoteDevice(address);
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** AES-128-ECB encryption of one block with K. */
    private byte[] aes(byte[] block) {
        return aes(key, block);
    }

    private static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES", e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
