/*
 * Drives InBlueLib end to end under Robolectric against a local HTTPS key platform started per
 * test, with the real service bound and platform pushes routed back into the SDK's FCM service.
 * setUp starts the platform, configures Firebase and wires the push path; tearDown finishes the
 * lib, drains the main looper, stops the platform and clears the PushManager singleton so each
 * test starts like a new process. The helpers build on one another: initLib waits for
 * onInitSuccess, installToReady adds the platform token and PIN until READY, and issueKey needs
 * READY. The listener fills shared lists and flags that await polls while pumping the main looper.
 */
package com.jallazo.inblue.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PlatformFireBaseCloudMessagingListenerService;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.obvobex.secure.sdk.SecureKeyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import stand.fcm.FcmStandIn;
import stand.platform.InBluePlatformServer;
import stand.vehicle.VehicleStandIn;

/**
 * InBlueLib driven the way MIBManager/MIBTa drive it, against the TEE stand-in and the local key
 * platform stand-in (HTTPS on 127.0.0.1), with the real InBlueService bound through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class InBlueLibTest {

    private static final String SP_CODE = "SPTEST01";
    /**
     * Compared in issuedKeyAppearsInTheVehicleList against the SDK's value upper-cased, so the SDK
     * may report it in either letter case.
     */
    private static final String CIDPU = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    /** a fresh platform per test, on the port the app's url_environment_* settings name */
    private InBluePlatformServer platform;

    private Application app;
    private InBlueLib lib;
    /**
     * Listener callbacks arrive on other threads while the test thread reads these, hence
     * copy-on-write lists and volatile flags; they are never cleared, since JUnit builds a new
     * test instance for each test.
     */
    private final List<InBlueLib.State> states = new CopyOnWriteArrayList<>();
    private final List<InBlueLib.Error> errors = new CopyOnWriteArrayList<>();
    private final List<InBlueLib.KeyStatus> keyStatuses = new CopyOnWriteArrayList<>();
    private volatile boolean initSuccess;
    private volatile Vehicle pinRequested;

    /**
     * Only records what the SDK reports; every assertion reads these records later, through await.
     */
    private final InBlueLibListener listener = new InBlueLibListener() {
        @Override public void onPinCodeRequested(Vehicle vehicle) { pinRequested = vehicle; }
        @Override public void onInitSuccess() { initSuccess = true; }
        @Override public void onKeyLoading(InBlueLib.KeyStatus status) { keyStatuses.add(status); }
        @Override public void onError(InBlueLib.Error errorCode) { errors.add(errorCode); }
        @Override public void onUpdate(List<? extends Vehicle> vehicles) { }
        @Override public void onStateHasChanged(InBlueLib.State state) { states.add(state); }
    };

    @Before
    public void setUp() throws Exception {
        platform = new InBluePlatformServer().start();
        platform.trustInThisJvm();
        // Robolectric binds a declared service of the app for real (create, onBind with the
        // client's intent, onServiceConnected on the main looper) when this is set.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        if (!classExists("com.obvobex.sdk.MIBFirebaseService")) {
            // The manifest's FCM service is MIB's; with that layer out of the build its class is
            // missing, so FirebaseMessaging's in-app binding (new token) is refused.
            shadowOf(app).declareActionUnbindable("com.google.firebase.MESSAGING_EVENT");
        }
        // Clearing first lets initializeApp create the default app again; without it, a default
        // app left by an earlier test in the same sandbox would make the call fail.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("local-api-key").setProjectId("local-project").setGcmSenderId("1234567890").build());
        // pushes the platform sends reach the SDK's FCM service through the FCM stand-in
        PlatformFireBaseCloudMessagingListenerService fcm =
                Robolectric.buildService(PlatformFireBaseCloudMessagingListenerService.class).create().get();
        // The installation id is ignored: each push goes to whatever token PushManager holds at
        // delivery time, into the one service instance created above.
        platform.setPushSender((appInstallationId, data) ->
                FcmStandIn.deliver(fcm, PushManager.getInstance().getToken(), data));
    }

    @After
    public void tearDown() {
        // lib is null when a test failed before initLib, so finish runs only for a lib that was
        // built; idling then runs any main-looper work queued by finish before the platform stops.
        if (lib != null) lib.finish(app);
        idle();
        platform.stop();
        // The next test plays a new app process: the process-wide push singleton, with the
        // subscriptions of this test's SDK, goes.
        PushManager.getInstance().unregister(app);
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
    }

    /** as MIBManager.initInBlueLib: constructor, log configuration, init with the log flag */
    private void initLib() {
        // Logging is configured before init, and init's result arrives asynchronously, so the
        // helper blocks until onInitSuccess or fails after 20 seconds.
        lib = new InBlueLib(listener);
        lib.setLogConfiguration(true, true, true, true, true);
        lib.init(app, SP_CODE, InBlueLib.Environment.PROD, true);
        await("onInitSuccess", () -> initSuccess);
    }

    /** as MIBTa: platform token into the identification data, then the PIN MIB sets */
    private void installToReady() throws Exception {
        initLib();
        // The identification data is JSON the SDK produces; only the token field is added before
        // it goes back, and the platform must then report that token as deployed.
        JSONObject id = new JSONObject(lib.getIdentificationData());
        String token = platform.issuePlatformToken();
        id.put("token", token);
        lib.setIdentificationData(id.toString());
        await("PIN_CODE_NOT_SET", () -> lib.getCurrentState() == InBlueLib.State.PIN_CODE_NOT_SET);
        assertTrue(platform.isDeployed(token));
        // PIN and confirmation match, which moves the state from PIN_CODE_NOT_SET on to READY.
        lib.setPinCode("000000", "000000");
        await("READY", () -> lib.getCurrentState() == InBlueLib.State.READY);
    }

    @Test
    public void initBindsTheServiceAndReportsSuccess() {
        initLib();
        assertTrue(lib.isInitialized());
        // Init alone deploys nothing: without a platform token the state stays TA_NOT_DEPLOYED and
        // deployment is not complete.
        assertEquals(InBlueLib.State.TA_NOT_DEPLOYED, lib.getCurrentState());
        assertFalse(lib.isDeploymentCompleted());
    }

    @Test
    public void platformTokenInstallsAndPersonalisesTheTaUpToReady() throws Exception {
        installToReady();
        assertTrue(lib.isDeploymentCompleted());
        List<InBlueLib.State> path = Arrays.asList(InBlueLib.State.TA_READY_FOR_INSTALLATION, InBlueLib.State.TA_INSTALLING,
                InBlueLib.State.TA_FINALIZING, InBlueLib.State.TA_PERSONALIZING, InBlueLib.State.PIN_CODE_NOT_SET,
                InBlueLib.State.READY);
        // Each step needs the earlier state's first report to come before the later state's last
        // report, so repeats are allowed; for example reports [A, B, A, B] pass for A then B,
        // while [B, A] fail.
        for (int i = 1; i < path.size(); i++) {
            assertTrue(path.get(i) + " after " + path.get(i - 1), states.indexOf(path.get(i - 1)) >= 0
                    && states.indexOf(path.get(i - 1)) < states.lastIndexOf(path.get(i)));
        }
    }

    @Test
    public void signedPlatformRequestsKeepTheSignatureOutOfTheLogs() throws Exception {
        List<String> httpLog = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { httpLog.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger okHttp = Logger.getLogger(OkHttpClient.class.getName());   // HttpLoggingInterceptor's lines
        okHttp.addHandler(handler);
        try {
            installToReady();   // the platform accepts only signed requests
        } finally {
            okHttp.removeHandler(handler);
        }
        // A non-empty log proves the handler saw HTTP traffic, so the checks below cannot pass on
        // silence.
        assertFalse(httpLog.isEmpty());
        for (String line : httpLog) {
            assertFalse(line, line.contains("Signature="));
        }
        // The Android log lines Robolectric captured are checked too, since initLib turns all of
        // the SDK's logging on.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("Signature="));
        }
    }

    /** a key the platform issues after READY, as the SDK lists it */
    private Vehicle issueKey(Date start, Date end) {
        platform.addKey(CIDPU, start, end, 0x80 | 0x20 | 0x10);
        // Polls until the SDK's vehicle list picks the key up; the first entry is taken because
        // each test issues a single key.
        await("key in vehicle list", () -> !lib.getVehicleViewList().isEmpty());
        return lib.getVehicleViewList().get(0);
    }

    @Test
    public void issuedKeyAppearsInTheVehicleList() throws Exception {
        installToReady();
        // Dropping the milliseconds, e.g. 5432 becomes 5000, keeps start and end on whole seconds,
        // so the exact Date equality below can hold even if the dates pass through a seconds-only
        // form; the key runs from one hour ago to 30 days ahead.
        long now = System.currentTimeMillis() / 1000 * 1000;
        Date start = new Date(now - 3_600_000L), end = new Date(now + 30L * 86_400_000L);
        Vehicle v = issueKey(start, end);
        assertEquals(CIDPU, v.getVirtualKey().getCidpu().toUpperCase());
        assertEquals(start, v.getVirtualKey().getStartDate());
        assertEquals(end, v.getVirtualKey().getEndDate());
        // FINISH_LOADING among the statuses shows onKeyLoading reported the end of loading for
        // this key.
        assertTrue(keyStatuses.contains(InBlueLib.KeyStatus.FINISH_LOADING));
    }

    @Test
    public void wrongPinLowersTheTriesAndBlocksAtZero() throws Exception {
        // Permissions and an enabled adapter are set before anything else runs, for the scan and
        // connection that follow.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        installToReady();
        long now = System.currentTimeMillis();
        issueKey(new Date(now - 3_600_000L), new Date(now + 86_400_000L));
        // the vehicle refuses the next command with "TSR expired": a PIN request to the phone
        VehicleStandIn car = new VehicleStandIn("C0:FF:EE:00:00:04", CIDPU, 4).attach(app)
                .answerNextCommandWith(VehicleStandIn.Answer.TSR_EXPIRED);
        lib.startScan();
        // Advertising on every poll keeps the vehicle visible to the scan until the SDK marks it
        // IN_RANGE.
        await("vehicle in range", () -> {
            car.advertise(app);
            return lib.getVehicleViewList().get(0).getCommunicationStatus() == Vehicle.CommunicationStatus.IN_RANGE;
        });
        // Lock is the command the vehicle refuses, and that refusal is what leads to
        // onPinCodeRequested.
        lib.lock(lib.getVehicleViewList().get(0));
        await("PIN request", () -> pinRequested != null);
        // Three tries remain before any wrong PIN; each wrong entry below lowers the count by one,
        // 3, 2, 1, then 0 and blocked.
        assertEquals(3, lib.getPinCodeRemainingNumber());

        lib.presentPinCode(pinRequested, "111111");
        await("WRONG_PIN_CODE", () -> errors.contains(InBlueLib.Error.WRONG_PIN_CODE));
        assertEquals(2, lib.getPinCodeRemainingNumber());
        lib.presentPinCode(pinRequested, "111111");
        // This wait checks the count instead of errors, because WRONG_PIN_CODE is already in the
        // list from the first attempt.
        await("2nd WRONG_PIN_CODE", () -> lib.getPinCodeRemainingNumber() == 1);
        lib.presentPinCode(pinRequested, "111111");
        // error and state come on separate io threads, in either order
        await("PIN_CODE_BLOCKED", () -> lib.getCurrentState() == InBlueLib.State.PIN_CODE_BLOCKED
                && errors.contains(InBlueLib.Error.PIN_CODE_BLOCKED));
        assertEquals(0, lib.getPinCodeRemainingNumber());
    }

    @Test
    public void aPukTheTeeCannotStoreIsReportedAsAnError() throws Exception {
        installToReady();
        // The TEE's state file is taken by reflection and replaced by a directory of the same
        // name, so its writes during unblockPinCode fail; delete and mkdir must both succeed.
        File state = ReflectionHelpers.getField(SecureKeyManager.getInstance(), "stateFile");
        assertTrue(state.delete() && state.mkdir());   // the TEE's storage fails
        try {
            lib.unblockPinCode("000000");
            await("OTHER_ERROR", () -> errors.contains(InBlueLib.Error.OTHER_ERROR));
        } finally {
            // Removes the empty directory again, freeing the path.
            state.delete();
        }
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in small steps while HTTPS calls and TA work run on other threads. */
    private static void await(String what, BooleanSupplier condition) {
        // Polls for up to 20 seconds, idling the main looper before each check so posted callbacks
        // run; it sleeps 20 ms between rounds, and an interrupt keeps the flag set and ends the
        // wait in a failure.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }
}
