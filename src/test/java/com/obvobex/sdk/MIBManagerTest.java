/*
 * Drives MIBManager through the same calls as its app host: init with a token, then, from the
 * listener, initializeUser with a forced TA install, against a local backend and key platform held
 * by StartHost. A failed or finished SDK stays in static state, so tearDown and the error-case
 * loop call NewProcess.reset before the next init. await hands its condition to StartHost.drive,
 * which decides how long to wait and returns whether it came true.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenrimex.start.StartHost;
import com.jallazo.inblue.sdk.InBlueLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * MIBManager driven as com.fenrimex.mib.Mib drives it (token init, then initializeUser with a forced
 * TA install), against the local MIB backend, the key platform and the TEE stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBManagerTest {
    private StartHost host;
    /**
     * Written by listener callbacks and polled by await on the test thread, so the fields are
     * volatile.
     */
    private volatile MIBException initError;
    private volatile boolean initEnded;
    private volatile boolean readyToSend;

    /** As Mib: on a successful init, initialize the user and force the TA install. */
    private final MIBListener listener = new MIBListener() {
        @Override
        public void onInitLibEnded(MIBException error) {
            initError = error;
            initEnded = true;
            // Only a successful init goes on to initializeUser, so readyToSend can become true
            // only after initError stayed null.
            if (error == null) {
                MIBManager.getInstance().initializeUser(StartHost.CID, true);
            }
        }

        @Override
        public void onReadyToSendCommand() {
            readyToSend = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new StartHost(true, System.out);
    }

    @After
    public void tearDown() {
        host.stop();
        NewProcess.reset(host.activity.getApplication());
    }

    private void init(String token) throws MIBException {
        // Cleared before every call, so each init in a loop waits for its own onInitLibEnded and
        // not the previous one.
        initEnded = false;
        initError = null;
        MIBManager.getInstance().init(listener, host.activity.getApplication(), token, MIBEnv.MIBEnvironment.prod, MIBLog.Level.WARN, true);
    }

    @Test
    public void initWithATokenEndsWithTheGetEnvValues() throws Exception {
        init(StartHost.TOKEN);
        await("onInitLibEnded", () -> initEnded);

        // The getEnv answer for TOKEN supplies platform id, SP code and env URL, each of which
        // must match what the backend holds.
        assertNull(initError);
        MIBManager mib = MIBManager.getInstance();
        assertEquals("PROD", mib.getPlatformId());
        assertEquals(StartHost.SP_CODE, mib.getSpCode());
        assertEquals(host.backend.getUrl(), mib.getEnvUrl());
    }

    @Test
    public void emptyTokenThrowsTokenEmpty() {
        try {
            init("");
            fail("no exception");
        } catch (MIBException e) {
            assertEquals(MIBError.Name.TOKEN_EMPTY, e.getName());
        }
    }

    @Test
    public void getEnvAnswerWithoutAFieldFailsInitWithThatFieldsError() throws Exception {
        // LinkedHashMap keeps insertion order, so the cases run in the order registered, each
        // token naming one missing or empty field.
        Map<String, MIBError.Name> cases = new LinkedHashMap<>();
        host.backend.registerApp("NO-PLATFORM", null, StartHost.SP_CODE, "c", "s", "APP_PROD_X", "prod");
        cases.put("NO-PLATFORM", MIBError.Name.PLATFORM_ID_EMPTY);
        host.backend.registerApp("NO-SPCODE", "PROD", "", "c", "s", "APP_PROD_X", "prod");
        cases.put("NO-SPCODE", MIBError.Name.SPCODE_EMPTY);
        host.backend.registerApp("NO-CLIENT-ID", "PROD", StartHost.SP_CODE, null, "s", "APP_PROD_X", "prod");
        cases.put("NO-CLIENT-ID", MIBError.Name.CLIENT_ID_EMPTY);
        host.backend.registerApp("NO-SECRET", "PROD", StartHost.SP_CODE, "c", "", "APP_PROD_X", "prod");
        cases.put("NO-SECRET", MIBError.Name.CLIENT_SECRET_EMPTY);
        // This app is registered complete and its env URL is then blanked through setAppEnvUrl.
        host.backend.registerApp("NO-ENV-URL", "PROD", StartHost.SP_CODE, "c", "s", "APP_PROD_X", "prod");
        host.backend.setAppEnvUrl("NO-ENV-URL", "");
        cases.put("NO-ENV-URL", MIBError.Name.ENV_URL_EMPTY);
        host.backend.registerApp("NO-PUSH-NAME", "PROD", StartHost.SP_CODE, "c", "s", null, "prod");
        cases.put("NO-PUSH-NAME", MIBError.Name.APP_PUSH_NAME_EMPTY);
        // With every field null, the whole answer counts as empty, an error distinct from any
        // single missing field.
        host.backend.registerApp("NOTHING", null, null, null, null, null, null);
        host.backend.setAppEnvUrl("NOTHING", null);
        cases.put("NOTHING", MIBError.Name.EMPTY_GETENV_ANSWER);

        for (Map.Entry<String, MIBError.Name> c : cases.entrySet()) {
            init(c.getKey());
            await(c.getKey() + " onInitLibEnded", () -> initEnded);
            assertNotNull(c.getKey(), initError);
            assertEquals(c.getKey(), c.getValue(), initError.getName());
            NewProcess.reset(host.activity.getApplication());   // a failed init stays "initialized": a new one needs a fresh SDK
        }
    }

    @Test
    public void initializeUserReachesReadyToSendCommandOnceTheTaIsReady() throws Exception {
        // No separate initializeUser call here: the listener makes it after a successful init.
        init(StartHost.TOKEN);
        await("onReadyToSendCommand", () -> readyToSend);

        assertNull(initError);
        assertEquals(InBlueLib.State.READY, MIBManager.getInBlueLib().getCurrentState());
    }

    @Test
    public void backendKeyShowsInAllVehicles() throws Exception {
        init(StartHost.TOKEN);   // the start's backend and platform both hold a key for CIDPU_V4
        // Polls until the key appears in getAllVehicles after init and user setup.
        await("key in getAllVehicles", () -> MIBManager.getInstance().getAllVehicles().lookForVehicleWithCidpu(StartHost.CIDPU_V4) != null);

        MIBVehicle vehicle = MIBManager.getInstance().getAllVehicles().lookForVehicleWithCidpu(StartHost.CIDPU_V4);
        assertEquals(StartHost.CIDPU_V4, vehicle.getMibKey().getTransceiverID());
    }

    @Test
    public void settingsStoreOpensOnceTheKeystoreIsBackAfterAFailedInit() throws Exception {
        // Removing the provider makes the first SecurePrefs.init throw; finally restores the
        // provider whatever happens, and the second init must then succeed, so a failed init must
        // not leave the store unusable.
        Provider keystore = Security.getProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStore");   // the device's keystore briefly unavailable
        try {
            SecurePrefs.init(host.activity.getApplication());
            fail("no exception");
        } catch (RuntimeException expected) {
        } finally {
            Security.addProvider(keystore);
        }
        SecurePrefs.init(host.activity.getApplication());
        assertTrue(SecurePrefs.putString("key", "value"));
        assertEquals("value", SecurePrefs.getString("key"));
    }

    @Test
    public void keyHashIsTheStandardMd5Text() throws Exception {
        // The expected 32 lowercase hex characters fail any formatting that drops the leading zero
        // of a byte.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MIBHelpers.md5("a"));   // its first byte is 0x0c
    }

    /**
     * The label names the wait in the failure message when host.drive returns false.
     */
    private void await(String what, BooleanSupplier condition) {
        assertTrue(what, host.drive(condition));
    }
}
