/*
 * Runs as an Android service, both bound and started, that owns the SDK's managers and exposes
 * them to client apps through ServiceBinder. Initialization starts in initSdk, which loads
 * persisted ids and state, creates the network monitor and calls initTeeManager. initTeeManager
 * zips the TEE start-up with the online sequence (push, platform, installation manager), and only
 * after both emit does it build the vehicle and pin code managers and wire their RxJava streams to
 * the shared CallbackBroadcaster. The flags initialized, initializing and retryInitPending control
 * re-entry, retries after network loss and which binder calls take effect. State, ids and
 * installation infos are kept in PersistentStore, so a restart by Android can resume with the same
 * values.
 */
package com.jallazo.inblue.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.diagnostic.RemoteDiagnosticManager;
import com.jallazo.inblue.sdk.installationmanager.InstallationManager;
import com.jallazo.inblue.sdk.lib.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.pincode.PinCodeManager;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.IdentificationDataPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.IdentificationDataSmartphone;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.support.PersistentStore;
import com.jallazo.inblue.sdk.support.network.NetworkMonitor;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceHandle;
import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleManagerImpl;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.keys.PairingStatus;
import com.jallazo.inblue.sdk.virtualkeymanager.TaInstallStatus;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyId;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * onStartCommand returns START_STICKY, so Android may restart the service with a null intent. That
 * path reloads the saved provider code and platform id and initializes without any client being
 * bound.
 */
public final class InBlueService extends Service {

    /**
     * Minimum gap between fifo retries triggered by onConnected. If lastReconnectTime is t, a
     * reconnect at t+30 s does nothing, while one at t+61 s retries and moves lastReconnectTime to
     * that moment.
     */
    private static final long RECONNECT_DELAY_MS = 60000L;

    static final String LOG_TAG = "InBlue.Service";

    /* Preference Keys */
    public static final String SP_CODE_PREF_KEY = "sp_code_storage_preference";
    public static final String PLATFORM_ID_PREF_KEY = "platform_id_storage_preference";
    public static final String APP_INSTALLATION_ID_PREF_KEY = "app_installation_id_storage_preference";
    public static final String DEVICE_ID_PREF_KEY = "device_id_storage_preference";
    /**
     * Holds InBlueState.getValue() as an int. loadSdkState reads it back as an index into
     * InBlueState.values(), so a state restores correctly only when its value equals its ordinal.
     */
    public static final String SDK_STATE_PREF_KEY = "sdk_state_storage_preference";
    /**
     * Holds TaInstallationInfos as Gson JSON. loadTaInstallationInfos passes the stored text
     * through expandJsonKeys before parsing it.
     */
    public static final String TA_INSTALLATION_INFOS_PREF_KEY = "ta_installation_infos_storage_preference";
    /**
     * Set to true after initTeeManager first wipes the TEE files. While it stays true, later
     * initializations keep the existing files.
     */
    public static final String TEE_FOLDER_STATUS_PREF_KEY = "tee_folder_status_storage_preference";

    /* Bundle Keys */
    public static final String SERVICE_PROVIDER_CODE_EXTRA = "ServiceProviderCode";
    /**
     * The value stored under this extra becomes platformId, which the online sequence passes to
     * InBlueLibEnvironment.valueOf, so it must equal the name of one of that enum's constants.
     */
    public static final String JALLAZO_PLATFORM_ID_EXTRA = "JallazoPlatformId";

    /**
     * Current SDK state. Only setState and resetSdkState assign it, and resetSdkState then calls
     * setState, so every change is also pushed to the installation manager, the clients and the
     * store.
     */
    private InBlueState sdkState;
    /**
     * Built by initVehicleManager inside the zip function, so it stays null until both
     * initialization halves have emitted. Most binder commands check it and do nothing before
     * then.
     */
    private VehicleManagerImpl vehicleManager;
    private PinCodeManager pinCodeManager;
    /**
     * Created inside the online sequence once PushManager has initialized. updateAboutInfo skips
     * the platform fields while it is null.
     */
    private SecurePlatformManager platformServer;

    /**
     * Rebuilt from clientCallbacks on every fresh initSdk run. notifyKeyStatus, notifySdkReady and
     * notifyCurrentState check it for null before use.
     */
    private CallbackBroadcaster callback;
    /**
     * Created at the end of a fresh initSdk. updateAboutInfo refreshes it in place before it is
     * returned or sent with diagnostics, and vehicleListObserver updates its key data.
     */
    private About about;

    private NetworkMonitor networkMonitor;

    /**
     * Created in initSdk with the installation id. It receives its platform later, in the online
     * sequence, and sends diagnostics from the zip function's subscription.
     */
    private RemoteDiagnosticManager diagnosticSender;

    /**
     * Registered listeners. Because it is an ArrayList, adding the same callback twice keeps two
     * entries, and each unregister removes only one of them.
     */
    private final ArrayList<ServiceCallback> clientCallbacks = new ArrayList<>();
    /**
     * Set only by the zip subscriber's onComplete. It is cleared on an init error, by
     * resetSdkState, and when the last listener unregisters. Scan, pause, resume and sync binder
     * calls act only while it is set.
     */
    private boolean initialized = false;
    /**
     * True from the start of a fresh initSdk run until the zip completes or fails. While it is
     * set, initSdk only rebroadcasts INITIALIZING instead of starting again.
     */
    private boolean initializing = false;
    /**
     * Set by the online sequence's doOnError. It is consumed either by the zip's onError when
     * internet is up, or by the next onConnected when neither init flag is set.
     */
    private boolean retryInitPending = false;

    /**
     * Passed to the TEE manager and used as the vehicle scan filter. It becomes an empty string
     * when the start intent has no such extra.
     */
    private String serviceProviderCode = "";
    private String installationCode;
    private String platformId;

    private TeeManager teeManager;

    /**
     * Filled by loadAppInstallationId in initSdk and passed to the TEE, diagnostic and platform
     * managers. resetSdkState empties it.
     */
    private String appInstallationId = "";


    /**
     * Rebuilt each time the online sequence runs, including on retries.
     * retryRequestTaFifoOperation and uninstallTa only log while it is still null.
     */
    private InstallationManager installationManager = null;

    /**
     * Throttle timestamp for the retries in onConnected. The online sequence sets it when it
     * builds the installation manager, and onConnected then moves it forward in place.
     */
    private Date lastReconnectTime = null;

    /**
     * Recorded by pause, so that resume restarts the default scan only if a scan was running when
     * the app paused.
     */
    private boolean wasScanningActive = false;

    /**
     * Returned from onBind to every client. Most commands forward to vehicleManager or
     * pinCodeManager and do nothing while that manager is still null.
     */
    public class ServiceBinder extends Binder {

        public InBlueService getService() throws Exception {
            return InBlueService.this;
        }

        public String getSdkVersion() throws Exception {
            return "8.0.1-sid20210101-n0";
        }

        /**
         * Passes the token to the PUK unlock. The call is ignored until the pin manager exists,
         * and the pin manager is built only when the platform connection was up during
         * initialization.
         */
        public void unblockPinCode(String token) throws Exception {
            if (pinCodeManager != null) {
                pinCodeManager.unlockPinWithPuk(token);
            }
        }

        public void setPinCode(String pinCode, String puk) throws Exception {
            if (pinCodeManager != null) {
                pinCodeManager.changePinCode(pinCode, puk);
            }
        }

        /**
         * Adds the listener and then calls initSdk. That either starts initialization or, if it is
         * already running or done, resends the current state to all listeners.
         */
        public void registerListener(ServiceCallback callbackReceiver) throws Exception {
            clientCallbacks.add(callbackReceiver);
            initSdk();
        }

        /**
         * The vehicle manager is released only when the list becomes empty after initialization.
         * Clearing initialized makes the next registerListener take the full initSdk path again,
         * which rebuilds the callback, the monitor and the TEE setup.
         */
        public void unregisterListener(ServiceCallback callback) throws Exception {
            clientCallbacks.remove(callback);
            if (clientCallbacks.isEmpty() && initialized && vehicleManager != null) {
                vehicleManager.stopDefaultScan();
                vehicleManager.release(getApplicationContext());
                initialized = false;
            }
        }

        public void close() throws Exception {
            if (vehicleManager != null) {
                vehicleManager.close();
            }
        }

        public void startPairingWithoutQrCode() throws Exception {
            if (vehicleManager != null) {
                vehicleManager.startPairingWithoutQrCode();
            }
        }

        public boolean isScanning() throws Exception {
            return vehicleManager != null && vehicleManager.isScanning();
        }

        public List<VehicleView> getVehicles() throws Exception {
            return vehicleManager.getVehicleViews();
        }

        /**
         * Forwards the view to getPairedList; nothing is returned to the caller here.
         */
        public void updateVehicleState(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.getPairedList(vehicle);
            }
        }

        public void lock(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.lockVehicle(vehicle);
            }
        }

        public void lockAndPowerWindowUp(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.lockWindowUp(vehicle);
            }
        }

        public void removeVehicle(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.unpair(vehicle);
            }
        }

        public void sendRfCommand(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.startRfTest(vehicle);
            }
        }

        public void openCloseTrunk(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.openCloseTrunk(vehicle);
            }
        }

        public void powerWindowUp(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.powerWindowUp(vehicle);
            }
        }

        public void powerWindowDown(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.powerWindowDown(vehicle);
            }
        }

        public void unlock(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.unlockVehicle(vehicle);
            }
        }

        /**
         * Forwards to getTrxInfo; any refreshed data is not returned by this call.
         */
        public void refreshVehicle(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.getTrxInfo(vehicle);
            }
        }

        public void sendPanic(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.panic(vehicle);
            }
        }

        public void lockUnlockTrunk(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.lockUnlockTrunk(vehicle);
            }
        }

        public void submitQrCode(String qrCode) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.submitQrCode(qrCode);
            }
        }

        public void setVehicleModel(Vehicle vehicle, Vehicle.InBlueLibVehicleModel model) throws Exception {
        }

        public void presentPinCode(VehicleView vehicle, String command) throws Exception {
            if (pinCodeManager != null) {
                pinCodeManager.submitPinCode(vehicle, command);
            }
        }

        /**
         * Goes through startScan(false), so it needs an initialized SDK and reports a
         * RuntimeException as SCANNING_FAILED.
         */
        public void startDefaultScan() throws Exception {
            startScan(false);
        }

        public String getNotificationToken() throws Exception {
            return PushManager.getInstance().getToken();
        }

        /**
         * Reads the count straight from the pin manager, so the pin manager must already exist; it
         * is built only during an initialization with a platform connection.
         */
        public int getPukCodeRemainingNumber() throws Exception {
            return pinCodeManager.getRemainingAttempts();
        }

        public int getPinCodeRemainingNumber() throws Exception {
            return pinCodeManager.getPinStatus();
        }

        /**
         * Restarts the default scan only when background scanning is not possible and pause
         * recorded an active scan. When background scanning is possible, the scan was never
         * stopped.
         */
        public void resume() throws Exception {
            if (initialized && vehicleManager != null) {
                if (!Utils.isAbleToScanInBackground() && wasScanningActive) {
                    vehicleManager.startDefaultScan();
                }
            }
        }

        /**
         * Records whether a scan was active before deciding to stop it. When background scanning
         * is possible, the flag is still recorded but scanning continues.
         */
        public void pause() throws Exception {
            if (initialized && vehicleManager != null) {
                wasScanningActive = vehicleManager.isScanning();
                if (!Utils.isAbleToScanInBackground() && wasScanningActive) {
                    vehicleManager.stopDefaultScan();
                }
            }
        }

        /**
         * Parses the JSON into IdentificationDataPlatform and passes its token to the installation
         * manager. A null argument or a missing token does nothing.
         */
        public void setIdentificationData(String token) throws Exception {
            if (token != null) {
                IdentificationDataPlatform identificationDataPlatform = new Gson().fromJson(token, IdentificationDataPlatform.class);
                if (identificationDataPlatform.getToken() != null) {
                    installationManager.handleTaToken(identificationDataPlatform.getToken());
                }
            }
        }

        public boolean isDeploymentCompleted() throws Exception {
            return teeManager.isInstalled();
        }

        /**
         * Asks the installation manager for its fifo operation again. Nothing happens before the
         * online sequence has created it.
         */
        public void refreshVirtualKeys() throws Exception {
            retryRequestTaFifoOperation();
        }

        /**
         * Only vehicles whose internal record is IN_RANGE get a sync request, and each is sent
         * with the flag false. Views with no matching internal vehicle are skipped.
         */
        public void forceVehicleSynchronization() throws Exception {
            if (initialized && vehicleManager != null) {
                for (VehicleView vehicle : vehicleManager.getVehicleViews()) {
                    InternalVehicle internalVehicle = vehicleManager.findVehicleByCidpu(vehicle.getCidpu());
                    if (internalVehicle != null && internalVehicle.getCommunicationStatus() == Vehicle.CommunicationStatus.IN_RANGE) {
                        vehicleManager.requestSync(internalVehicle, false);
                    }
                }
            }
        }

        public void stopDefaultScan() throws Exception {
            stopScan(false);
        }

        /**
         * Uninstall results come back through the installation manager's subjects, which lead to
         * resetSdkState via taUninstalledObserver.
         */
        public void uninstallTa() throws Exception {
            if (installationManager != null) {
                installationManager.uninstallTa();
            } else {
                LogManager.e(LOG_TAG, "uninstallTa: mInstallationManager is null");
            }
        }

        /**
         * Only a RuntimeException from the vehicle manager is caught, and it reaches clients as
         * SCANNING_FAILED instead of propagating.
         */
        public void startScan(boolean enabled) throws Exception {
            if (initialized && vehicleManager != null) {
                try {
                    vehicleManager.startScan(enabled);
                } catch (RuntimeException exception) {
                    notifyError(InBlueLibError.SCANNING_FAILED);
                }
            }
        }

        public void stopScan(boolean enabled) throws Exception {
            if (initialized && vehicleManager != null) {
                vehicleManager.stopScan(enabled);
            }
        }

        /**
         * Uses vehicleManager directly, so it requires initialization to have built it.
         */
        public void requestServerForSynchronization(VehicleView vehicle, boolean enable) {
            InternalVehicle device = vehicleManager.findVehicleByCidpu(vehicle.getCidpu());
            vehicleManager.requestSync(device, enable);
        }

        /**
         * Looks up the internal vehicle by cidpu and starts a time sync with the given
         * authorization flag. It also requires vehicleManager to exist.
         */
        public void runVehicleSynchronization(VehicleView vehicle, boolean authorized) {
            String cidpu = vehicle.getCidpu();
            InternalVehicle internalVehicle = vehicleManager.findVehicleByCidpu(cidpu);
            vehicleManager.launchTimeSync(internalVehicle, authorized);
        }

        /**
         * The timeout is in seconds and passed through unchanged.
         */
        public void setSynchronizationNetworkRequestTimeout(int seconds) {
            vehicleManager.setTimeoutSeconds(seconds);
        }

        /**
         * Returns the stored device id, reading and caching the platform id on first use.
         */
        public String getDeviceId() throws Exception {
            return loadDeviceId();
        }

        /**
         * Returns the stored installation id, generating and persisting a UUID on first use.
         */
        public String getAppInstallationId() throws Exception {
            return loadAppInstallationId();
        }

        /**
         * Refreshes the bluetooth, internet, push, state and platform fields before returning the
         * shared About object.
         */
        public About getAbout() throws Exception {
            return updateAboutInfo();
        }

        public String getTaVersion() throws Exception {
            return InBlueService.this.getTeeVersion();
        }

        public Integer getMaxNumberOfKeys() throws Exception {
            return InBlueService.this.getMaxNumberOfKeys();
        }

        /**
         * Gathers app, device, push, installation and TEE values into IdentificationDataSmartphone
         * and returns it as Gson JSON. Every TEE value goes through teeManager, and getTaVersion
         * blocks until the TA identifier arrives or falls back to a placeholder.
         */
        public String getIdentificationData() throws Exception {
            String appName = getAppName();
            String appVersionName = getAppVersionName();
            String taVersion = getTaVersion();
            String androidVersion = Build.VERSION.RELEASE;

            String deviceId = getDeviceId();

            String pushToken = PushManager.getInstance().getToken();
            String installationId = getAppInstallationId();

            String model = android.os.Build.MODEL;

            String serialNumber = getTeeSerialNumber();
            String teeVersion = getTeeIdentifier();

            String taStatus = getTaInstallStatus();
            String teeDetailsInfo = getTeeDetails();

            IdentificationDataSmartphone identificationDataSmartphone = new IdentificationDataSmartphone(
                    appName, appVersionName, getSdkVersion(), taVersion, androidVersion, deviceId,
                    pushToken, installationId, model, teeVersion, serialNumber,
                    taStatus, teeDetailsInfo);
            return new Gson().toJson(identificationDataSmartphone);
        }
    }

    /**
     * A single binder instance is returned to every bind, so all clients share the same service
     * object.
     */
    private final IBinder binder = new ServiceBinder();
    /**
     * Subscribed in initVehicleManager. Each new vehicle list first updates About's key data and
     * then goes to the clients.
     */
    private Observer<List<VehicleView>> vehicleListObserver = new Observer<List<VehicleView>>() {

        @Override
        public void onSubscribe(Disposable disposable) {
            LogManager.w(LOG_TAG, "vehiclesObserver onSubscribe()");
        }

        @Override
        public void onNext(List<VehicleView> vehicleViews) {
            if (about != null) {
                about.updateKey(vehicleViews);
            } else {
                LogManager.e(LOG_TAG, "mAbout null");
            }

            notifyVehicleList(vehicleViews);
        }

        @Override
        public void onError(Throwable throwable) {
            LogManager.e(LOG_TAG, "Error in vehicle list observable: " + throwable.getMessage());
        }

        @Override
        public void onComplete() {
            LogManager.w(LOG_TAG, "onComplete() shouldn't be called on PublishSubject");
        }
    };

    /**
     * Each bind overwrites the provider code and platform id from the intent. They are saved
     * exactly as read, before a null code is turned into an empty string in memory. Binding alone
     * does not initialize; that starts with registerListener.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogManager.i(LOG_TAG, "onBind()");
        if (intent != null) {
            LogManager.i(LOG_TAG, "onBind(): store data");
            serviceProviderCode = intent.getStringExtra(SERVICE_PROVIDER_CODE_EXTRA);
            platformId = intent.getStringExtra(JALLAZO_PLATFORM_ID_EXTRA);

            saveSpCode(serviceProviderCode);
            savePlatformId(platformId);

            if (serviceProviderCode == null) {
                serviceProviderCode = "";
            }
            if (installationCode == null) {
                installationCode = "";
            }
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogManager.i(LOG_TAG, "onUnBind()");
        return super.onUnbind(intent);
    }

    /**
     * Releases the TEE manager and unregisters the network monitor, if either was ever created.
     */
    @Override
    public void onDestroy() {
        LogManager.d(LOG_TAG, "onDestroy()");
        super.onDestroy();
        if(teeManager!=null){
        teeManager.release();
        }
        if (networkMonitor != null) {
            networkMonitor.unregister();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        LogManager.i(LOG_TAG, "onRebind()");
        super.onRebind(intent);
    }

    /**
     * With an intent it only stores the extras, as onBind does. With a null intent, which Android
     * delivers when it restarts a sticky service, it reloads the saved values and runs initSdk.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogManager.d(LOG_TAG, "onStartCommand(): " + initialized);
        if (intent != null) {
            LogManager.d(LOG_TAG, "onStartCommand(): Started from App");
            serviceProviderCode = intent.getStringExtra(SERVICE_PROVIDER_CODE_EXTRA);
            platformId = intent.getStringExtra(JALLAZO_PLATFORM_ID_EXTRA);

            saveSpCode(serviceProviderCode);
            savePlatformId(platformId);

            if (serviceProviderCode == null) {
                serviceProviderCode = "";
            }
            if (installationCode == null) {
                installationCode = "";
            }
        } else {
            LogManager.d(LOG_TAG, "onStartCommand(): Started from Android");
            serviceProviderCode = loadSpCode();
            platformId = loadPlatformId();
            initSdk();
        }

        return Service.START_STICKY;
    }

    /**
     * Defaults to false, so the first initialization after the store is cleared wipes the TEE
     * files.
     */
    private boolean isTeeFolderReady() {
        return PersistentStore.getBoolean(TEE_FOLDER_STATUS_PREF_KEY, false);
    }

    private void saveTeeFolderStatus(boolean status) {
        PersistentStore.putBoolean(TEE_FOLDER_STATUS_PREF_KEY, status);
    }

    /**
     * Takes one of three paths. While initializing it resends INITIALIZING. Once initialized it
     * rechecks TA deployment and PIN status, then resends state and ready. Otherwise it starts a
     * fresh initialization.
     */
    private void initSdk() {
        if (initialized || initializing) {
            if (initializing) {
                if (callback != null) {
                    callback.notifyStateChanged(InBlueState.INITIALIZING);
                }
            } else if (initialized) {

                // An initialized SDK whose TA has since been removed is moved to TA_NOT_DEPLOYED
                // before the state is resent.
                if (!teeManager.isInstalled()) {
                    setState(InBlueState.TA_NOT_DEPLOYED);
                }

                // A PIN_CODE_NOT_SET state asks the pin manager to refresh. That result comes
                // later through pinCodeManager's status stream into stateObserver.
                if (sdkState.equals(InBlueState.PIN_CODE_NOT_SET) && pinCodeManager != null) {
                    pinCodeManager.refreshPinCodeStatus();
                }

                notifyCurrentState();
                notifySdkReady();
            }
        } else {
            // Set first, so any initSdk call made before completion takes the INITIALIZING branch.
            initializing = true;
            LogManager.i(LOG_TAG, "Initializing InBlue SDK (8.0.1-sid20210101-n0)");

            // Loaded before the managers below, because all of them receive it.
            appInstallationId = loadAppInstallationId();

            // Created before setState below, so the restored state is broadcast to the listeners
            // that are already registered.
            callback = new CallbackBroadcaster(clientCallbacks);

            diagnosticSender = new RemoteDiagnosticManager(appInstallationId);

            // Restores the persisted state, or TA_NOT_DEPLOYED if none is stored, and writes it
            // back through setState.
            setState(loadSdkState());
            // The monitor must exist before initTeeManager, because the zip's onError reads
            // networkMonitor to decide on a retry and initVehicleManager reads it to set the
            // vehicle manager active.
            initNetworkMonitor();

            initTeeManager();

            try {
                // getTeeVersion blocks until the TA identifier observable emits or fails, so this
                // line waits on the TEE. Any exception only skips building About, which leaves it
                // null for the observers that check it.
                about = new About(getTeeVersion(), platformId, serviceProviderCode, appInstallationId, loadDeviceId());
            } catch (Exception e) {
                LogManager.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Builds the online half of initialization: once PushManager is ready it creates the platform
     * and installation managers and wires their subjects to this service. Nothing runs until the
     * zip in initTeeManager subscribes.
     */
    final private Observable<InstallationManager> internetConnectivitySequence() {
        // The sequence starts with PushManager initialization, and every manager below is created
        // in the flatMap only after that emits.
        return PushManager.getInstance()
                .init(getApplicationContext())
                .flatMap(new Function<PushManager, Observable<InstallationManager>>() {
                    @Override
                    public Observable<InstallationManager> apply(PushManager pushManager) {
                        Log.i(LOG_TAG, "before SecurePlatformManager: " + platformId);
                        // valueOf throws for a null or unknown name. Inside flatMap this becomes
                        // an onError, so doOnError sets retryInitPending and the zip fails.
                        InBlueLibEnvironment currentEnvironment = InBlueLibEnvironment.valueOf(platformId);
                        Log.i(LOG_TAG, "after SecurePlatformManager: " + currentEnvironment.toString());
                        platformServer = new SecurePlatformManager(getApplicationContext(), currentEnvironment, teeManager, appInstallationId);

                        // Seeds the installation manager with the previously persisted infos,
                        // which may be null when nothing was saved or parsing failed.
                        installationManager = new InstallationManager(pushManager, teeManager, platformServer, loadTaInstallationInfos());
                        diagnosticSender.setPlatform(platformServer);
                        TeeManager.setPlatform(platformServer);
                        // All six installation subjects are wired to this service's observers
                        // before initialize is called below.
                        installationManager.getErrorSubject().subscribe(errorObserver());
                        installationManager.getStateSubject().subscribe(stateObserver());
                        installationManager.getOperationAvailableSubject().subscribe(taUpdatedObserver());
                        installationManager.getKeyStatusSubject().subscribe(keyStatusObserver());
                        installationManager.getDeploymentEndSubject().subscribe(taUninstalledObserver());
                        installationManager.getInfosSubject().subscribe(taInstallationInfosObserver());
                        // Passes the current state directly, because setState forwards to the
                        // installation manager only when it already exists.
                        installationManager.setTaState(sdkState);

                        // Starts the reconnect throttle window at the moment this online
                        // initialization ran.
                        lastReconnectTime = new Date(System.currentTimeMillis());

                        // Without a platform connection it emits the manager at once, so the zip
                        // can still finish offline. onComplete then sets READY if the TA is
                        // installed.
                        if (SecurePlatformManager.isConnectedToPlatform()) {
                            return installationManager.initialize();
                        } else {
                            return Observable.just(installationManager);
                        }
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        LogManager.d(LOG_TAG, "internetConnectivityInitializationSequence: onComplete");
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LogManager.d(LOG_TAG, "internetConnectivityInitializationSequence: onError");
                        // Marks that initialization failed on the online side; the zip's onError
                        // or the next onConnected callback consumes this flag and restarts
                        // initTeeManager.
                        retryInitPending = true;

                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        LogManager.d(LOG_TAG, "internetConnectivityInitializationSequence: onSubscribe");
                    }
                });
    }

    /**
     * May run again after a failure. An existing TEE manager is reused, but every run builds a new
     * online sequence and therefore new platform and installation managers.
     */
    private void initTeeManager() {
        LogManager.i(LOG_TAG, "initTeeManager()");

        if (teeManager == null) {
            teeManager = new TeeManager(getApplicationContext(), serviceProviderCode, appInstallationId);
        }

        // The files are wiped only while the flag is false, and the flag is saved as true right
        // after.
        if (!isTeeFolderReady()) {
            teeManager.clearFiles();
            saveTeeFolderStatus(true);
        }

        // TEE results are moved to the main thread, so the zip function runs there whenever the
        // TEE side is the last to emit.
        Observable<TeeManager> teeManagerObservable = teeManager.initialize().observeOn(AndroidSchedulers.mainThread());

        Observable<InstallationManager> internetConnectivityInitSequence = internetConnectivitySequence();

        // zip waits for one item from each side, so both the TEE start and the online sequence
        // must succeed. An error from either side goes straight to onError.
        Observable.zip(teeManagerObservable, internetConnectivityInitSequence, new BiFunction<TeeManager, InstallationManager, Boolean>() {

            @Override
            public Boolean apply(TeeManager tee, InstallationManager its) {
                LogManager.i(LOG_TAG, "scanningManager and teeManager initialized");
                try {
                    // If the status check throws, the function returns false before any manager is
                    // built, and onNext ignores the value.
                    installationManager.checkInstallationStatus();
                } catch (Exception e) {
                    LogManager.e(LOG_TAG, "TEE Manager initialization failure", e);

                    return false;
                }
                // A TA_UNINSTALLING state restored from storage resumes the uninstall if the TA is
                // still present, or resets the SDK if it is already gone.
                if (sdkState.equals(InBlueState.TA_UNINSTALLING)) {
                    if (tee.isInstalled()) {
                        installationManager.uninstallTa();
                    } else {
                        resetSdkState();
                    }
                }

                // Must run before the diagnostic subscription below and before initPinCodeManager,
                // both of which read vehicleManager.
                initVehicleManager(tee);

                // The pin manager is built only with a platform connection, so pin binder calls
                // stay no-ops offline.
                if (SecurePlatformManager.isConnectedToPlatform()) {
                    initPinCodeManager();
                }

                // Errors from diagnostic sending reach clients through errorObserver, like those
                // of the other managers.
                diagnosticSender.errors().subscribe(errorObserver());
                vehicleManager.getDiagnosticDataStream().subscribe(new Consumer<DeviceHandle<DiagnosticData>>() {

                    @Override
                    public void accept(DeviceHandle<DiagnosticData> deviceHandle) {
                        LogManager.i(LOG_TAG, "onDiagnosticData");
                        if (deviceHandle.getDevice() != null) {
                            VirtualKeyId virtualKeyId = VirtualKeyId.fromCidpu(deviceHandle.getDevice().getCidpu());
                            InternalVehicle internalVehicle = vehicleManager.findVehicleByKey(virtualKeyId);
                            // Diagnostics are sent only for a known vehicle whose virtual key
                            // allows remote diagnostics; other payloads are only logged.
                            if (internalVehicle != null && internalVehicle.getVirtualKey().isAuthorizedForRemoteDiagnostic()) {
                                LogManager.i(LOG_TAG, "sendDiagnosticLog");
                                try {
                                    updateAboutInfo();
                                    // The scan info version is narrowed to a byte and sent as
                                    // decimal text, falling back to 0 when there is no device. A
                                    // version of 200 would be sent as -56.
                                    byte v = (byte) (internalVehicle.getInBlueDevice() != null
                                            ? internalVehicle.getInBlueDevice().getScanInfo().getVersion() : 0);

                                    diagnosticSender.sendDiagnostic(virtualKeyId, Byte.toString(v), deviceHandle.getPayload(), about);
                                } catch (Exception e) {
                                    LogManager.e(LOG_TAG, e.getMessage(), e);
                                }
                            }
                        }
                    }
                });
                return true;
            }
        }).subscribe(new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                LogManager.i(LOG_TAG, "InBlue SDK Initialization onSubscribe()");
            }

            @Override
            public void onNext(Boolean success) {
            }

            // Clears both flags so a later initSdk starts over. It retries at once only if the
            // online side failed and internet is up; otherwise onConnected retries later.
            @Override
            public void onError(Throwable throwable) {
                LogManager.e(LOG_TAG, "Initialization error: " + throwable.getMessage());

                initialized = false;
                initializing = false;
                if (retryInitPending && networkMonitor.isInternetConnected()) {
                    retryInitPending = false;
                    initTeeManager();
                }
            }

            // Fixes the restored state: an installation state without a TA becomes
            // TA_NOT_DEPLOYED, and an installed TA without a platform becomes READY. Then the
            // state and the ready signal go to the clients.
            @Override
            public void onComplete() {
                initialized = true;

                LogManager.i(LOG_TAG, "InBlue SDK Initialization completed successfully");
                if (!teeManager.isInstalled()) {
                    if (InstallationManager.isInstallationActive(sdkState)) {
                        setState(InBlueState.TA_NOT_DEPLOYED);
                    }
                } else if (!SecurePlatformManager.isConnectedToPlatform()) {
                    setState(InBlueState.READY);
                }

                if (sdkState.equals(InBlueState.PIN_CODE_NOT_SET) && pinCodeManager != null) {
                    pinCodeManager.refreshPinCodeStatus();
                }

                notifyCurrentState();
                notifySdkReady();

                // Cleared last, after the clients have been told the SDK is ready.
                initializing = false;
            }
        });
    }

    /**
     * Runs the request without keeping the subscription. Errors are only logged, and the result is
     * not used.
     */
    private void retryRequestTaFifoOperation() {
        if (installationManager != null) {
            requestTaFifoOperation().subscribe(new Observer<InstallationManager>() {

                @Override
                public void onSubscribe(Disposable disposable) {
                }

                @Override
                public void onNext(InstallationManager installationManager) {
                }

                @Override
                public void onError(Throwable throwable) {
                    LogManager.e(LOG_TAG, "requestTaFifoOperation: onErro: " + throwable.getMessage());
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            LogManager.d(LOG_TAG, "retryRequestTaFifoOperation: mInstallationManager is null");
        }
    }

    /**
     * Chains the fifo request after PushManager initialization, then delegates to the installation
     * manager current at the time the flatMap runs.
     */
    final private Observable<InstallationManager> requestTaFifoOperation() {
        return PushManager.getInstance()
                .init(getApplicationContext())
                .flatMap(new Function<PushManager, Observable<InstallationManager>>() {
                    @Override
                    public Observable<InstallationManager> apply(PushManager pushManager) {
                        return installationManager.requestTaFifoOperation();
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        LogManager.d(LOG_TAG, "requestTaFifoOperation: onComplete");
                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        LogManager.d(LOG_TAG, "requestTaFifoOperation: onSubscribe");
                    }
                });
    }

    private void resetSharedPreferences() {
        PersistentStore.clear();
        LogManager.d(LOG_TAG, "Inblue shared prefs has been resetting successfully");
    }

    /**
     * Returns the service to an uninitialized state. It releases a running vehicle manager, clears
     * the flags and in-memory ids, broadcasts and saves TA_NOT_DEPLOYED, and finally clears the
     * persistent store.
     */
    private void resetSdkState() {
        if (initialized) {
            if (vehicleManager != null) {
                vehicleManager.stopDefaultScan();
                vehicleManager.release(getApplicationContext());

            }
        }
        initialized = false;
        initializing = false;

        installationCode = null;

        platformId = null;
        appInstallationId = "";
        serviceProviderCode = "";

        sdkState = InBlueState.TA_NOT_DEPLOYED;

        // Runs before the store is cleared, so clients hear TA_NOT_DEPLOYED even though the store
        // is wiped right after.
        setState(sdkState);
        resetSharedPreferences();
    }

    private void savePlatformId(String platformId) {
        PersistentStore.putString(PLATFORM_ID_PREF_KEY, platformId);
    }

    /**
     * Returns an empty string when nothing is saved; that value is what the sticky restart path
     * places in platformId.
     */
    private String loadPlatformId() {
        return PersistentStore.getString(PLATFORM_ID_PREF_KEY, "");
    }

    private void saveSpCode(String spCode) {
        PersistentStore.putString(SP_CODE_PREF_KEY, spCode);
    }

    private String loadSpCode() {
        return PersistentStore.getString(SP_CODE_PREF_KEY, "");
    }

    /**
     * Called for every emission of the installation infos subject, so the stored JSON always holds
     * the latest infos.
     */
    private void saveTaInstallationInfos(InstallationManager.TaInstallationInfos infos) {

        String infosAsJson = new Gson().toJson(infos);
        PersistentStore.putString(TA_INSTALLATION_INFOS_PREF_KEY, infosAsJson);
    }

    /**
     * Returns null when nothing is stored or parsing fails. The failure is logged and not thrown.
     */
    private InstallationManager.TaInstallationInfos loadTaInstallationInfos() {
        Gson gson = new Gson();

        String tmpTaInstallationInfosJsonString = expandJsonKeys(PersistentStore.getString(TA_INSTALLATION_INFOS_PREF_KEY, null));

        LogManager.d(LOG_TAG, "Persisted TaInstallationInfos: " + tmpTaInstallationInfosJsonString);

        InstallationManager.TaInstallationInfos infos = null;

        if (tmpTaInstallationInfosJsonString != null) {
            try {
                infos = gson.fromJson(tmpTaInstallationInfosJsonString, InstallationManager.TaInstallationInfos.class);

                LogManager.d(LOG_TAG, "Deserialized TaInstallationInfos: " + ((infos == null) ? "null" : infos.toString()));
            } catch (Exception e) {
                LogManager.e(LOG_TAG, "Deserialization of TaInstallationInfos failed", e);
            }
        }

        return infos;
    }

    // Maps the short JSON keys of persisted infos back to their full field names
    private String expandJsonKeys(String excerptJson) {
        if (excerptJson == null) {
            return null;
        } else {
            // Each replace matches the quoted token anywhere in the text, so {"c":1} becomes
            // {"consentRequestTimestamp":1}. JSON already written with full names is left
            // unchanged, because none of those names is a one-letter token.
            return excerptJson
                    .replace("\"c\"", "\"consentRequestTimestamp\"")
                    .replace("\"d\"", "\"taInstallationBeginTimestamp\"")
                    .replace("\"f\"", "\"taInstallationEndTimestamp\"")
                    .replace("\"g\"", "\"taDeploymentRequestPushUsed\"")
                    .replace("\"h\"", "\"taDeploymentAuthorizationPushUsed\"")
                    .replace("\"i\"", "\"teeVersion\"")
                    .replace("\"j\"", "\"consent\"");
        }
    }

    private void notifyError(InBlueLibError error) {
        callback.notifyError(error);
    }

    private void notifyKeyStatus(InBlueLib.KeyStatus keyStatus) {
        if (callback != null) {
            callback.notifyKeyLoading(keyStatus);
        }
    }

    private void notifySdkReady() {
        if (callback != null) {
            callback.notifyInitSuccess();
        }
    }

    private void notifyCurrentState() {
        if (callback != null) {
            callback.notifyStateChanged(sdkState);
        }
    }

    /**
     * Stores getValue rather than the enum ordinal, and logs both the name and the value.
     */
    private void saveSdkState(InBlueState state) {
        LogManager.i(LOG_TAG, "state : " + state + "(" + state.getValue() + ")");

        PersistentStore.putInt(SDK_STATE_PREF_KEY, state.getValue());
    }

    /**
     * The single path that spreads a state change: the field, the installation manager, the
     * clients, then storage. Clients hear a state before it is saved.
     */
    private void setState(InBlueState state) {
        sdkState = state;
        if (installationManager != null) {
            installationManager.setTaState(sdkState);
        }
        if (callback != null) {
            callback.notifyStateChanged(state);
        }
        saveSdkState(state);
    }

    /**
     * Falls back to TA_NOT_DEPLOYED when nothing is stored. The stored int is used as an index
     * into values().
     */
    private InBlueState loadSdkState() {
        int defaultOrdinal = InBlueState.TA_NOT_DEPLOYED.getValue();

        int ordinal = PersistentStore.getInt(SDK_STATE_PREF_KEY, defaultOrdinal);

        LogManager.i(LOG_TAG, "get state : " + InBlueState.values()[ordinal] + "(" + ordinal + ")");

        return InBlueState.values()[ordinal];
    }

    /**
     * Generates a random UUID and persists it immediately, so later loads return the same id.
     */
    private String generateAppInstallationId() {
        LogManager.d(LOG_TAG, "Generate App Installation ID");
        // Generate a unique ID
        String unique = UUID.randomUUID().toString();

        PersistentStore.putString(APP_INSTALLATION_ID_PREF_KEY, unique);
        LogManager.d(LOG_TAG, "App Installation ID: " + unique);
        return unique;
    }

    /**
     * An empty stored value counts as missing, so a new UUID is generated and persisted in its
     * place.
     */
    private String loadAppInstallationId() {
        String installationId = PersistentStore.getString(APP_INSTALLATION_ID_PREF_KEY, "");
        if (installationId.equals("")) {
            installationId = generateAppInstallationId();
        }
        LogManager.d(LOG_TAG, "App Installation ID: " + installationId);

        return installationId;
    }

    /**
     * Falls back to the platform's ANDROID_ID and caches it. If that lookup also yields an empty
     * string, the next call looks it up again.
     */
    private String loadDeviceId() {
        String id = PersistentStore.getString(DEVICE_ID_PREF_KEY, "");
        if (id.equals("")) {
            LogManager.d(LOG_TAG, "No device ID set");

            // No device ID set, try to get something that uniquely identifies the device
            id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            PersistentStore.putString(DEVICE_ID_PREF_KEY, id);
        }
        LogManager.d(LOG_TAG, "Device ID: " + id);

        return id;
    }

    /**
     * Uses the label resource when labelRes is non-zero; otherwise it uses the non-localized
     * label.
     */
    private String getAppName() {
        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getApplicationContext().getString(stringId);
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    private String getAppVersionName() {
        String versionName = "";
        try {
            versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Needs vehicleManager, so it runs only after initVehicleManager in the zip function. Pin
     * errors and status changes reach errorObserver and stateObserver on io threads.
     */
    private void initPinCodeManager() {
        pinCodeManager = new PinCodeManager(vehicleManager, teeManager, vehicleManager);
        pinCodeManager.getErrors().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(errorObserver());
        pinCodeManager.getPinStatusUpdates().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(stateObserver());
    }

    /**
     * Creates and initializes the vehicle manager, filters scans by the provider code and
     * subscribes the service's observers to its streams. Its active flag starts from the current
     * internet state, and the network monitor toggles it afterwards.
     */
    private void initVehicleManager(VirtualKeyManager teeManager) {
        vehicleManager = new VehicleManagerImpl(getApplicationContext(), teeManager, installationManager);
        vehicleManager.initialize();
        vehicleManager.setScanFilter(serviceProviderCode);

        vehicleManager.getVehicleObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribe(vehicleListObserver);

        vehicleManager.getVehicleViewEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(pinCodeRequestedObserver());

        vehicleManager.getKeyStatusSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(keyStatusObserver());

        // A missing monitor counts as offline, so the vehicle manager starts inactive.
        final boolean internetConnectivity = (networkMonitor != null ? networkMonitor.isInternetConnected() : false);
        vehicleManager.setActive(internetConnectivity);

        vehicleManager.getErrors().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(errorObserver());
        vehicleManager.getLibEvents().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(stateObserver());
        vehicleManager.getPairingEvents().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(pairingEventObserver());
    }

    private void notifyVehicleList(List<VehicleView> vehicleList) {
        callback.notifyUpdate(vehicleList);
    }

    /**
     * Unregisters any earlier monitor first, so repeated initSdk runs keep only one connectivity
     * listener.
     */
    private void initNetworkMonitor() {
        LogManager.i(LOG_TAG, "initNetworkChangeReceiver()");

        if (networkMonitor != null) {
            networkMonitor.unregister();
        }
        networkMonitor = new NetworkMonitor(getApplicationContext(), new NetworkMonitor.ConnectivityListener() {
            @Override
            public void onConnected() {
                if (vehicleManager != null) {
                    vehicleManager.setActive(true);
                }

                // Once initialization has started, reconnects retry the fifo operation at most
                // once per RECONNECT_DELAY_MS. Before that, only a pending failed initialization
                // is restarted.
                if (initialized || initializing) {
                    Date now = new Date(System.currentTimeMillis());
                    if (lastReconnectTime != null) {
                        Date tOut = new Date(lastReconnectTime.getTime() + RECONNECT_DELAY_MS);
                        if (now.after(tOut)) {
                            lastReconnectTime.setTime(now.getTime());
                            // It's time to retry
                            retryRequestTaFifoOperation();
                        }
                    } else {
                        // The first reconnect without a timestamp only starts the window and does
                        // not retry.
                        lastReconnectTime = new Date(now.getTime());
                    }
                } else if (retryInitPending) {
                    retryInitPending = false;
                    initTeeManager();
                }
            }

            @Override
            public void onDisconnected() {
                if (vehicleManager != null) {
                    vehicleManager.setActive(false);
                }
            }
        });

        LogManager.i(LOG_TAG, "Internet connectivity: " + (networkMonitor.isInternetConnected() ? "Enabled" : "Disabled"));
        LogManager.i(LOG_TAG, "BLE connectivity: " + (networkMonitor.isBluetoothEnabled() ? "Enabled" : "Disabled"));
    }

    /**
     * Updates the shared About in place and returns it. The Play services version code stays 0 if
     * that package is not installed.
     */
    private About updateAboutInfo() {
        boolean bleState = networkMonitor.isBluetoothEnabled();
        boolean internetState = networkMonitor.isInternetConnected();
        int gmsCoreVersionCode = 0;
        try {
            gmsCoreVersionCode = getApplicationContext().getPackageManager().
                    getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        about.updateSmartphoneInfos(bleState, internetState, gmsCoreVersionCode);
        about.updateApplicationInfos(PushManager.getInstance().getToken(), sdkState.toString());
        if (platformServer != null)
            about.updatePlatformInfos(platformServer.getApiVersion());
        return about;
    }

    /**
     * Each call returns a new observer, so every error stream gets its own, and each error is
     * passed straight to the clients.
     */
    private Observer<InBlueLibError> errorObserver() {
        return new Observer<InBlueLibError>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                LogManager.i(LOG_TAG, "InBlueLibError Observer onSubscribe()");
            }

            @Override
            public void onNext(InBlueLibError inBlueLibError) {
                callback.notifyError(inBlueLibError);
            }

            @Override
            public void onError(Throwable throwable) {
                LogManager.e(LOG_TAG, "InBlueLibError onError()");
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "InBlueLibError Observer shouldn't complete");
            }
        };
    }

    /**
     * Besides notifying clients of the key status, it sets the vehicle manager's
     * installation-notify flag on every emission.
     */
    private Observer<InBlueLib.KeyStatus> keyStatusObserver() {
        return new Observer<InBlueLib.KeyStatus>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                LogManager.w(LOG_TAG, "getKeyLoadingStatus onSubscribe()");
            }

            @Override
            public void onNext(InBlueLib.KeyStatus keyStatus) {
                notifyKeyStatus(keyStatus);
                vehicleManager.setInstallationNotify(true);
            }

            @Override
            public void onError(Throwable throwable) {
                LogManager.e(LOG_TAG, "getKeyLoadingStatus onError()");
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "getKeyLoadingStatus Observer shouldn't complete");
            }
        };
    }

    /**
     * Passes each pairing status from the vehicle manager straight to the clients.
     */
    private Observer<PairingStatus> pairingEventObserver() {
        return new Observer<PairingStatus>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                LogManager.w(LOG_TAG, "InBlueState Observer onSubscribe()");
            }

            @Override
            public void onNext(PairingStatus state) {
                callback.notifyPairingEvent(state);
            }

            @Override
            public void onError(Throwable throwable) {
                LogManager.e(LOG_TAG, "InBlueState onError()");
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "InBlueState Observer shouldn't complete");
            }
        };
    }

    /**
     * Each vehicle view event from the vehicle manager is sent to clients as a pin code request.
     */
    private Observer<VehicleView> pinCodeRequestedObserver() {
        return new Observer<VehicleView>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                LogManager.i(LOG_TAG, "getPinCodeRequestedObserver Observer onSubscribe()");
            }

            @Override
            public void onNext(VehicleView vehicleView) {
                callback.notifyPinCodeRequested(vehicleView);
            }

            @Override
            public void onError(Throwable throwable) {
                LogManager.e(LOG_TAG, "getPinCodeRequestedObserver onError()");
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "getPinCodeRequestedObserver Observer shouldn't complete");
            }
        };
    }

    /**
     * States from the installation, vehicle and pin managers all go through setState, so each one
     * is also persisted and rebroadcast.
     */
    private Observer<InBlueState> stateObserver() {
        return new Observer<InBlueState>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                LogManager.i(LOG_TAG, "InBlueState Observer onSubscribe()");
            }

            @Override
            public void onNext(InBlueState inBlueLibState) {
                setState(inBlueLibState);
            }

            @Override
            public void onError(Throwable throwable) {
                LogManager.e(LOG_TAG, "InBlueState onError()");
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "InBlueState Observer shouldn't complete");
            }
        };
    }

    /**
     * Persists every infos update, so the next online sequence seeds the installation manager with
     * it.
     */
    private Observer<InstallationManager.TaInstallationInfos> taInstallationInfosObserver() {
        return new Observer<InstallationManager.TaInstallationInfos>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                LogManager.i(LOG_TAG, "getTaInstallationInfosObserver onSubscribe()");
            }

            @Override
            public void onNext(InstallationManager.TaInstallationInfos ds) {
                saveTaInstallationInfos(ds);
            }

            @Override
            public void onError(Throwable throwable) {
                LogManager.e(LOG_TAG, "getTaInstallationInfosObserver onError()");
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "getTaInstallationInfosObserver shouldn't complete");
            }
        };
    }

    /**
     * Every emission of the operation-available subject makes the vehicle manager reload its keys;
     * the boolean value is ignored.
     */
    private Observer<Boolean> taUpdatedObserver() {
        return new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                LogManager.w(LOG_TAG, "getTaUpdated onSubscribe()");
            }

            @Override
            public void onNext(Boolean b) {
                vehicleManager.reloadKeys();
            }

            @Override
            public void onError(Throwable throwable) {
                LogManager.e(LOG_TAG, "getTaUpdated onError()");
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "getTaUpdated Observer shouldn't complete");
            }
        };
    }

    /**
     * Every end-of-deployment emission resets the whole SDK state, whatever the boolean value.
     */
    private Observer<Boolean> taUninstalledObserver() {
        return new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                LogManager.w(LOG_TAG, "getTaUninstalled onSubscribe()");
            }

            @Override
            public void onNext(Boolean b) {
                resetSdkState();
            }

            @Override
            public void onError(Throwable throwable) {
                LogManager.e(LOG_TAG, "getTaUninstalled onError()");
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "getTaUninstalled Observer shouldn't complete");
            }
        };
    }

    /**
     * Blocks the caller until the first identifier arrives. An error yields the placeholder text
     * instead of an exception.
     */
    private String getTeeVersion() {
        return teeManager.observeTaIdentifier().
                onErrorReturn(new Function<Throwable, String>() {
                    @Override
                    public String apply(Throwable throwable) {
                        return "Not installed";
                    }
                }).blockingFirst();
    }

    /**
     * Also blocks until the first value arrives, and an error yields 0.
     */
    private Integer getMaxNumberOfKeys() {
        Observable<Integer> observable = teeManager.getMaxNumberOfKeys();

        return observable.
                onErrorReturn(new Function<Throwable, Integer>() {
                    @Override
                    public Integer apply(Throwable throwable) {
                        return 0;
                    }
                }).blockingFirst();
    }

    private String getTeeSerialNumber() throws Exception {
        return teeManager.getTaSerial();
    }

    private String getTeeIdentifier() {
        return teeManager.getAccessTag();
    }

    private String getTeeDetails() {
        return teeManager.getDisplayName();
    }

    /**
     * Maps the TEE manager's installed check to TaInstallStatus and returns that status's string
     * value.
     */
    private String getTaInstallStatus() {
        TaInstallStatus taInstallStatus = teeManager.isInstalled() ? TaInstallStatus.INSTALLED : TaInstallStatus.NOT_INSTALLED;

        return taInstallStatus.getValue();
    }

}
