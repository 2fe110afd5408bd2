/*
 * Tests each plugin action by sending it through a StartHost and checking the answers, the status
 * messages and the vehicle state that host.vehicle returns. Most tests first call setup, which
 * sends "setup" with the test token and CID and waits until onReadyToSendCommand arrives. After
 * that they either use host.run, whose one-element answer list is compared directly, or host.send,
 * whose returned id is the key under which host.page.messages collects that action's answers.
 * Shared state lives in SDK singletons, so stopHost must run after every test.
 */
package com.fenrimex.mib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.fenrimex.start.StartHost;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.NewProcess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Each action of the plugin, sent by the page through Cordova's host as the start does. */
@RunWith(RobolectricTestRunner.class)
public class MibTest {

    /**
     * The cidpu used by most tests; closeLocksTheVehicle uses CIDPU_V2 instead.
     */
    private static final String CAR = StartHost.CIDPU_V4;
    private StartHost host;

    /**
     * Every test assigns host, either in setup or directly, so host is never null here.
     */
    @After
    public void stopHost() {
        host.stop();
        // Clears the SDK singletons and stored state after the host stops; without it the next
        // test in the same sandbox would start with this test's MIBManager and keys still in
        // place.
        NewProcess.reset(RuntimeEnvironment.getApplication());
    }

    /**
     * The test fails unless "onReadyToSendCommand" arrives, because await's result is asserted.
     */
    private void setup() throws Exception {
        host = new StartHost(true, System.out);
        host.send("setup", StartHost.TOKEN, StartHost.CID, false);
        assertTrue(host.await("onReadyToSendCommand"));
    }

    @Test
    public void setupInstallsTheTaAndEndsReady() throws Exception {
        setup();
        // "Mib1" collects the SDK's status reports in arrival order; containsAll ignores both
        // order and extra entries, and the whole list is printed if the check fails.
        List<String> status = host.page.messages("Mib1");
        assertTrue(status.toString(), status.containsAll(Arrays.asList("Platform: PROD", "SpCode: " + StartHost.SP_CODE,
                "onTAInstalling: TA installation completed", "onTAInstallationEnded: SUCCESS", "READY")));
    }

    @Test
    public void readyAnswersReadyAfterSetup() throws Exception {
        setup();
        assertEquals(Collections.singletonList("READY"), host.run("ready"));
    }

    @Test
    public void listShowsTheVehiclesOfTheDeliveredKeys() throws Exception {
        setup();
        // "list" answers with one JSON string: an object keyed by cidpu, here with exactly the two
        // delivered keys.
        JSONObject list = new JSONObject(host.run("list").get(0));
        assertEquals(2, list.length());
        JSONObject car = list.getJSONObject(CAR);
        assertEquals(CAR, car.getJSONObject("key").getString("cidpu"));
        assertEquals("LOCKED", car.getString("lockState"));
        assertEquals("OFF", car.getString("ignitionState"));
        assertTrue(list.has(StartHost.CIDPU_V2));
    }

    @Test
    public void openUnlocksTheVehicle() throws Exception {
        setup();
        // The id returned by send is used below to read only the answers to this action, apart
        // from the Mib1 status stream.
        String open = host.send("open", CAR);
        assertTrue(host.await("Vehicle unlocked"));
        assertEquals(Collections.singletonList("Vehicle unlocked"), host.page.messages(open));
        assertTrue(host.page.messages("Mib1").containsAll(Arrays.asList("COMMAND_SENT_UNLOCK", "onCommandProcessed")));
        assertFalse(host.vehicle(CAR).isLocked());
    }

    @Test
    public void closeLocksTheVehicle() throws Exception {
        setup();
        // The vehicle is unlocked first so that a passing isLocked check proves the close command
        // took effect.
        host.vehicle(StartHost.CIDPU_V2).setLocked(false);
        String close = host.send("close", StartHost.CIDPU_V2);
        assertTrue(host.await("Vehicle locked"));
        assertEquals(Collections.singletonList("Vehicle locked"), host.page.messages(close));
        assertTrue(host.vehicle(StartHost.CIDPU_V2).isLocked());
    }

    @Test
    public void refreshFetchesTheKeysAgainAndInstallsTheAwaitedOnes() throws Exception {
        setup();
        String newCar = "FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210";
        // The key is valid for one day: 86_400_000 ms is 24 × 3600 × 1000.
        Date end = new Date(System.currentTimeMillis() + 86_400_000L);
        // The key is registered on both the platform and the backend under the same CID, so the
        // refresh finds it in both places.
        host.platform.addKey(newCar, new Date(), end, 0xFF);
        host.backend.addKey(StartHost.CID, "key-new", newCar, new Date(), end, "vehicle-new");
        // "refresh" answers REFRESH_KEYS at once while the key is installed later, so the line
        // below polls until MIBManager knows the vehicle.
        assertEquals(Collections.singletonList("REFRESH_KEYS"), host.run("refresh"));
        assertTrue(host.drive(() -> MIBManager.getInstance().getAllVehicles().lookForVehicleWithCidpu(newCar) != null));
    }

    @Test
    public void errorsBeforeSetup() throws Exception {
        host = new StartHost(false, System.out);
        // Before setup, both ready and open answer NOT_READY.
        assertEquals(Collections.singletonList("NOT_READY"), host.run("ready"));
        assertEquals(Collections.singletonList("NOT_READY"), host.run("open", CAR));
        // setup answers MISSING_PERMISSIONS until the three permissions below are granted. After
        // that an empty token gives TOKEN_EMPTY, so the permission check comes before the token
        // check.
        assertEquals(Collections.singletonList("MISSING_PERMISSIONS"), host.run("setup", StartHost.TOKEN, StartHost.CID, false));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        assertEquals(Collections.singletonList("TOKEN_EMPTY"), host.run("setup", "", StartHost.CID, false));
    }

    @Test
    public void errorsAfterSetup() throws Exception {
        setup();
        // A second setup answers ALREADY_INIT.
        assertEquals(Collections.singletonList("ALREADY_INIT"), host.run("setup", StartHost.TOKEN, StartHost.CID, false));
        // A cidpu with no delivered key answers MISSING_KEY.
        assertEquals(Collections.singletonList("MISSING_KEY"), host.run("open", "0000"));
        host.vehicle(CAR).setIgnition(true);
        // The test waits until the SDK itself reports ignition ON; only then is close expected to
        // be refused.
        assertTrue(host.drive(() -> MIBManager.getInstance().getAllVehicles().lookForVehicleWithCidpu(CAR)
                .getMibIgnitionState() == MIBVehicle.IgnitionState.ON));
        assertEquals(Collections.singletonList("IGNITION_ON"), host.run("close", CAR));
        // Refusing the close leaves the vehicle's ignition on.
        assertTrue(host.vehicle(CAR).isIgnitionOn());
    }
}
