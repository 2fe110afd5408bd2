/*
 * Checks the SDK's logging once MIBManager.init turns it on: the MIBLog.txt file, the MIB_LOG
 * database that an alarm-started MIBRemoteLogService sends to a log ingest, and the crash
 * handler's chaining. setUp gives each test a device ID, a secure keyguard, the keystore provider,
 * Firebase and a fresh MibBackendServer registered for TOKEN. tearDown undoes all of this and
 * nulls the SDK's static singletons so the next test's init starts from scratch. expected() and
 * stored() render the onLog callbacks and the database rows in the same "/tag/ text / detail: …"
 * form so the two can be compared directly.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stand.keystore.AndroidKeyStoreProvider;
import stand.mib.MibBackendServer;
import stand.platform.InBluePlatformServer;

/** The SDK's logging as a caller turns it on with MIBManager.init: file, remote log service, crash handler. */
@RunWith(RobolectricTestRunner.class)
public class MIBLoggingTest {
    /**
     * Must match the token registered with the backend in setUp, or init talks to an app the
     * backend does not know.
     */
    private static final String TOKEN = "APP-TOKEN";

    private Application app;
    private MibBackendServer backend;
    /**
     * Saved in setUp and restored in tearDown because CrashHandler.install replaces the
     * process-wide default handler, which would otherwise leak into later tests.
     */
    private Thread.UncaughtExceptionHandler jvmHandler;
    /** What the SDK handed to the caller's onLog: {level, tag, message, throwable}. */
    private final List<Object[]> logged = Collections.synchronizedList(new ArrayList<>());
    /**
     * logged is a synchronized list, and expected() holds its lock while it iterates, so callbacks
     * arriving on other threads cannot break the copy.
     */
    private final MIBListener listener = new MIBListener() {
        @Override
        public void onLog(MIBLog.Level level, String tag, String message, Throwable throwable) {
            logged.add(new Object[]{level, tag, message, throwable});
        }
    };

    @Before
    public void setUp() throws Exception {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c3e9b7d2468");
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AndroidKeyStoreProvider.install();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("local-stand-in").setProjectId("logging").setGcmSenderId("1234567890").build());
        // Port 0 takes any free port; getUrl() reports the port actually bound, so it is read only
        // after start().
        backend = new MibBackendServer(0);
        backend.start();
        backend.registerApp(TOKEN, "PROD", "SPMIB001", "client-1", "client-secret-1", "APP_PROD_X", "prod");
        MIBEnv.setGetEnvUrl(MIBEnv.MIBEnvironment.prod, backend.getUrl());
    }

    @After
    public void tearDown() {
        // The service is destroyed before the backend stops so that nothing is left talking to a
        // closed server.
        MIBManager.destroyService(null);
        backend.stop();
        FirebaseApp.clearInstancesForTest();
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // the SDK's process-wide singletons hold the previous test's application
        ReflectionHelpers.setStaticField(MIBManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(SecurePrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(LogDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(FileLogger.class, "instance", null);
        ReflectionHelpers.setStaticField(MIBLog.class, "writer", null);
    }

    @Test
    public void initWithLogInFileWritesMibLogTxt() throws Exception {
        // The last argument turns on the log file, and DEBUG sets the lowest level handed to
        // onLog.
        MIBManager.getInstance().init(listener, app, TOKEN, MIBEnv.MIBEnvironment.prod, MIBLog.Level.DEBUG, true);

        String file = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "MIBLog.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(file.contains("/I/MIBManager/Inblue log enabled: true\n"));
        assertFalse(logged.isEmpty());
        for (Object[] l : logged) {   // file lines: time/level letter/tag/message
            // Example: level INFO, tag "MIBSDK/MIBManager", message "m" gives "/I/MIBManager/m".
            // The file uses the enum name's first letter and drops the "MIBSDK/" prefix from the
            // tag.
            String line = "/" + l[0].toString().charAt(0) + "/" + ((String) l[1]).substring("MIBSDK/".length()) + "/" + l[2];
            assertTrue(line, file.contains(line));
        }
    }

    @Test
    public void remoteLogStoresLinesAndSendsThemToTheLogIngest() throws Exception {
        InBluePlatformServer ingest = new InBluePlatformServer(0).start();
        // Must run after start() and before init, so the SDK's HTTPS client accepts the ingest's
        // self-signed certificate.
        ingest.trustInThisJvm();
        System.setProperty("mib.log.ingest.url", "https://127.0.0.1:1");   // nothing listens there
        try {
            // The extra trailing true turns on remote logging, which stores lines in MIB_LOG and
            // schedules the restarter alarm.
            MIBManager.getInstance().init(listener, app, TOKEN, MIBEnv.MIBEnvironment.prod, MIBLog.Level.DEBUG, false, true);
            Map<Long, String> rows = stored();
            // The isEmpty guard stops containsAll from passing vacuously when nothing was logged.
            assertTrue(!expected().isEmpty() && rows.values().containsAll(expected()));

            ServiceController<MIBRemoteLogService> service = alarmStartsService();
            // Compares whole entries, so each original id must still hold the same text; rows
            // added after the snapshot do not matter.
            assertTrue("a failed send keeps the rows", stored().entrySet().containsAll(rows.entrySet()));
            service.destroy();   // it stopped itself; onDestroy schedules the next alarm

            System.setProperty("mib.log.ingest.url", ingest.getBaseUrl().replaceAll("/$", ""));
            // Snapshot taken again, because the failed attempt and the destroy may have stored
            // more rows; exactly these must go out in this send.
            rows = stored();
            alarmStartsService().destroy();
            List<String> received = new ArrayList<>();
            for (String line : ingest.getIngestedLogLines()) {
                received.add(new JSONObject(line).getString("line"));
            }
            // The ingest may also receive lines stored after the snapshot. Only its first
            // rows.size() lines must equal the snapshot in id order, and subList throws if fewer
            // arrived.
            assertEquals(new ArrayList<>(rows.values()), received.subList(0, rows.size()));
            // No id from the snapshot may remain, which shows that rows are deleted once sent.
            assertTrue("sent rows left the db", Collections.disjoint(rows.keySet(), stored().keySet()));
        } finally {
            System.clearProperty("mib.log.ingest.url");
            ingest.stop();
        }
    }

    @Test
    public void remoteLogKeepsTheBackendRequestsOutBelowVerbose() throws Exception {
        MIBManager.getInstance().init(listener, app, TOKEN, MIBEnv.MIBEnvironment.prod, MIBLog.Level.DEBUG, false, true);
        Map<Long, String> rows = stored();
        assertFalse(rows.isEmpty());
        for (String row : rows.values()) {
            // Lines that mention the backend URL must stay below the stored levels, so none may
            // appear in the rows.
            assertFalse(row, row.contains(backend.getUrl()));
        }
    }

    @Test
    public void crashHandlerInstalledTwiceReachesThePreviousHandlerOnce() {
        List<Throwable> reached = new ArrayList<>();
        // A recording handler stands in for the previous handler, so the test can count how often
        // the chain reaches it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reached.add(e));
        CrashHandler.install(app);
        CrashHandler.install(app);   // as a second init (retryInit) does

        RuntimeException crash = new RuntimeException("boom");
        // Calls the installed handler directly instead of crashing a thread, which keeps the test
        // process alive.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // Exactly one entry: the second install must not wrap the first CrashHandler and pass the
        // crash on twice.
        assertEquals(Collections.singletonList(crash), reached);
        assertTrue(ShadowLog.getLogsForTag("MIB/MIBUncaughtExceptionHandler/").stream()
                .anyMatch(l -> l.msg.startsWith("Crash: java.lang.RuntimeException: boom")));
    }

    /** Fires the restarter's alarm, runs the service it starts and waits until the service stops itself. */
    private ServiceController<MIBRemoteLogService> alarmStartsService() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the alarm set by init or by the previous service's onDestroy; the looper idle then
        // runs the receiver that starts the service.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver started no service", started);
        // Fails if the started intent names a service the manifest does not declare.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        ServiceController<MIBRemoteLogService> service = Robolectric.buildService(MIBRemoteLogService.class, started)
                .create().startCommand(0, 1);
        // Polls every 20 ms for up to 20 s, idling the main looper each time so the service's
        // posted callbacks can run until it calls stopSelf.
        for (long end = System.currentTimeMillis() + 20_000; !shadowOf(service.get()).isStoppedBySelf(); Thread.sleep(20)) {
            assertTrue("no answer from the log ingest", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    /** The non-verbose lines handed to the caller's onLog, in the form the service sends them. */
    private List<String> expected() {
        List<String> lines = new ArrayList<>();
        synchronized (logged) {
            for (Object[] l : logged) {
                // VERBOSE lines and null messages are skipped, because these are not expected in
                // MIB_LOG.
                if (l[0] != MIBLog.Level.VERBOSE && l[2] != null) {
                    // Example: tag "MIBSDK/MIBManager", message "m" and no throwable give
                    // "/MIBSDK/MIBManager/ m"; with a throwable, " / detail: " and its toString()
                    // are appended.
                    lines.add("/" + l[1] + "/ " + l[2] + (l[3] == null ? "" : " / detail: " + l[3]));
                }
            }
        }
        return lines;
    }

    /** The rows of LogDatabase by id, each line in the form the service sends it. */
    private Map<Long, String> stored() {
        Map<Long, String> rows = new LinkedHashMap<>();
        // Opens its own read-only connection to the SDK's database file, which leaves the SDK's
        // LogDatabase instance alone.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("MIB_LOG").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT MIB_LOG_ID, MIB_LOG_TAG, MIB_LOG_TEXT, MIB_LOG_DETAIL FROM MIB_LOG ORDER BY MIB_LOG_ID", null)) {
            while (c.moveToNext()) {
                rows.put(c.getLong(0), "/" + c.getString(1) + "/ " + c.getString(2)
                        + (c.getString(3).isEmpty() ? "" : " / detail: " + c.getString(3)));
            }
        }
        return rows;
    }
}
