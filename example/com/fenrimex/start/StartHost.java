package com.fenrimex.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.obvobex.sdk.MIBEnv;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stand.fcm.FcmStandIn;
import stand.keystore.AndroidKeyStoreProvider;
import stand.mib.MibBackendServer;
import stand.platform.InBluePlatformServer;
import stand.vehicle.VehicleStandIn;

/**
 * The host's part of a run, under Robolectric: plays the user and the device (permissions, a
 * secure lock screen, Bluetooth on, stand-in vehicles in range), starts the stand-ins of stubs/ on
 * this machine and points the settings at them, creates the page (Cordova's own classes create Mib
 * from config.xml) and drives the main looper until each action's answers have come.
 */
public class StartHost {

    /** The app's client token, known to the local MIB backend. */
    public static final String TOKEN = "PLAYCAR3-APP-TOKEN";
    /** The user whose keys the backend holds. */
    public static final String CID = "driver-1";
    public static final String SP_CODE = "SPMIB001";
    /** Vehicles in range: a v4 one and a v2 one, keys issued for both. */
    public static final String CIDPU_V4 = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    public static final String CIDPU_V2 = "89ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF01234567";

    public final Activity activity;
    public final WebPage page;
    public final MibBackendServer backend;
    public final InBluePlatformServer platform;
    public final List<VehicleStandIn> vehicles = new ArrayList<>();
    private final PrintStream out;

    public StartHost(boolean grantPermissions, PrintStream out) throws Exception {
        this.out = out;
        if (Boolean.getBoolean("verbose")) {
            ShadowLog.stream = out;
        }
        Application app = RuntimeEnvironment.getApplication();
        // bindService creates the declared service and hands its binder, as Android does
        System.setProperty("robolectric.bindRealServices", "true");
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT);
        }
        // A fixed ANDROID_ID makes the device id the app reads the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c3e9b7d2468");
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // A package named com.google.android.gms is installed, so a lookup of it in the package
        // manager finds it.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionName = "21.15.16";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // Bluetooth must be on before the scan is requested. Otherwise the scanner holds the start
        // pending until a STATE_ON broadcast.
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        AndroidKeyStoreProvider.install();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("local-stand-in").setProjectId("playcar3").setGcmSenderId("1234567890").build());

        platform = new InBluePlatformServer().start();
        platform.trustInThisJvm();
        // The port is known only once the platform has started.
        System.setProperty("mib.log.ingest.url", "https://localhost:" + platform.getPort());
        backend = new MibBackendServer(0);
        backend.start();
        backend.registerApp(TOKEN, "PROD", SP_CODE, "client-1", "client-secret-1", "APP_PROD_PLAYCAR3", "prod");
        // SDK tokens handed out by the backend come from the platform, so the platform accepts
        // them later.
        backend.setSdkTokenIssuer(keyUser -> platform.issuePlatformToken());
        MIBEnv.setGetEnvUrl(MIBEnv.MIBEnvironment.prod, backend.getUrl());
        // the platform's pushes reach the app as Play services delivers them: addressed to the push
        // token the app sent its backend, to the service its manifest declares for MESSAGING_EVENT
        FirebaseMessagingService messaging = messagingService(app);
        // The push token is read at each push, not here. The app sends its token to the backend
        // only after setup.
        platform.setPushSender((appInstallationId, data) -> FcmStandIn.deliver(messaging, backend.getPushToken(), data));

        // The activity must exist before the vehicles, which attach to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Keys are valid from one day ago (86 400 000 ms) to 365 days ahead. The L keeps 365 * 86
        // 400 000 = 31 536 000 000 in long arithmetic, since it overflows int.
        Date start = new Date(System.currentTimeMillis() - 86_400_000L);
        Date end = new Date(System.currentTimeMillis() + 365 * 86_400_000L);
        // The order gives the backend names key-1/vehicle-1 to the v4 vehicle and key-2/vehicle-2
        // to the v2 one.
        addVehicle("C0:FF:EE:00:00:04", CIDPU_V4, 4, start, end);
        addVehicle("C0:FF:EE:00:00:02", CIDPU_V2, 2, start, end);

        // The page comes last: creating it makes Cordova create the plugins, which find the
        // device, servers and settings above.
        page = new WebPage(activity, out);
    }

    /** The service the manifest declares for FCM's MESSAGING_EVENT, created as Android creates it. */
    private static FirebaseMessagingService messagingService(Application app) throws ClassNotFoundException {
        // This needs the manifest to declare a MESSAGING_EVENT service. When none resolves, the
        // next line throws a NullPointerException.
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        return (FirebaseMessagingService) Robolectric.buildService(
                Class.forName(declared.serviceInfo.name).asSubclass(Service.class)).create().get();
    }

    private void addVehicle(String address, String cidpu, int version, Date start, Date end) {
        byte[] secret = platform.addKey(cidpu, start, end, 0xFF);
        // The size is read before the vehicle is added, so names are 1-based.
        backend.addKey(CID, "key-" + (vehicles.size() + 1), cidpu, start, end, "vehicle-" + (vehicles.size() + 1));
        // the fixed key lies in the car: the vehicle reports it as MIB vehicles do, through the doors bit
        vehicles.add(new VehicleStandIn(address, cidpu, version).setDoorsClosed(false).setKeySecret(secret)
                .attach(activity));
    }

    public VehicleStandIn vehicle(String cidpu) {
        for (VehicleStandIn vehicle : vehicles) {
            if (vehicle.getCidpu().equals(cidpu)) {
                return vehicle;
            }
        }
        // Null when no vehicle has this cidpu.
        return null;
    }

    /** Sends one action as the page would and drives the looper until its answers have come. */
    public List<String> run(String action, Object... args) {
        String callbackId = send(action, args);
        settle();
        return page.messages(callbackId);
    }

    /** Sends one action as the page would; returns its callback id. */
    public String send(String action, Object... args) {
        return page.exec(action, new JSONArray(java.util.Arrays.asList(args)));
    }

    /** Drives the looper until nothing new has reached the page for a while. */
    public void settle() {
        // One-element arrays let the lambda update its state between calls.
        int[] seen = {page.count()};
        long[] quietSince = {System.nanoTime()};
        drive(() -> {
            if (page.count() != seen[0]) {
                seen[0] = page.count();
                quietSince[0] = System.nanoTime();
            }
            // The wait ends 8 s of real time after the last new result, still bounded by drive's
            // 120 s.
            return System.nanoTime() - quietSince[0] > Duration.ofSeconds(8).toNanos();
        });
    }

    /** Drives the looper until the page has received this message; false if it never came. */
    public boolean await(String message) {
        // This matches the message on any callback, not only the last action's.
        return drive(() -> page.messages(null).contains(message));
    }

    /**
     * Runs the main looper, with the clock moving a little faster than real time and the vehicles
     * advertising, until done holds or two minutes have passed.
     */
    public boolean drive(BooleanSupplier done) {
        // The deadline is wall-clock time, not the Robolectric clock.
        long deadline = System.nanoTime() + Duration.ofSeconds(120).toNanos();
        for (int tick = 0; System.nanoTime() < deadline; tick++) {
            // About every 10 ticks, i.e. every 500 ms of looper time, each vehicle advertises
            // again.
            if (tick % 10 == 0) {
                for (VehicleStandIn vehicle : vehicles) {
                    vehicle.advertise(activity);
                }
            }
            // Advances the Robolectric clock by 50 ms and runs the main-looper tasks that fall
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            // The real sleep lets background threads, such as the scan pool and local servers,
            // make progress between ticks.
            sleep(20);
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        backend.stop();
        platform.stop();
        // Clears Firebase so a later run in the same JVM can initialize it again.
        FirebaseApp.clearInstancesForTest();
    }
}
