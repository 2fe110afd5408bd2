/*
 * Tests InBlueComLib's scanning, connection and command exchange against VehicleStandIn objects
 * under Robolectric. scanningLib builds a library with a cidpu filter and starts the scan. scan
 * then makes a vehicle advertise until an onScanEvent for its MAC address is recorded; tests may
 * then connect with a one-byte command and wait on the lists filled by Events. The library reports
 * from background threads, so the runUntil helpers poll in real time while idling the main looper,
 * and every shared list is a CopyOnWriteArrayList. TestCredential answers the library's challenge
 * and derivation requests with HMAC-SHA256 keyed by the vehicle identifier, and records what it
 * was given.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.reactivex.Completable;
import io.reactivex.Observable;
import stand.vehicle.VehicleStandIn;

/** The BLE layer through InBlueComLib against the vehicle stand-in (stubs/stand/vehicle). */
@RunWith(RobolectricTestRunner.class)
public class InBlueComLibTest {
    /**
     * 64 hex digits, that is a 32-byte cidpu; OTHER_CIDPU has the same length.
     */
    private static final String CIDPU = "0123456789ABCDEF0123456789ABCDEF00112233445566778899AABBCCDDEEFF";
    private static final String OTHER_CIDPU = "FEDCBA9876543210FEDCBA9876543210FFEEDDCCBBAA99887766554433221100";
    private static final String SP_CODE = "VAL001FR";

    private Application context;
    /**
     * JUnit creates a new test instance for each test, so these lists start empty in every test.
     */
    private final Events events = new Events();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Permissions are granted and the adapter is enabled before any library is built, so its
        // scan and connect run with BLE available.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @Test
    public void advertisementIsMatchedToItsCidpuAndParsed() {
        VehicleStandIn v4 = new VehicleStandIn("C0:FF:EE:00:00:04", CIDPU, 4).setIgnition(true);
        VehicleStandIn v2 = new VehicleStandIn("C0:FF:EE:00:00:02", OTHER_CIDPU, 2).setLocked(false);
        // Only the first 16 bytes differ from CIDPU; the last 16 are the same. The test therefore
        // checks that a vehicle matching CIDPU in part is not given a cidpu.
        VehicleStandIn stranger = new VehicleStandIn("C0:FF:EE:00:00:99",
                "00000000000000000000000000000001" + CIDPU.substring(32), 4);
        // The filter lists v4's and v2's cidpus but not the stranger's.
        scanningLib(CIDPU, OTHER_CIDPU);

        InBlueDevice d4 = scan(v4);
        assertEquals(CIDPU, d4.getCidpu());
        ScanInfo info = d4.getScanInfo();
        assertEquals(4, info.getVersion());
        assertTrue(info.getMode().isRKE());
        // Only ignition was set on v4, so locked, trunk locked and doors closed are the vehicle's
        // defaults as the test expects them.
        assertTrue(info.isLocked());
        assertTrue(info.isTrunkLocked());
        assertFalse(info.isAnyDoorOpened());
        assertTrue(info.isIgnitionON());
        assertEquals(ScanInfo.AntennaId.ANTENNA_1, info.getAntennaId());

        InBlueDevice d2 = scan(v2);
        assertEquals(OTHER_CIDPU, d2.getCidpu());
        assertEquals(2, d2.getScanInfo().getVersion());
        assertFalse(d2.getScanInfo().isLocked());

        // a vehicle whose cidpu is not in the list is reported, if at all, without a cidpu
        stranger.advertise(context);
        // A single advertisement and 300 ms of waiting; the check below accepts no event as well
        // as an event without a cidpu.
        runFor(300);
        InBlueDevice unknown = events.scanned(stranger.getAddress());
        assertTrue(unknown == null || unknown.getCidpu() == null || unknown.getCidpu().isEmpty());
    }

    @Test
    public void segmentedMessageIsReassembledWithoutReceiveTimeout() {
        // a 300-byte challenge: the vehicle sends it in three MTU-sized segments
        VehicleStandIn vehicle = new VehicleStandIn("C0:FF:EE:00:00:05", CIDPU, 4).setChallengeLength(300);
        InBlueComLib lib = scanningLib(CIDPU);
        InBlueDevice device = scan(vehicle.attach(context));
        // Taken before connecting so the check below reads the challenge that the library passed
        // to getChallengeResponse.
        TestCredential credential = events.credential;

        InBlueConnection connection = lib.connect(InBlueComLib.ApplicationId.ACCESS, device,
                InBlueComLib.CommunicationType.BLE, new byte[]{VehicleStandIn.CMD_NO_ACTION});
        List<InBlueConnection.TransportProtocolEvent> tpEvents = new CopyOnWriteArrayList<>();
        connection.tpEvents().subscribe(tpEvents::add);
        runUntil(() -> !events.data.isEmpty());

        // The full 300 bytes reached the credential, so the segments were joined in order and
        // nothing was lost.
        assertEquals(300, credential.lastChallenge.length);
        // runUntil never moves the looper clock, so this advances it one second to let any pending
        // receive-timeout task fire before the check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tpEvents.contains(InBlueConnection.TransportProtocolEvent.CONNECTED));
        assertFalse(tpEvents.contains(InBlueConnection.TransportProtocolEvent.RCV_PACKET_TIMEOUT));
    }

    @Test
    public void lockCommandIsAuthenticatedAnsweredAndApplied() {
        VehicleStandIn vehicle = new VehicleStandIn("C0:FF:EE:00:00:06", CIDPU, 4).setLocked(false);
        InBlueComLib lib = scanningLib(CIDPU);
        InBlueDevice device = scan(vehicle.attach(context));
        assertFalse(device.getScanInfo().isLocked());

        InBlueConnection connection = lib.connect(InBlueComLib.ApplicationId.ACCESS, device,
                InBlueComLib.CommunicationType.BLE, new byte[]{VehicleStandIn.CMD_LOCK});
        // Waits for two ACCESS messages: the command result, then the status message.
        runUntil(() -> events.data.size() >= 2);

        assertTrue(events.statuses.contains(InBlueComLib.ConnectionStatus.AUTHENTICATED));
        assertArrayEquals(new byte[]{0x00, 0x00}, events.data.get(0));           // result OK
        // The vehicle's signature passed to acknowledgeChallengeResponse after the command.
        assertArrayEquals(new byte[]{0x00, 0x00}, events.credential.acknowledged.get(0));
        byte[] insync = events.data.get(1);
        assertEquals(0x04, insync[0]);                                            // status message
        // The mask keeps bit 5 only, so other status bits do not matter; for example 0x2F & 0x20
        // gives 0x20.
        assertEquals(0x20, insync[1] & 0x20);                                     // locked
        assertTrue(vehicle.isLocked());
        assertEquals(Byte.valueOf(VehicleStandIn.CMD_LOCK), vehicle.getLastCommand());

        // after the link is closed the scan resumes and the next advertisement says locked
        lib.disconnect(connection);
        runUntil(() -> !vehicle.isConnected());
        // scanned returns the first matching device in the list, so without this clear scan would
        // return the earlier event that reported the vehicle unlocked.
        events.devices.clear();
        assertTrue(scan(vehicle).getScanInfo().isLocked());
    }

    // ------------------------------------------------------------------ helpers

    private InBlueComLib scanningLib(String... cidpus) {
        // The library uses events.credential for authentication and reports to events.
        InBlueComLib lib = new InBlueComLib(context, events.credential);
        lib.addListener(events);
        // The varargs are copied into a mutable ArrayList for setScanFilter.
        lib.setScanFilter(SP_CODE, new ArrayList<>(Arrays.asList(cidpus)));
        lib.startScan(true);
        // Gives the scan 50 ms of real time to start before the first advertisement.
        runFor(50);
        return lib;
    }

    /** Lets the vehicle advertise until the library reports it. */
    private InBlueDevice scan(VehicleStandIn vehicle) {
        // Advertises every 50 ms for up to five seconds of wall-clock time, then fails with the
        // address in the message if no scan event arrived.
        long end = System.currentTimeMillis() + 5000;
        while (events.scanned(vehicle.getAddress()) == null && System.currentTimeMillis() < end) {
            vehicle.advertise(context);
            runFor(50);
        }
        InBlueDevice device = events.scanned(vehicle.getAddress());
        assertNotNull("no scan event for " + vehicle.getAddress(), device);
        return device;
    }

    /** Runs the main looper (without moving its clock) while background threads work. */
    private static void runFor(long realMs) {
        // A condition that is never true turns runUntil into a plain wait of realMs milliseconds.
        runUntil(() -> false, realMs);
    }

    private static void runUntil(BooleanSupplier done) {
        runUntil(done, 5000);
        // The two-argument overload returns silently on timeout, so this assert is what fails the
        // test.
        assertTrue("condition not reached", done.getAsBoolean());
    }

    private static void runUntil(BooleanSupplier done, long realMs) {
        long end = System.currentTimeMillis() + realMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs the tasks already queued on the main looper without advancing its clock;
            // the 5 ms sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; callers then see the condition as
                // it stands.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The listener shared by the library and the test. Library threads append to its lists while
     * the test thread reads them.
     */
    private static final class Events implements InBlueComLibListener {
        final TestCredential credential = new TestCredential();
        final List<InBlueDevice> devices = new CopyOnWriteArrayList<>();
        final List<InBlueComLib.ConnectionStatus> statuses = new CopyOnWriteArrayList<>();
        final List<byte[]> data = new CopyOnWriteArrayList<>();
        final List<InBlueComLib.Error> errors = new CopyOnWriteArrayList<>();

        /**
         * Linear search for the first device with this MAC address, or null if there is none. The
         * address must not be null, since equals is called on it.
         */
        InBlueDevice scanned(String address) {
            for (InBlueDevice d : devices) {
                if (address.equals(d.getMacAddress())) {
                    return d;
                }
            }
            return null;
        }

        @Override
        public void onConnectionEvent(InBlueConnection connection) {
            // Records the status each connection had at the moment of the event; AUTHENTICATED is
            // looked for in the lock test.
            statuses.add(connection.getConnectionStatus());
        }

        @Override
        public void onError(InBlueComLib.Error error) {
            errors.add(error);
        }

        @Override
        public void onScanEvent(InBlueDevice device) {
            devices.add(device);
        }

        @Override
        public void onDeviceStatusEvent(InBlueDevice device) {
        }

        @Override
        public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId appId, byte[] bytes) {
            // Only ACCESS data is kept, so the indexes in the lock test count ACCESS messages
            // only.
            if (appId == InBlueComLib.ApplicationId.ACCESS) {
                data.add(bytes);
            }
        }

        @Override
        public void onPairingEvent(InBlueConnection connection, String deviceName, InBlueComLib.PairingEvent event) {
        }
    }

    /** Computes its answers with HMAC-SHA256 keyed by the vehicle id. */
    private static final class TestCredential implements Credential {
        final List<byte[]> acknowledged = new CopyOnWriteArrayList<>();
        /**
         * volatile because a library thread writes it and the test thread reads it.
         */
        volatile byte[] lastChallenge;

        @Override
        public Completable acknowledgeChallengeResponse(byte[] vehicleSign) {
            acknowledged.add(vehicleSign);
            return Completable.complete();
        }

        @Override
        public Observable<byte[]> getChallengeResponse(byte[] vehicleIdentifier, byte capsuleId, byte[] capsule,
                                                       byte phase, byte computationParameter1, byte computationParameter2) {
            lastChallenge = capsule;
            // The input is the capsule followed by phase and the two computation parameters; a
            // 300-byte capsule gives 303 bytes. The answer is the first 16 bytes of the MAC.
            byte[] input = Arrays.copyOf(capsule, capsule.length + 3);
            input[capsule.length] = phase;
            input[capsule.length + 1] = computationParameter1;
            input[capsule.length + 2] = computationParameter2;
            return Observable.just(Arrays.copyOf(hmac(vehicleIdentifier, input), 16));
        }

        @Override
        public Observable<byte[]> getDerivationParameters(byte[] vehicleIdentifier, byte capsuleId, byte phase) {
            byte[] first = hmac(vehicleIdentifier, new byte[]{1, capsuleId, phase});
            byte[] second = hmac(vehicleIdentifier, new byte[]{2, capsuleId, phase});
            // Each MAC is 32 bytes. copyOf pads the first to 64 bytes and the arraycopy overwrites
            // bytes 32 to 63, so the result is the first MAC followed by the second.
            byte[] out = Arrays.copyOf(first, 64);
            System.arraycopy(second, 0, out, 32, 32);
            return Observable.just(out);
        }

        private static byte[] hmac(byte[] key, byte[] input) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                return mac.doFinal(input);
            } catch (GeneralSecurityException e) {
                // Wrapped unchecked so that the interface methods need not declare the checked
                // exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
