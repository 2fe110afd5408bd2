/*
 * Robolectric tests that drive whole flows through StartHost. Each test sends commands to the
 * host, then waits for message strings with await or for conditions polled by drive. It then
 * checks the state of the host's platform, backend and vehicles and of the SecureKeyManager and
 * MIBManager singletons. Most tests first run setup, while the deployment tests build the host
 * themselves so they can change the platform or backend before setup is sent. Pushes are observed
 * through a local broadcast receiver, and stopHost tears down the receiver, the host and
 * NewProcess after every test.
 */
package com.fenrimex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.virtualkeymanager.TrxSyncData;
import com.obvobex.secure.sdk.SecureKeyManager;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.NewProcess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import stand.vehicle.VehicleStandIn;

/** The jobs beyond the page's actions, each driven from the start with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FlowsTest {

    /**
     * The vehicle every command test targets; the diagnostic test expects its ble_version to read
     * 4.
     */
    private static final String CAR = StartHost.CIDPU_V4;
    private StartHost host;
    private BroadcastReceiver pushWatcher;

    /**
     * Every test assigns host, so host.stop is always reached. pushWatcher is set only by tests
     * that call watchPushes.
     */
    @After
    public void stopHost() {
        if (pushWatcher != null) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(pushWatcher);
        }
        host.stop();
        NewProcess.reset(RuntimeEnvironment.getApplication());
    }

    /**
     * Sends the setup action with the token and CID, and fails the test unless
     * onReadyToSendCommand arrives.
     */
    private void setup() throws Exception {
        host = new StartHost(true, System.out);
        host.send("setup", StartHost.TOKEN, StartHost.CID, false);
        assertTrue(host.await("onReadyToSendCommand"));
    }

    @Test
    public void operationAvailablePushesDeliverTheNewKeys() throws Exception {
        setup();
        // watchPushes is called after setup, so pushes sent during setup are not in the list and
        // get(0) is the first push that follows the new keys.
        List<String> pushes = watchPushes();
        String[] newCars = {"FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210",
                "76543210FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210FEDCBA98"};
        for (String newCar : newCars) {
            // Each key is valid from one minute ago until 86_400_000 ms, that is 24 hours, from
            // now.
            host.platform.addKey(newCar, new Date(System.currentTimeMillis() - 60_000L),
                    new Date(System.currentTimeMillis() + 86_400_000L), 0xFF);
        }
        MIBManager manager = MIBManager.getInstance();
        // Both vehicles must be found through MIBManager before the push and the list output are
        // checked.
        assertTrue(host.drive(() -> manager.getAllVehicles().lookForVehicleWithCidpu(newCars[0]) != null
                && manager.getAllVehicles().lookForVehicleWithCidpu(newCars[1]) != null));
        assertEquals("ta_operation_available", pushes.get(0));
        // The first output line of the list command is parsed as a JSON object whose keys must
        // include both cidpus.
        JSONObject list = new JSONObject(host.run("list").get(0));
        assertTrue(list.toString(), list.has(newCars[0]) && list.has(newCars[1]));
    }

    @Test
    public void tsrExpiredMakesTheVehicleAskForThePin() throws Exception {
        setup();
        // Only the next command gets the TSR expired answer.
        host.vehicle(CAR).answerNextCommandWith(VehicleStandIn.Answer.TSR_EXPIRED);
        host.send("open", CAR);
        // the TEE took the vehicle's PIN request and MIB's PIN answered it; the command went through
        assertTrue(host.await("Vehicle unlocked"));
        // An empty map of pending PIN requests, together with the full PIN_TRIES count, shows the
        // PIN was accepted at the first try.
        assertTrue(pinRequests().isEmpty());
        assertEquals(SecureKeyManager.PIN_TRIES, SecureKeyManager.getInstance().throwInitError().remainingTries);
        assertFalse(host.vehicle(CAR).isLocked());
    }

    @Test
    public void aWrongPinLowersTheTries() throws Exception {
        setup();
        SecureKeyManager tee = SecureKeyManager.getInstance();
        // The tries are read before the PIN change so the later drop can be compared against them.
        int tries = tee.throwInitError().remainingTries;
        tee.checkKeyStatus(bytes("000000"), bytes("246810"));   // the user changed the PIN MIB presents
        host.vehicle(CAR).answerNextCommandWith(VehicleStandIn.Answer.TSR_EXPIRED);
        host.send("open", CAR);
        // a wrong PIN keeps the request open (PinCodeManager), so it is asked again and MIB presents
        // its PIN again, each time one try less, until the PIN is blocked
        assertTrue(host.await("onError: {\"name\":\"TA_WRONG_PIN_CODE\",\"explanation\":\"The pin code is wrong. Unused in V3\",\"detail\":\"\"} "));
        // drive polls first for any lower try count, then for the blocked status, which the test
        // expects once every remaining try is used.
        assertTrue(host.drive(() -> tee.throwInitError().remainingTries < tries));
        assertTrue(host.drive(() -> tee.throwInitError().status == SecureKeyManager.Status.PIN_BLOCKED));
        // After blocking, the request is expected to remain in the TEE's map, keyed by the cidpu.
        assertTrue(pinRequests().containsKey(CAR));
    }

    @Test
    public void desynchronisedVehicleIsSynchronisedBeforeTheCommandIsRetried() throws Exception {
        setup();
        VehicleStandIn car = host.vehicle(CAR);
        car.answerNextCommandWith(VehicleStandIn.Answer.DESYNCHRONISED);
        host.send("open", CAR);
        // the time info the vehicle accepts is AES(key secret, its sync value): only the platform computes it
        assertTrue(host.drive(() -> car.getSynchronisations() == 1));
        // After exactly one synchronisation, the vehicle no longer reports itself as
        // desynchronised.
        assertFalse(car.isDesynchronised());
        // The second open is sent only after host.settle returns, and the value that send returns
        // selects the messages checked below.
        host.settle();
        String open = host.send("open", CAR);
        assertTrue(host.await("Vehicle unlocked"));
        assertTrue(host.page.messages(open).contains("Vehicle unlocked"));
        assertFalse(car.isLocked());
    }

    @Test
    public void syncDataSavedInAZoneOutsideTheUsIsReadBackForTheNextSynchronisation() throws Exception {
        // The default zone is saved and restored in finally, because TimeZone.setDefault changes
        // it for the whole JVM and for the tests that run later.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));   // the saved sync dates read CET
        try {
            setup();
            VehicleStandIn car = host.vehicle(CAR);
            car.answerNextCommandWith(VehicleStandIn.Answer.DESYNCHRONISED);
            host.send("open", CAR);
            assertTrue(host.drive(() -> car.getSynchronisations() == 1));
            // a desynchronisation within five minutes starts from the vehicle's saved sync data
            assertNotNull(TrxSyncData.load(CAR));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void diagnosticReachesThePlatform() throws Exception {
        setup();
        // One successful open is needed, since the diagnostic's raw data must count exactly one
        // successful command.
        host.send("open", CAR);
        assertTrue(host.await("Vehicle unlocked"));
        assertTrue(host.drive(() -> !host.platform.getDiagnostics().isEmpty()));
        // Only the first diagnostic the platform received is checked.
        JSONObject diag = new JSONObject(host.platform.getDiagnostics().get(0));
        JSONObject trx = diag.getJSONObject("trxInfos");
        assertEquals(CAR, trx.getString("cidpu"));
        assertEquals("4", trx.getString("ble_version"));
        assertTrue(trx.getString("raw_data"), trx.getString("raw_data").contains("mNumberSuccessfulCommands = 1"));
        assertEquals(StartHost.SP_CODE, diag.getJSONObject("smartphoneInfos").getString("sp_code"));
        assertEquals(PushManager.getInstance().getToken(), diag.getJSONObject("smartphoneInfos").getString("token_Notification"));
        assertEquals(2, diag.getJSONArray("keysInfos").length());
    }

    @Test
    public void deploymentRequestPushDeploysTheTa() throws Exception {
        host = new StartHost(true, System.out);
        // The issuer is set before setup is sent, so the first installation finds no key to
        // process.
        host.backend.setSdkTokenIssuer(keyUser -> null);   // nothing to install for this user yet
        // Here the watcher is registered before setup, so any push during setup would also be
        // recorded; the test expects the deployment request to come first.
        List<String> pushes = watchPushes();
        host.send("setup", StartHost.TOKEN, StartHost.CID, false);
        assertTrue(host.await("onTAInstallationEnded: NO_KEY_TO_PROCESS"));
        assertFalse(host.page.messages(null).contains("onReadyToSendCommand"));

        // Deployment is requested with a fresh platform token, and isDeployed checks that same
        // token at the end.
        String token = host.platform.issuePlatformToken();
        host.platform.requestDeployment(token);
        assertTrue(host.await("onReadyToSendCommand"));
        assertTrue(host.page.messages(null).contains("onTAInstallationEnded: SUCCESS"));
        assertEquals("ta_deployment_request", pushes.get(0));
        assertTrue(host.platform.isDeployed(token));
    }

    @Test
    public void deploymentAuthorizationPushGivesTheConsent() throws Exception {
        host = new StartHost(true, System.out);
        // Set before setup is sent, so the installation started by setup runs with consent given
        // by push.
        host.platform.setConsentByPush(true);
        List<String> pushes = watchPushes();
        host.send("setup", StartHost.TOKEN, StartHost.CID, false);
        assertTrue(host.await("onReadyToSendCommand"));
        assertTrue(host.page.messages(null).contains("onTAInstallationEnded: SUCCESS"));
        assertEquals("ta_deployment_authorization", pushes.get(0));
    }

    /** Watches the pushes MIB's Firebase service hands on to InBlue; returns their action types. */
    private List<String> watchPushes() {
        // A CopyOnWriteArrayList, so the receiver's adds and the test's reads can interleave.
        List<String> actions = new CopyOnWriteArrayList<>();
        pushWatcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each push adds the action_type from its pushBundle extra, in delivery order.
                actions.add(intent.getBundleExtra("pushBundle").getString("action_type"));
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(pushWatcher, new IntentFilter("incomingMessage"));
        return actions;
    }

    /** The vehicles' PIN requests the TEE holds until the right PIN is presented. */
    private static Map<String, byte[]> pinRequests() {
        // Read by reflection from the private field pendingPinRequests, so renaming that field
        // breaks these tests only at run time.
        return ReflectionHelpers.getField(SecureKeyManager.getInstance(), "pendingPinRequests");
    }

    private static byte[] bytes(String pin) {
        // A six-digit PIN becomes six ASCII bytes; for example, "000000" gives six 0x30 bytes.
        return pin.getBytes(StandardCharsets.US_ASCII);
    }
}
