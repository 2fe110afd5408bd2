/*
 * Keeps one InternalVehicle per installed virtual key, stored by cidpu, and lets callers send
 * access commands to vehicles that are in range. VirtualKeyManager key lists rebuild the vehicle
 * map in syncKeys. Callbacks from comLib arrive through comLibListener, and AccessManager streams
 * arrive through the observer fields. Both update vehicles, publish VehicleView lists and feed
 * onSyncStatusUpdate, the state machine that runs the trx time synchronization against the TA
 * fifo, the trx and the server. Call initialize() after the constructor and before anything else,
 * because it creates vehiclesSubject and keyStatusSubject. Those subjects are shared with
 * currentCommand, commandVehicle, synchronizing, pendingSyncVehicle and ackTimer.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import static com.jallazo.inblue.sdk.Vehicle.CommunicationStatus.*;
import static com.jallazo.inblue.sdk.Vehicle.TrxSynchronizationState.*;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.*;
import static com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand.*;
import static io.reactivex.schedulers.Schedulers.io;

import android.content.Context;
import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib.ApplicationId;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib.PairingEvent;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InBlueLib.IBException;
import com.jallazo.inblue.sdk.InBlueLib.KeyStatus;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.Vehicle.CalibrationStatus;
import com.jallazo.inblue.sdk.Vehicle.CommunicationStatus;
import com.jallazo.inblue.sdk.Vehicle.TrxSynchronizationState;
import com.jallazo.inblue.sdk.VirtualKey;
import com.jallazo.inblue.sdk.installationmanager.InstallationManager;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.serverManager.platform.IBApiException;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.support.DelayedAction;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessEventHandler;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessManager;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessSource;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommandInfoTracker;
import com.jallazo.inblue.sdk.vehiclemanager.keys.KeyBundle;
import com.jallazo.inblue.sdk.vehiclemanager.keys.PairingManager;
import com.jallazo.inblue.sdk.vehiclemanager.keys.PairingStatus;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyExchangeData;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;
import com.jallazo.inblue.sdk.virtualkeymanager.PinRequest;
import com.jallazo.inblue.sdk.virtualkeymanager.TrxSyncData;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyId;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class VehicleManagerImpl implements VehicleControl, AccessSource {

  private static final int RETRY_COUNT = 3;
  /**
   * Seconds that releaseSyncAfterDelay waits after SYNCHRONIZATION_DONE before it clears
   * synchronizing.
   */
  private static final long RELEASE_DELAY_SECONDS = 10;
  /**
   * Static, so setTimeoutSeconds changes it for every instance. It is multiplied by 1000 when a
   * server ssync or TA fifo timeout is armed: the default 10 gives 10000 ms. A change only affects
   * requests made after it.
   */
  private static int timeoutSeconds = 10;
  private static final int DELAY_MS = 5000;
  static final String TAG = "InBlue.VehicleManager";

  private final InBlueComLib comLib;

  private final AccessManager commandHandler;

  private final PairingManager pairingManager;

  private final VirtualKeyManager virtualKeyManager;

  private final InstallationManager installationManager;

  /**
   * Keyed by cidpu. findVehicleByKey looks up keyId.toString(), so a lookup only hits when that
   * string equals the cidpu used as the key here.
   */
  private final ConcurrentHashMap<String, InternalVehicle> vehicles;

  /**
   * Records the progress of a command (sent, authenticating, authenticated, success). Its last
   * info is copied onto the vehicle when the connection drops.
   */
  private final CommandInfoTracker commandWatchdog;
  /**
   * Receives a PinRequest for each AccessManager data packet that carries a device.
   */
  private final PublishSubject<PinRequest> pinRequestSubject;

  /**
   * Carries library errors from access results and comLib errors. getErrors merges it with the
   * pairing manager's errors.
   */
  private final PublishSubject<InBlueLibError> errorSubject;

  private final PublishSubject<VehicleView> vehicleViewSubject;
  /**
   * Not final: it is replaced in requestTaFifo's onComplete, so the next TA fifo request gets a
   * new subject.
   */
  private PublishSubject<Boolean> taFifoSubject;
  /**
   * Null until initialize(). publishVehicles and getVehicleObservable need it.
   */
  private PublishSubject<List<VehicleView>> vehiclesSubject;

  private final PublishSubject<InBlueState> libEventSubject;

  /**
   * Null until initialize(). loadKeys emits installation start and finish events on it.
   */
  private PublishSubject<KeyStatus> keyStatusSubject;

  /**
   * When true, the next non-empty key list is wrapped in START_INSTALLATION_KEYS and
   * FINISH_INSTALLATION_KEYS, and the flag is then reset.
   */
  private boolean installationNotify;

  /**
   * This is the vehicle targeted by the last sendCommand or sendCommandWithRetries. The access
   * error observer reads its key permissions, so it must be set before any access error arrives.
   */
  private InternalVehicle commandVehicle;

  /**
   * Set by the SENDING_TIME_INFO_TO_TRX step. sendTimeInfo consumes it and clears it when that
   * vehicle's device reaches AUTHENTICATED.
   */
  private InternalVehicle pendingSyncVehicle;

  /**
   * Passed to comLib together with the list of current cidpus each time syncKeys runs.
   */
  private String scanFilter;

  /**
   * Time in ms given to startAckTimeout, during which the trx must answer before the run ends with
   * BLE_CONNECTION_ERROR.
   */
  private static final int ACK_TIMEOUT_MS = 10_000;

  private boolean active = false;
  private boolean closed = false;
  /**
   * Last command passed to sendCommand. Errors are not published while it is PRE_AUTHENTICATION.
   * NO_ACTION plus CONNECTED marks a finished sync, and WELCOME plus AUTHENTICATED marks the
   * welcome as done.
   */
  private AccessCommand currentCommand = NO_ACTION;
  /**
   * True while a time sync run is active. Out-of-range events and comLib errors only end a run
   * when it is set. It is cleared on error, or 10 s after a successful run.
   */
  private boolean synchronizing = false;

  /**
   * Replaced with a fresh list of views on each publishVehicles call.
   */
  private List<VehicleView> vehicleSnapshot = new ArrayList<>();

  /**
   * At most one acknowledgement timer is pending: startAckTimeout cancels the previous timer
   * before arming a new one.
   */
  private DelayedAction ackTimer = null;


  /**
   * Builds comLib with a credential that reads from virtualKeyManager. AccessManager and
   * PairingManager share that comLib. Nothing is subscribed here; initialize() does that.
   */
  public VehicleManagerImpl(
      Context context,
      VirtualKeyManager virtualKeyManager,
      InstallationManager installationManager) {
    VirtualKeyCredential credential = new VirtualKeyCredential(virtualKeyManager);
    comLib = new InBlueComLib(context, credential);

    commandHandler = new AccessManager(comLib);

    commandWatchdog = new CommandInfoTracker();

    this.virtualKeyManager = virtualKeyManager;

    this.installationManager = installationManager;

    vehicles = new ConcurrentHashMap<>();

    pairingManager = new PairingManager(comLib, virtualKeyManager);

    vehicleViewSubject = PublishSubject.create();

    taFifoSubject = PublishSubject.create();

    libEventSubject = PublishSubject.create();

    pinRequestSubject = PublishSubject.create();

    errorSubject = PublishSubject.create();
  }

  /**
   * Writes the static timeout, so every VehicleManagerImpl uses the new value for timers armed
   * afterwards.
   */
  public void setTimeoutSeconds(int seconds) {
    VehicleManagerImpl.timeoutSeconds = seconds;
  }

  /**
   * Hands the context to comLib.finalize. No other state of this manager is touched.
   */
  public void release(Context context) {
    comLib.finalize(context);
  }

  /**
   * Unlike most commands here, this one throws a RuntimeException instead of only logging when the
   * vehicle is unknown or not IN_RANGE.
   */
  @Override
  public void startRfTest(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle == null || !internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
      String errorMessage = "Input Vehicle is NULL or not available (not in range or in connection)";
      LogManager.e(TAG, errorMessage);
      throw new RuntimeException(errorMessage);
    }
    sendCommand(RF_TEST, internalVehicle);
  }

  /**
   * Chooses where a sync run starts. Without the scan-mode TCount flag and without a mandate, it
   * stops with RKE_SYNC_FLAG_UNSET. With a mandate it records that error, continues, and then
   * picks the first match: a previous TRX_ASK_FOR_SYNCHRONIZATION state, cached key exchange data,
   * or cached trx sync data. For example, if only TrxSyncData is cached for the cidpu, the run
   * starts at SENDING_TRX_SYNC_DATA_TO_SERVER. A mandatory call that finds nothing ends in
   * SYNCHRONIZATION_ERROR.
   */
  public void launchTimeSync(final InternalVehicle internalVehicle, final boolean timeSyncMandatory) {
    if (internalVehicle == null) {
      LogManager.d(TAG, "The vehicle object is null, key has likely just been removed  => do nothing.");
      return ;
    }
    LogManager.d(TAG, "Requesting time synchronization process: " +  internalVehicle.getCidpu());

    // Clears the error left by any earlier run, so the errors set below describe only this
    // attempt.
    internalVehicle.clearTrxSynchronizationError();

    // Read before the SYNCHRONIZATION_INFO state can be set below, so the branch choice sees the
    // state from before this call.
    Vehicle.TrxSynchronizationState preTrxSync = internalVehicle.getTrxSynchronizationState();

    boolean syncFlagIsSet = internalVehicle.getScanMode().isTCountSyncAsked();

    if (!syncFlagIsSet && !timeSyncMandatory) {
      String error = "launchTimeSynchronization: Time synchronization request has been removed from adv by trx. => 2 cases: " +
              "(1) most likely a synchro failed less than 5 min ago. " +
              " (2) less likely the synchro has been done by another smartphone.";
      LogManager.d(TAG, error);
      internalVehicle.setTrxSynchronizationError(RKE_SYNC_FLAG_UNSET, error, null);
      // A SYNCHRONIZATION_ERROR state also runs onSyncStatusUpdate, which cancels the ack timer
      // and resets the state to NOT_SYNCHRONIZING.
      setSyncState(internalVehicle, Vehicle.TrxSynchronizationState.SYNCHRONIZATION_ERROR);
      synchronizing = false;
      return;

    } else if (timeSyncMandatory && !syncFlagIsSet) {
      String error = "launchTimeSynchronization: Time synchronization request has been removed from adv by trx " +
            "but a command has just failed with error KEY_NOT_YET_AVAILABLE. " +
              " The most likely is a synchro failed less than 5 min ago => continue the synchro.";
      LogManager.d(TAG, error);
      internalVehicle.setTrxSynchronizationError(RKE_SYNC_FLAG_UNSET, error, null);
      setSyncState(internalVehicle, Vehicle.TrxSynchronizationState.SYNCHRONIZATION_INFO);
    }

    String cidpu = internalVehicle.getCidpu();
    // Both caches are loaded by cidpu. Key exchange data is checked first, so it wins when both
    // are present.
    KeyExchangeData keyExchangeData = KeyExchangeData.load(cidpu);
    TrxSyncData trxSyncData = TrxSyncData.load(cidpu);
    Vehicle.TrxSynchronizationState newTrxSynchronizationState ;

    // Cached data are dropped here, because a trx-requested run restarts from the TA fifo update.
    if (preTrxSync == Vehicle.TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION) {
      internalVehicle.setTrxInfo(null);
      internalVehicle.setVirtualKeyStore(null);
      // trx asked for synchro => start from scratch with a TA fifo update
      newTrxSynchronizationState = Vehicle.TrxSynchronizationState.REQUESTING_TA_FIFO_FOR_UPDATE;
      setSyncState(internalVehicle, newTrxSynchronizationState);

    } else if (keyExchangeData != null) {
      // time info found in cache => send it to the trx
      synchronizing = true;
      newTrxSynchronizationState = Vehicle.TrxSynchronizationState.SENDING_TIME_INFO_TO_TRX;
      setSyncState(internalVehicle, newTrxSynchronizationState);

    } else if (trxSyncData != null) {
      // only trx sync data found in cache => send it to the server
      synchronizing = true;
      newTrxSynchronizationState = Vehicle.TrxSynchronizationState.SENDING_TRX_SYNC_DATA_TO_SERVER;
      setSyncState(internalVehicle, newTrxSynchronizationState);
    } else if (!timeSyncMandatory){
      LogManager.i(TAG, "Time synchronization is not required");
    } else {
      synchronizing = false;
      String error = "Synchronization is mandatory but no data have been found in shared settings=> must wait for the next time synchronization request.";
      internalVehicle.setTrxSynchronizationError(IB_TIME_SYNC_FLAG_UNSET_BUT_NO_DATA_IN_CACHE, error, null);
      newTrxSynchronizationState = Vehicle.TrxSynchronizationState.SYNCHRONIZATION_ERROR;
      setSyncState(internalVehicle, newTrxSynchronizationState);
    }
    // Hands the chosen state to the state machine. Wait states and SYNCHRONIZATION_INFO return
    // there without further action.
    onSyncStatusUpdate(internalVehicle);
  }

  public void setInstallationNotify(boolean isNeeded) {
    installationNotify = isNeeded;
  }

  /**
   * Logs instead of throwing when the vehicle is unknown or not IN_RANGE.
   */
  @Override
  public void getTrxInfo(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle == null) {
      LogManager.e(TAG, "Input Vehicle is NULL");
    } else if (internalVehicle.getCommunicationStatus() == CommunicationStatus.IN_RANGE) {
      sendCommand(GET_TRX_INFO, internalVehicle);
    } else {
      LogManager.e(TAG, "Vehicle not in range");
    }
  }

  /**
   * fromScratch true skips the TA fifo step and asks the trx for sync data directly. False starts
   * with a TA fifo update. The state machine then drives the rest.
   */
  public void requestSync(InternalVehicle internalVehicle, boolean fromScratch) {
    internalVehicle.clearTrxSynchronizationError();
    setSyncState(internalVehicle, fromScratch ? Vehicle.TrxSynchronizationState.REQUESTING_TRX_FOR_SYNC_DATA : Vehicle.TrxSynchronizationState.REQUESTING_TA_FIFO_FOR_UPDATE);
    onSyncStatusUpdate(internalVehicle);
    publishVehicles();
  }

  /**
   * The comLib filter takes the new value on the next syncKeys call. The pairing manager gets it
   * at once as its OEM id.
   */
  public void setScanFilter(String scanFilter) {
    this.scanFilter = scanFilter;
    pairingManager.setOemId(scanFilter);
  }

  public void startScan(boolean forceStart) {
    comLib.startScan(forceStart);
  }

  /**
   * Throws when the vehicle is unknown or not IN_RANGE. Without the trunk permission on the
   * caller's key, no command is sent and nothing is logged.
   */
  @Override
  public void lockUnlockTrunk(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle == null || !internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
      String errorMessage = "Input Vehicle is NULL or not available (not in range or in connection)";
      LogManager.e(TAG, errorMessage);
      throw new RuntimeException(errorMessage);
    }
    if (vehicle.getVirtualKey().isAuthorizedToUnlockTrunk()) {
      sendCommand(LOCK_UNLOCK_TRUNK, internalVehicle);
    }
  }

  public void submitQrCode(String qrCode) {
    this.pairingManager.submitQrCode(qrCode);
  }

  public void stopScan(boolean forceEnd) {
    comLib.stopScan(forceEnd);
  }

  public void close() {
    closed = true;
  }

  /**
   * Same checks as lockUnlockTrunk, except that an unknown or unreachable vehicle is only logged.
   */
  @Override
  public void openCloseTrunk(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle == null || !internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
      LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
    } else { if (vehicle.getVirtualKey().isAuthorizedToUnlockTrunk())
      sendCommand(OPEN_CLOSE_TRUNK, internalVehicle);
    }
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  @Override
  public void onVehicleIdle(Vehicle vehicle) {}

  /**
   * Maps comLib errors to library errors. Some names differ: CONNECTION_INTERRUPTED becomes
   * CONNECTION_INTERRUPTED_BLE, CONNECTION_MAX_REACHED becomes NB_COMMAND_MAX_REACHED and
   * BLE_SCAN_FAIL_ERROR becomes SCANNING_FAILED. Any error not listed maps to NO_ERROR.
   */
  private InBlueLibError toLibError(InBlueComLib.Error error) {
    InBlueLibError res = NO_ERROR;
    switch (error) {
      case INVALID_CREDENTIALS:
        res = INVALID_CREDENTIALS;
        break;
      case OS_CONNECTION_ERROR:
        res = OS_CONNECTION_ERROR;
        break;
      case RECEIVED_PACKET_WITH_WRONG_FORMAT:
        res = RECEIVED_PACKET_WITH_WRONG_FORMAT;
        break;
      case CONNECTION_INTERRUPTED:
        res = CONNECTION_INTERRUPTED_BLE;
        break;
      case TIMEOUT_OCCURRED:
        res = TIMEOUT_OCCURRED;
        break;
      case CONNECTION_MAX_REACHED:
        res = NB_COMMAND_MAX_REACHED;
        break;
      case GATT_CNX_LOST:
        res = GATT_CNX_LOST;
        break;
      case BLE_SCAN_FAIL_ERROR:
        res = SCANNING_FAILED;
        break;
      default:
        break;
    }
    return res;
  }

  /**
   * Each call returns a new merged Observable of this manager's errors and the pairing manager's
   * errors.
   */
  public Observable<InBlueLibError> getErrors() {
    return errorSubject.mergeWith(pairingManager.getErrorEvents());
  }

  @Override
  public Observable<PinRequest> getAccessStream() {
    return pinRequestSubject;
  }

  /**
   * Forwards a single packet: the first non-null packet is emitted and the emitter completes, so
   * any later upstream packets are dropped by the completed emitter. A null packet turns into an
   * error. Each subscriber subscribes to the source again.
   */
  private Observable<DeviceHandle<byte[]>> filterPacket(final Observable<DeviceHandle<byte[]>> vehicleEventObservable) {
    return Observable.create(new ObservableOnSubscribe<DeviceHandle<byte[]>>() {

      @Override
      public void subscribe(final ObservableEmitter<DeviceHandle<byte[]>> emitter) throws Exception {
        vehicleEventObservable
          .subscribe(new Observer<DeviceHandle<byte[]>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(DeviceHandle<byte[]> dataHandle) {
              if (emitter != null) {
                if (dataHandle == null) {
                  emitter.onError(new Throwable("packet is null: TRX has sent an error."));
                } else {
                  LogManager.e(TAG, "Packet size :" + dataHandle.getPayload().length);
                  emitter.onNext(dataHandle);
                  emitter.onComplete();
                }
              } else {
                LogManager.e(TAG, "VehicleEvent is NULL");
              }
            }

            @Override
            public void onError(Throwable e) {
              LogManager.e(TAG, "onError() getTrxTimeSyncSecretObservable : " + e.getMessage());
              if (emitter != null) {
                emitter.onError(e);
              } else {
                LogManager.e(TAG, "VehicleEvent is NULL");
              }
            }

            @Override
            public void onComplete() {
              if (emitter != null) {
                emitter.onComplete();
              } else {
                LogManager.e(TAG, "VehicleEvent is NULL");
              }
            }
          });
      }
    });
  }

  /**
   * Accepts null and does nothing when the connection is already DISCONNECTED.
   */
  private void disconnect(InBlueConnection connection) {
    if (connection != null && connection.getConnectionStatus() != InBlueComLib.ConnectionStatus.DISCONNECTED) {
      LogManager.d(TAG, "disconnect()");
      comLib.disconnect(connection);
    }
  }

  /**
   * Same guard as disconnect, but it passes a reason code to comLib.
   */
  private void disconnectWithReason(InBlueConnection connection, int reason) {
    if (connection != null && connection.getConnectionStatus() != InBlueComLib.ConnectionStatus.DISCONNECTED) {
      LogManager.d(TAG, "disconnect()");
      comLib.disconnect(connection, reason);
    }
  }

  public void stopDefaultScan() {
    stopScan(false);
  }

  public Observable<VehicleView> getVehicleViewEvents() {
    return vehicleViewSubject;
  }

  public void startPairingWithoutQrCode() {
    pairingManager.startPairingWithoutQrCode();
  }

  public void startDefaultScan() {
    startScan(false);
  }

  /**
   * The pairing manager updates its own state first. AccessManager then builds the reply packet
   * for the event with the pairing manager's sidpu. An empty packet means there is nothing to
   * send.
   */
  private void handlePairingEvent(
      InBlueConnection inBlueConnection, String data, InBlueComLib.PairingEvent event) {
    LogManager.d(TAG, "handlePairingEvent(), device: " + inBlueConnection.getDevice() + "event: " + event.name());

    pairingManager.handlePairingEvent(inBlueConnection, event);

    byte[] packet = commandHandler.handlePairing(inBlueConnection, data, event, pairingManager.getSidpu());

    if (packet.length > 0) {
      comLib.send(ApplicationId.ACCESS, inBlueConnection, packet);
    }
  }


  /**
   * Devices that match no known vehicle are ignored. After the vehicle takes the device state, any
   * active sync is checked against the new communication status.
   */
  private void onDeviceStatus(InBlueDevice vDevice, boolean isScan) {
    final InternalVehicle internalVehicle = findVehicleByDevice(vDevice);
    if (null != internalVehicle) {
      internalVehicle.updateFromDevice(vDevice, isScan);
      checkSyncAgainstStatus(internalVehicle);
    }
  }

  /**
   * Stores the vehicle under its cidpu and replaces any vehicle already stored under the same
   * cidpu.
   */
  private void registerVehicle(
      InternalVehicle internalVehicle) {
    vehicles.put(internalVehicle.getCidpu(), internalVehicle);
  }

  /**
   * Always publishes the vehicle list. Only SYNCHRONIZATION_ERROR also runs the state machine,
   * which resets the state to NOT_SYNCHRONIZING at once. For example, setSyncState(v,
   * SYNCHRONIZATION_ERROR) publishes, cancels the ack timer, clears synchronizing, sets
   * NOT_SYNCHRONIZING and publishes again.
   */
  private void setSyncState(InternalVehicle internalVehicle, Vehicle.TrxSynchronizationState newState) {
    this.setSyncStateAndNotify(internalVehicle, newState, true);
    if (newState == SYNCHRONIZATION_ERROR) {
      onSyncStatusUpdate(internalVehicle);
    }
  }

  private void setSyncStateAndNotify(InternalVehicle internalVehicle, Vehicle.TrxSynchronizationState newState, boolean notify) {
    internalVehicle.setTrxSynchronizationState(newState);
    if (notify) {
      publishVehicles();
    }
  }

  /**
   * Sends the trx sync data to the server through virtualKeyManager.getSync. The handled flag lets
   * only the first of onNext, onError or the timeout act. On success the state machine runs from
   * TIME_INFO_RECEIVED up to the NO_ACTION command before keyExchangeData is stored on the
   * vehicle. sendTimeInfo reads that data later, when the connection authenticates.
   */
  private void requestTimeSync(final InternalVehicle internalVehicle, final VirtualKeyId keyId, TrxSyncData trxSyncData) {

    virtualKeyManager.getSync(keyId, trxSyncData)
            .subscribe(new Observer<KeyExchangeData>() {

              DelayedAction timeout = null;

              boolean handled = false;

              @Override public void onSubscribe(Disposable d) {
                LogManager.i(TAG, "onSubscribe() mSSyncDataObservable");
                // Armed when the subscription starts. After timeoutSeconds * 1000 ms (10000 by
                // default) it reports NETWORK_TIME_OUT through onError, unless a result has
                // already cancelled it.
                timeout = new DelayedAction(new Runnable() {
                  @Override public void run() {
                    onError(new IBException(InBlueLibError.NETWORK_TIME_OUT, "The http ssync request has timed out", null));
                  }
                }, timeoutSeconds * 1000);
              }

              @Override public void onNext(KeyExchangeData keyExchangeData) {
                if (handled)
                  return;
                handled = true;
                if (timeout != null)
                  timeout.cancel();
                LogManager.d(TAG, "onNext() mSSyncDataObservable");
                setSyncState(internalVehicle, TIME_INFO_RECEIVED);
                onSyncStatusUpdate(internalVehicle);
                publishVehicles();
                internalVehicle.setVirtualKeyStore(keyExchangeData);
              }

              @Override public void onError(Throwable e) {
                if (handled)
                  return;
                handled = true;
                if (timeout != null)
                  timeout.cancel();
                String errorMessage = "FAIL_GET_PLATFORM_SSYNC: " + e.getMessage();
                LogManager.e(TAG, errorMessage);
                reportVehicleError(internalVehicle , errorMessage, e );
                setSyncState(internalVehicle, SYNCHRONIZATION_ERROR);
              }

              @Override
              public void onComplete() {
                LogManager.d(TAG, "onComplete() mSSyncDataObservable : shouldn't be called");
              }
            });
  }

  /**
   * The command and its vehicle are recorded before connecting, so connection events, comLib
   * errors and access errors that arrive later refer to them. A null vehicle sends nothing and
   * leaves both fields unchanged.
   */
  private void sendCommand(
      AccessCommand cmd,
      InternalVehicle internalVehicle) {
    if (comLib != null && internalVehicle != null) {
      LogManager.d(TAG, "sendCommand(), command " + cmd.name() + ", internalVehicle: " + internalVehicle);
      this.currentCommand = cmd;
      this.commandVehicle = internalVehicle;
      commandHandler.connectWithDevice(cmd, internalVehicle.getInBlueDevice());
      commandWatchdog.onCommandSent();
    }
  }

  /**
   * Like sendCommand, but passes a retry count and a retry delay in ms to AccessManager.
   */
  private void sendCommandWithRetries(
          AccessCommand cmd,
          InternalVehicle internalVehicle, int retryCount, int delayMs) {
    if (comLib != null && internalVehicle != null) {
      LogManager.d(TAG, "sendCommand(), command " + cmd.name() + ", internalVehicle: " + internalVehicle + ", retries: " + retryCount);
      this.currentCommand = cmd;
      this.commandVehicle = internalVehicle;
      commandHandler.connectWithDeviceAndLimits(cmd, internalVehicle.getInBlueDevice(), retryCount, delayMs );
      commandWatchdog.onCommandSent();
    }
  }

  /**
   * Expects a vehicle to be stored under the key's cidpu. syncKeys only calls it after hasVehicle
   * returned true.
   */
  private void updateKeyMetaData(KeyMetaData keyMetaData) {
    vehicles.get(keyMetaData.getCidpu()).setVirtualKey(keyMetaData);
  }

  /**
   * Rebuilds the vehicle map from a full key list in two passes. First, known cidpus get fresh
   * metadata and new ones get a vehicle, subscriptions and an AccessEventHandler. Second, vehicles
   * whose cidpu is not in the list are completed and removed. For example, with vehicles A and B
   * and keys B and C: B is updated, C is added and A is removed. The list is then published and
   * the scan filter is reset.
   */
  private void syncKeys(final List<KeyMetaData> keys) {
    if (vehicles == null) {
      return;
    }
    // Add new keys
    for (KeyMetaData key : keys) {
      // A vehicle is built for every key. For a cidpu already known it only serves the hasVehicle
      // lookup.
      InternalVehicle vehicle = new InternalVehicle(key);
      if (hasVehicle(vehicle)) {
        // Update existing Vehicle VirtualKey
        updateKeyMetaData(key);
      } else {
        subscribeVehicle(vehicle);
        new AccessEventHandler(this, vehicle);
        registerVehicle(vehicle);
      }
    }

    // Remove old keys
    for (Entry<String, InternalVehicle> entry : vehicles.entrySet()) {
      InternalVehicle internalVehicle = entry.getValue();
      if (internalVehicle != null) {
        // a vehicle is removed only when no key with a non empty matching cidpu is left
        boolean contains = false;
        for (KeyMetaData cidpu : keys) {
          // A vehicle whose key cidpu is empty never counts as contained, so it is removed by this
          // pass.
          if (!internalVehicle.getVirtualKey().getCidpu().equals("") && internalVehicle
              .getVirtualKey().getCidpu().equals(cidpu.getCidpu())) {
            contains = true;
            break;
          }
        }
        if (!contains) {
          // Subjects are completed before removal, so subscribers of that vehicle see the end of
          // its streams.
          internalVehicle.completeSubjects();
          vehicles.remove(internalVehicle.getCidpu());
        }
      }
    }
    publishVehicles();

    // Built after the removals, so the filter lists exactly the cidpus that remain.
    comLib.setScanFilter(scanFilter, new ArrayList<>(vehicles.keySet()));
  }

  /**
   * A null start date or one at epoch 0 counts as not started. Otherwise it returns true once the
   * current time is at or after the start.
   */
  private boolean isStarted(Date startDate) {
    Date currentDate = new Date();
    if (startDate == null) {
      return false;
    }
    if (startDate.getTime() == 0) {
      return false;
    } else {
      return !currentDate.before(startDate);
    }
  }

  /**
   * A null end date or one at epoch 0 is not valid. Otherwise it returns true while the current
   * time is not after the end.
   */
  private boolean isValidUntil(Date endDate) {
    Date currentDate = new Date();
    if (endDate == null) {
      return false;
    }
    if (endDate.getTime() == 0) {
      return false;
    } else {
      return !currentDate.after(endDate);
    }
  }

  /**
   * DISCONNECTED copies the last command info onto the vehicle and lets AccessManager clean up.
   * AUTHENTICATED sends any pending time info and, after a WELCOME command, marks the welcome as
   * done. AUTHENTICATING only updates the watchdog.
   */
  private void handleConnectionStatus(final InBlueConnection connection) {
    switch (connection.getConnectionStatus()) {
      case DISCONNECTED:
        updateDeviceState(connection.getDevice());
        commandHandler.handleDisconnect(connection);
        break;
      case AUTHENTICATED:
        commandWatchdog.onAuthenticated();
        sendTimeInfo(connection);
        if (currentCommand.equals(AccessCommand.WELCOME)) {
          InternalVehicle vehicle = findVehicleByKey(
                  VirtualKeyId.fromCidpu(connection.getDevice().getCidpu()));
          vehicle.setWelcomeDone(true);
        }
        break;
      case AUTHENTICATING:
        commandWatchdog.onAuthenticating();
        break;
      default:
        break;
    }
  }

  /**
   * The vehicle is updated with isScan true first. The pairing manager then sees every scanned
   * device, known or not.
   */
  private void onScanDevice(InBlueDevice vDevice) {
    onDeviceStatus(vDevice, true);
    pairingManager.handleNewDevice(vDevice);
  }

  /**
   * Leaving range (NOT_IN_RANGE or UNAVAILABLE) clears the welcome-sent flag. It also ends any
   * sync that is in a working state with BLE_CONNECTION_ERROR, whatever the value of
   * synchronizing. The idle states NOT_SYNCHRONIZING, SYNCHRONIZATION_ERROR and
   * TRX_ASK_FOR_SYNCHRONIZATION are left alone.
   */
  private void checkSyncAgainstStatus(InternalVehicle internalVehicle) {
    CommunicationStatus comStatus = internalVehicle.getCommunicationStatus();
    TrxSynchronizationState syncState = internalVehicle.getTrxSynchronizationState();

    if((comStatus == NOT_IN_RANGE || comStatus == UNAVAILABLE) && internalVehicle.isWelcomeSent()){
      internalVehicle.setWelcomeSent(false);
      LogManager.i(TAG, "setIsWelcomeSent to false");
    }
    if (    syncState != TrxSynchronizationState.NOT_SYNCHRONIZING
            && syncState != TrxSynchronizationState.SYNCHRONIZATION_ERROR
            && syncState != TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION
            && (comStatus == NOT_IN_RANGE|| comStatus == UNAVAILABLE))  {
      String errorMessage = "BLE wrong communication status: " + InBlueComLib.Error.CONNECTION_INTERRUPTED.name() + " - " + comStatus.name();
      internalVehicle.setTrxSynchronizationError(BLE_CONNECTION_ERROR, errorMessage, null);
      setSyncState(internalVehicle, SYNCHRONIZATION_ERROR);
    }
  }

  /**
   * The error code comes from the cause: an IBException keeps its own code (such as
   * NETWORK_TIME_OUT from the timeouts here), UnknownHostException gives NETWORK_NOT_ENABLED,
   * IBApiException gives API_ERROR, and anything else gives NETWORK_ERROR.
   */
  private static void reportVehicleError(InternalVehicle iVehicle, String errorMessage, Throwable cause) {
    InBlueLibError errorCode = NETWORK_ERROR;
    if ( cause instanceof IBException) {
      IBException ex = (IBException) cause;
      errorCode = ex.getInblueError();
    } else  if (cause instanceof UnknownHostException) {
      errorCode = NETWORK_NOT_ENABLED;
    }  else if (cause instanceof IBApiException){
      errorCode = API_ERROR;
    }
    iVehicle.setTrxSynchronizationError(errorCode, errorMessage, cause);
  }

  private void cancelAckTimer() {
    if (null != ackTimer) {
      ackTimer.cancel();
      ackTimer = null;
    }
  }

  /**
   * Only acts when the authenticated device equals the pending sync vehicle's device. The pending
   * vehicle is cleared after sending, so a later authentication of the same device does not send
   * the packets again.
   */
  private void sendTimeInfo(InBlueConnection connection){
    InBlueDevice device = connection.getDevice();

    if (pendingSyncVehicle != null && device.equals(pendingSyncVehicle.getInBlueDevice())) {
      LogManager.d(TAG, "sending time sync Data to device: " + device);
      KeyExchangeData keyExchangeData = pendingSyncVehicle.getVirtualKeyStore();

      // One key exchange can produce several packets, and they are sent in array order.
      byte[][] packets = commandHandler.handleKeys(connection, keyExchangeData);
      for (byte[] packet : packets) {
        comLib.send(ApplicationId.ACCESS, connection, packet);
      }
      pendingSyncVehicle = null;
    }
  }

  /**
   * A null device or an unknown vehicle is ignored. Otherwise the vehicle keeps the watchdog's
   * info about the command that just ended.
   */
  private void updateDeviceState(InBlueDevice device){
    if (device != null){
      InternalVehicle internalVehicle = findVehicleByDevice(device);
      if (internalVehicle != null) {
        internalVehicle.setLastCommandInfo(commandWatchdog.getLastInfo());
      }
    }
  }

  /**
   * Checks by the cidpu of the vehicle's key.
   */
  private boolean hasVehicle(InternalVehicle vehicle) {
    return vehicles.get(vehicle.getVirtualKey().getCidpu()) != null;
  }

  /**
   * The sync state machine. Wait states and most action states return. Pass-through states set a
   * next state and fall to the end, which stores it and calls this method again, so the chain runs
   * until a returning case is reached. For example, TIME_INFO_RECEIVED leads to
   * READY_TO_SEND_TIME_INFO_TO_TRX, then to SENDING_TIME_INFO_TO_TRX, which sets
   * WAIT_FOR_ACK_FROM_TRX, queues the time info, sends NO_ACTION and arms the ack timer.
   */
  private void onSyncStatusUpdate(final InternalVehicle internalVehicle) {
    TrxSynchronizationState newState = internalVehicle.getTrxSynchronizationState();
    TrxSynchronizationState prevState = internalVehicle.getPreviousTrxSynchronizationState();
    String errorMessage;

    LogManager.d(TAG, "onStatusUpdate: " + newState.name());

    switch (newState) {
      case NOT_SYNCHRONIZING:
        // An idle vehicle only starts a run when its scan mode asks for TCount sync. The previous
        // state must then be NOT_SYNCHRONIZING or SYNCHRONIZATION_ERROR, or the state is reset
        // instead.
        if (internalVehicle.getScanMode().isTCountSyncAsked()){
          // trx asked for synchro
          if ((prevState != TrxSynchronizationState.NOT_SYNCHRONIZING) && (prevState != TrxSynchronizationState.SYNCHRONIZATION_ERROR)) {
            errorMessage = "TCount detected but previous synchronization automaton  is not NOT_SYNCHRONIZING, is: " + prevState.name();
            LogManager.e(TAG, errorMessage);
            setSyncState(internalVehicle, NOT_SYNCHRONIZING);
            return;
          } else {
            // can start a new synchro
            newState = TRX_ASK_FOR_SYNCHRONIZATION;
            break;
          }
        }
        return;
      case TRX_ASK_FOR_SYNCHRONIZATION:
        errorMessage = "Synchro requested for: " + internalVehicle.getCidpu();
        LogManager.d(TAG, errorMessage);
        return;
      // A failed TA fifo update does not end the run: both outcomes go on to ask the trx for sync
      // data.
      case TA_FIFO_UPDATE_DONE:
      case TA_FIFO_UPDATE_FAILED :
        newState = REQUESTING_TRX_FOR_SYNC_DATA;
        break;
      case REQUESTING_TA_FIFO_FOR_UPDATE :
        // The state becomes WAIT_FOR_TA_FIFO_ANSWER before the request, because requestTaFifo
        // ignores answers that arrive in any other state.
        setSyncState(internalVehicle, WAIT_FOR_TA_FIFO_ANSWER);
        requestTaFifo(internalVehicle);
        return;
      case WAIT_FOR_TA_FIFO_ANSWER:
        return;
      case REQUESTING_TRX_FOR_SYNC_DATA:
        // The packet listener is subscribed and the ack timer armed before NO_ACTION opens a
        // connection. If no sync data move the run to SENDING_TRX_SYNC_DATA_TO_SERVER within 10 s,
        // the timer ends it with BLE_CONNECTION_ERROR.
        setSyncState(internalVehicle, WAIT_FOR_SYNC_DATA_FROM_TRX);
        synchronizing = true;
        startTimeSync(internalVehicle);
        startAckTimeout(internalVehicle);
        sendCommand(NO_ACTION, internalVehicle);
        return;
      case WAIT_FOR_SYNC_DATA_FROM_TRX:
        errorMessage = "onStatusUpdate: WAIT_FOR_SYNC_DATA_FROM_TRX";
        LogManager.d(TAG, errorMessage);
        return;
      case SENDING_TRX_SYNC_DATA_TO_SERVER:
        // The trx has delivered its data, so the timer armed in the REQUESTING_TRX_FOR_SYNC_DATA
        // step is stopped.
        cancelAckTimer();
        setSyncState(internalVehicle, WAIT_FOR_SERVER_ANSWER);
        synchronizing = true;
        // finalizeSync ends the synchronization with an error when the platform is not connected.
        finalizeSync(internalVehicle);
        return;
      case WAIT_FOR_SERVER_ANSWER:
        return;
      case TIME_INFO_RECEIVED:
        synchronizing = true;
        newState = READY_TO_SEND_TIME_INFO_TO_TRX;
        break;
      case READY_TO_SEND_TIME_INFO_TO_TRX:
        newState = SENDING_TIME_INFO_TO_TRX;
        break;
      case SENDING_TIME_INFO_TO_TRX:
        setSyncState(internalVehicle, WAIT_FOR_ACK_FROM_TRX);
        synchronizing = true;
        // the time info is sent once this vehicle is authenticated
        pendingSyncVehicle = internalVehicle;
        sendCommand(NO_ACTION, internalVehicle);
        startAckTimeout(internalVehicle);
        return;
      case WAIT_FOR_ACK_FROM_TRX:
        return;
      case SYNCHRONIZATION_DONE:
        // synchronizing stays true for RELEASE_DELAY_SECONDS after a success. The trx info and key
        // exchange data are dropped, so a new run needs fresh data.
        cancelAckTimer();
        setSyncState(internalVehicle, NOT_SYNCHRONIZING);
        internalVehicle.setTrxInfo(null);
        internalVehicle.setVirtualKeyStore(null);
        releaseSyncAfterDelay();
        return;
      case SYNCHRONIZATION_ERROR:
        // An error ends the run at once: the timer is stopped, synchronizing is cleared and the
        // vehicle returns to NOT_SYNCHRONIZING.
        cancelAckTimer();
        synchronizing = false;
        setSyncState(internalVehicle, NOT_SYNCHRONIZING);
        return;
      case SYNCHRONIZATION_INFO:
        return;
      default:
        // Any state not listed above ends the run with UNKNOWN_TRX_SYNCHRO_STATE.
        synchronizing = false;
        errorMessage = "Unknown time synchronization state " + newState.name() + "=> stop synchronization";
        LogManager.d(TAG, "onStatusUpdate: default for state: " + newState.name());
        LogManager.d(TAG, errorMessage);
        internalVehicle.setTrxSynchronizationError(UNKNOWN_TRX_SYNCHRO_STATE, errorMessage, null);
        setSyncState(internalVehicle, SYNCHRONIZATION_ERROR);
        return;
    }

    // Only pass-through states reach this point. Storing the next state and calling again
    // continues the chain.
    setSyncState(internalVehicle, newState);
    onSyncStatusUpdate(internalVehicle);
  }

  private void requestTaFifo(final InternalVehicle internalVehicle) {
    // The subject is handed to InstallationManager first and subscribed to afterwards. The first
    // of a value, an error or the timeout decides the result, through the handled flag.
    installationManager.requestTaOperation(taFifoSubject);
    taFifoSubject.subscribe(new Observer<Boolean>() {

      DelayedAction timeout = null;

      boolean handled = false;

      @Override
      public void onSubscribe(Disposable d) {
        timeout = new DelayedAction(new Runnable() {
          @Override
          public void run() {
            onError(new IBException(InBlueLibError.NETWORK_TIME_OUT, "Ta operation fifo request has timed out", null));
          }
        }, timeoutSeconds * 1000);
      }

      @Override
      public void onNext(Boolean taUpadated) {
        if (handled)
          return;
        handled = true;
        if (timeout != null)
          timeout.cancel();
        // An answer that arrives after the run has left WAIT_FOR_TA_FIFO_ANSWER, for example after
        // an error reset, changes nothing.
        if (internalVehicle.getTrxSynchronizationState() != WAIT_FOR_TA_FIFO_ANSWER) {
          return;
        }
        setSyncState(internalVehicle, TA_FIFO_UPDATE_DONE);
        onSyncStatusUpdate(internalVehicle);
      }

      @Override public void onError(Throwable e) {
        LogManager.d(TAG, "---> requestTaOpAndReqTrxAndSendSyncReqAndGetTime -> onError");
        if (handled)
          return;
        handled = true;
        if (timeout != null)
          timeout.cancel();
        String errorMessage = "Failed to request TA operation fifo but not mandatory => continue. Error: " + " " + e.getMessage();
        reportVehicleError(internalVehicle, errorMessage, e);
        // A failure moves to TA_FIFO_UPDATE_FAILED, which the state machine treats like success.
        // The error is still recorded on the vehicle.
        setSyncState(internalVehicle, TA_FIFO_UPDATE_FAILED);
        onSyncStatusUpdate(internalVehicle);
        // Called directly so that a failed request also replaces the subject for the next request.
        onComplete();
      }

      @Override
      public void onComplete() {
        // fresh subject for the next TA fifo request
        taFifoSubject = PublishSubject.create();
      }
    });
  }

  /**
   * Replaces any earlier timer. After 10000 ms it records BLE_CONNECTION_ERROR. Setting
   * SYNCHRONIZATION_ERROR already resets the state to NOT_SYNCHRONIZING, so the call that follows
   * runs the idle case.
   */
  private void startAckTimeout(final InternalVehicle internalVehicle) {
    cancelAckTimer();
    ackTimer = new DelayedAction(new Runnable() {
      @Override
      public void run() {
        String errorMessage = "BLE communication error with vehicle / WAIT_FOR_ACK_FROM_TRX has timed out.";
        internalVehicle.setTrxSynchronizationError(BLE_CONNECTION_ERROR, errorMessage, null);
        setSyncState(internalVehicle, SYNCHRONIZATION_ERROR);
        ackTimer = null;
        onSyncStatusUpdate(internalVehicle);
      }
    }, ACK_TIMEOUT_MS);
  }

  /**
   * Each vehicle status change is handled on the io scheduler and ends with a republish. IN_RANGE
   * drives the state machine. CONNECTED while waiting for the ack after NO_ACTION sets
   * SYNCHRONIZATION_DONE, which this path does not act on; the state machine only processes it on
   * the next IN_RANGE event.
   */
  private synchronized void subscribeVehicle(final InternalVehicle internalVehicle) {
    internalVehicle.getStatusObservable()
            .subscribeOn(io())
            .observeOn(io())
            .subscribe(new Consumer<Boolean>() {
              @Override
              public void accept(Boolean aMerge ) {
                final CommunicationStatus status = internalVehicle.getCommunicationStatus();
                LogManager.d(TAG, "internalVehicle onStatusUpdate: " + status.name());
                TrxSynchronizationState syncState = internalVehicle.getTrxSynchronizationState();

                switch (status) {
                  case IN_RANGE:
                    onSyncStatusUpdate(internalVehicle);
                    break;
                  case CONNECTED:
                    if ((syncState == WAIT_FOR_ACK_FROM_TRX) && (currentCommand == AccessCommand.NO_ACTION)) {
                      setSyncState(internalVehicle ,SYNCHRONIZATION_DONE);
                    }
                    break;
                  case NOT_IN_RANGE:
                  case UNAVAILABLE:
                    // Leaving range ends a working sync state only while synchronizing is true.
                    // The idle states are never touched.
                    if ((syncState != TRX_ASK_FOR_SYNCHRONIZATION) && (syncState != NOT_SYNCHRONIZING) && (syncState != SYNCHRONIZATION_ERROR)) {
                      if (synchronizing) {
                        String errorMessage = "vehicle out of range => stop synchronization";
                        LogManager.d(TAG, errorMessage);
                        internalVehicle.setTrxSynchronizationError(BLE_OUT_OF_RANGE, errorMessage, null);
                        setSyncState(internalVehicle, SYNCHRONIZATION_ERROR);
                      }
                    }
                    break;
                  default:
                    break;
                }
                publishVehicles();
              }
            });

    internalVehicle.getPinCodeObservable().subscribe(new Consumer<Boolean>() {
      @Override
      public void accept(Boolean aBoolean) {
        // A pin code change emits a view of this one vehicle instead of the whole list.
        vehicleViewSubject.onNext(new VehicleView(internalVehicle));
      }
    });

    internalVehicle.getCommandObservable().subscribe(new Consumer<Boolean>() {
      @Override
      public void accept(Boolean aBoolean) {
        publishVehicles();
      }
    });

  }

  /**
   * Waits for the first outgoing AccessManager packet and stores it as this vehicle's key cache.
   * The run moves on to the server only when the vehicle's previous state is
   * REQUESTING_TRX_FOR_SYNC_DATA. A null packet or a stream error ends the run with
   * BLE_CONNECTION_ERROR.
   */
  private void startTimeSync(final InternalVehicle internalVehicle) {
    filterPacket(commandHandler.outgoingStream())
            .subscribe(new Observer<DeviceHandle<byte[]>>() {

              @Override
              public void onSubscribe(Disposable d) {
                LogManager.i(TAG, "onSubscribe() getTrxSyncSecretReceivedObservable");
              }

              @Override
              public void onNext(DeviceHandle<byte[]> trxSyncInfo) {
                LogManager.d(TAG, "onNext() getTrxSyncSecretReceivedObservable");
                internalVehicle.setKeyCache(trxSyncInfo);
                // The guard reads the vehicle's previous state, not its current one.
                TrxSynchronizationState currentState = internalVehicle.getPreviousTrxSynchronizationState();
                if (currentState == REQUESTING_TRX_FOR_SYNC_DATA) {
                  setSyncState(internalVehicle, SENDING_TRX_SYNC_DATA_TO_SERVER);
                  onSyncStatusUpdate(internalVehicle);
                }
              }

              @Override
              public void onError(Throwable e) {
                String errorMessage = "FAIL_GET_TRX_SYNC_INFO: " + e.getMessage();
                LogManager.e(TAG, errorMessage);
                internalVehicle.setTrxSynchronizationError(BLE_CONNECTION_ERROR, errorMessage, e);
                setSyncState(internalVehicle, SYNCHRONIZATION_ERROR);
              }

              @Override
              public void onComplete() {
                LogManager.d(TAG, "onComplete() : getTrxSyncSecretReceivedObservable");
              }
            });
  }

  /**
   * Sends the cached trx sync data to the server. A platform that is not connected, or missing
   * cache data, ends the synchronization with an error.
   */
  void finalizeSync(final InternalVehicle internalVehicle){

    if (!SecurePlatformManager.isConnectedToPlatform()){
       String errorMessage = "Not connected to platform => stop synchronization";
       LogManager.e(TAG, errorMessage);
       internalVehicle.setTrxSynchronizationError(NETWORK_ERROR, errorMessage, null);
       setSyncState(internalVehicle, SYNCHRONIZATION_ERROR);
       return;
    }

    // The key id comes from the cidpu of the vehicle's stored key. The data are the packet that
    // startTimeSync cached.
    VirtualKeyId keyId = VirtualKeyId.fromCidpu(internalVehicle.getVirtualKey().getCidpu());
    TrxSyncData sSyncRequestData = internalVehicle.getKeyCache();

    if (sSyncRequestData == null) {
      String errorMessage = "The time vehicle sync data are null";
      internalVehicle.setTrxSynchronizationError(BLE_CONNECTION_ERROR, errorMessage, null);
      setSyncState(internalVehicle, SYNCHRONIZATION_ERROR);
      return;
    }

    // send the trx sync data to the server and wait for its answer
    requestTimeSync(internalVehicle, keyId, sSyncRequestData);
  }

  /**
   * Every AccessManager stream is subscribed and observed on the io scheduler, each with its own
   * observer field below.
   */
  private void subscribeTrxStreams() {
    commandHandler.errorStream()
            .subscribeOn(io())
            .observeOn(io())
            .subscribe(accessErrorsObserver);

    commandHandler.dataStream()
            .subscribeOn(io())
            .observeOn(io())
            .subscribe(pinRequestsObserver);

    commandHandler.insyncStream()
            .subscribeOn(io())
            .observeOn(io())
            .subscribe(insyncDataObserver);

    commandHandler.diagnosticStream()
            .subscribeOn(io())
            .observeOn(io())
            .subscribe(diagnosticDataObserver);

    commandHandler.multiFrameStream()
            .subscribeOn(io())
            .observeOn(io())
            .subscribe(spPairedListObserver);

    commandHandler.eventStream()
            .subscribeOn(io())
            .observeOn(io())
            .subscribe(pairingDataObserver);

    commandHandler.trxInfoStream()
            .subscribeOn(io())
            .observeOn(io())
            .subscribe(trxInfoObserver);
  }

  /**
   * Notify the observers that there is a change in the vehicle list.
   */
  private void publishVehicles() {
    // Two view lists are built: one is emitted and the other is kept as the snapshot.
    // vehiclesSubject must already exist, so this only works after initialize().
    synchronized (this.vehicleSnapshot) {
      vehiclesSubject.onNext(getVehicleViews());
      vehicleSnapshot = getVehicleViews();
    }
  }

  /**
   * Each install event from virtualKeyManager reloads the keys, and each load resyncs the whole
   * vehicle map.
   */
  private void subscribeKeyChanges() {
    virtualKeyManager.observeInstalled()
            .subscribeOn(io())
            .observeOn(io())
            .subscribe(new Consumer<Boolean>() {
          @Override public void accept(Boolean aBoolean) {
            loadKeys();
          }
        });
  }

  /**
   * CHECK_FOR_REMOTE_DIAGNOSTIC on a key with remote diagnostic permission counts as success,
   * keeps the connection and is not published. NO_ERROR, INSYNC_NOT_RECEIVED and
   * DIAGNOSTIC_DATA_NOT_RECEIVED count as success and disconnect. Any other value only
   * disconnects. Except during PRE_AUTHENTICATION, every non-returning case is published, NO_ERROR
   * included.
   */
  private Observer<DeviceHandle<InBlueLibError>> accessErrorsObserver =
      new Observer<DeviceHandle<InBlueLibError>>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(DeviceHandle<InBlueLibError> deviceHandle) {
          LogManager.i(TAG, "onNext() : mAccessErrorsObserver");
          InBlueLibError libError = deviceHandle.getPayload();

          boolean remoteDiagCheck = commandVehicle.getVirtualKey()
              .isAuthorizedForRemoteDiagnostic() && (libError == CHECK_FOR_REMOTE_DIAGNOSTIC);
          if (remoteDiagCheck) {
            commandWatchdog.onCommandSuccess();
            return;
          } else if (libError == NO_ERROR
                  || libError == INSYNC_NOT_RECEIVED
                  || libError == DIAGNOSTIC_DATA_NOT_RECEIVED) {
              commandWatchdog.onCommandSuccess();
              disconnect(deviceHandle.getConnection());
          } else {
              disconnect(deviceHandle.getConnection());
          }
          if (currentCommand != PRE_AUTHENTICATION) {
            errorSubject.onNext(deviceHandle.getPayload());
          }
        }

        @Override
        public void onError(Throwable e) {
          LogManager.e(TAG, "onError() mAccessErrorsObserver : " + e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      };

  /**
   * Packets without a device are dropped. The rest become PinRequests on the access stream.
   */
  private Observer<DeviceHandle<byte[]>> pinRequestsObserver =
      new Observer<DeviceHandle<byte[]>>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(DeviceHandle<byte[]> deviceHandle) {
          LogManager.i(TAG, "onNext() : mPinRequestsObserver");
          if (deviceHandle.getDevice() != null) {
            pinRequestSubject.onNext(new PinRequest(deviceHandle.getDevice(), deviceHandle.getPayload()));
          }
        }

        @Override
        public void onError(Throwable e) {
          LogManager.e(TAG, "onError() mPinRequestsObserver : " + e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      };

  /**
   * The device's cidpu is used to find the vehicle. Unknown devices are ignored, and known ones
   * store the data and republish. The diagnostic, paired-list and trx info observers below follow
   * the same pattern.
   */
  private Observer<DeviceHandle<InsyncData>> insyncDataObserver =
      new Observer<DeviceHandle<InsyncData>>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(DeviceHandle<InsyncData> deviceHandle) {
          LogManager.i(TAG, "onNext() : mInsyncDataObserver");
          if (deviceHandle.getDevice() != null) {
            VirtualKeyId id = VirtualKeyId.fromCidpu(deviceHandle.getDevice().getCidpu());
            InternalVehicle internalVehicle = findVehicleByKey(id);
            if (internalVehicle != null) {
              internalVehicle.setInsyncData(deviceHandle.getPayload());
              publishVehicles();
            }
          }
        }

        @Override
        public void onError(Throwable e) {
          LogManager.e(TAG, "onError() mInsyncDataObserver : " + e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      };

  private Observer<DeviceHandle<DiagnosticData>> diagnosticDataObserver =
      new Observer<DeviceHandle<DiagnosticData>>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(DeviceHandle<DiagnosticData> deviceHandle) {
          LogManager.i(TAG, "onNext() : mDiagnosticDataObserver");
          if (deviceHandle.getDevice() != null) {
            VirtualKeyId id = VirtualKeyId.fromCidpu(deviceHandle.getDevice().getCidpu());
            InternalVehicle internalVehicle = findVehicleByKey(id);
            if (internalVehicle != null) {
              internalVehicle.setDiagnosticData(deviceHandle.getPayload());
              publishVehicles();
            }
          }
        }

        @Override
        public void onError(Throwable e) {
          LogManager.e(TAG, "onError() mDiagnosticDataObserver : " + e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      };

  /**
   * Receives the multi-frame stream. getPairedList clears the list before asking, so a non-null
   * value comes from the newest answer.
   */
  private Observer<DeviceHandle<ArrayList<byte[]>>> spPairedListObserver =
      new Observer<DeviceHandle<ArrayList<byte[]>>>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(DeviceHandle<ArrayList<byte[]>> deviceHandle) {
          LogManager.i(TAG, "onNext() : mSpPairedListObserver");
          if (deviceHandle.getDevice() != null) {
            VirtualKeyId id = VirtualKeyId.fromCidpu(deviceHandle.getDevice().getCidpu());
            InternalVehicle internalVehicle = findVehicleByKey(id);
            if (internalVehicle != null) {
              internalVehicle.setSpPairedList(deviceHandle.getPayload());
              publishVehicles();
            }
          }
        }

        @Override
        public void onError(Throwable e) {
          LogManager.e(TAG, "onError() mSpPairedListObserver : " + e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      };

  private Observer<DeviceHandle<TrxInfo>> trxInfoObserver =
      new Observer<DeviceHandle<TrxInfo>>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(DeviceHandle<TrxInfo> deviceHandle) {
          LogManager.i(TAG, "onNext() : mTrxInfoObserver");
          if (deviceHandle.getDevice() != null) {
            VirtualKeyId id = VirtualKeyId.fromCidpu(deviceHandle.getDevice().getCidpu());
            InternalVehicle internalVehicle = findVehicleByKey(id);
            if (internalVehicle != null) {
              internalVehicle.setTrxInfo(deviceHandle.getPayload());
              publishVehicles();
            }
          }
        }

        @Override
        public void onError(Throwable e) {
          LogManager.e(TAG, "onError() : mTrxInfoObserver: " + e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      };

  /**
   * Key bundles from the AccessManager event stream go straight to the pairing manager.
   */
  private Observer<KeyBundle> pairingDataObserver =
      new Observer<KeyBundle>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(KeyBundle keyBundle) {
          LogManager.i(TAG, "onNext() : mPairingDataObserver");
          pairingManager.processPairingData(keyBundle);
        }

        @Override
        public void onError(Throwable e) {
          LogManager.e(TAG, "onError() mPairingDataObserver : " + e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      };

  /**
   * Registered with comLib in initialize(). Every BLE connection, device, scan, pairing and error
   * callback enters the manager here.
   */
  private InBlueComLibListener comLibListener = new InBlueComLibListener() {

    @Override
    public void onConnectionEvent(InBlueConnection connection) {
      InternalVehicle internalVehicle = findVehicleByDevice(
          connection.getDevice());

      // always update vehicle state when the connection state has changed.
      if ( internalVehicle != null){
        internalVehicle.onConnectionStatus(connection.getConnectionStatus());
      }
      // Runs for unknown vehicles as well, so the watchdog and AccessManager follow every
      // connection.
      handleConnectionStatus(connection);
    }

    @Override
    public void onDataReceived(InBlueConnection connection, ApplicationId appId, byte[] data) {
    }

    @Override
    public void onDeviceStatusEvent(InBlueDevice device) {
      onDeviceStatus(device, false);
    }

    @Override
    public void onError(InBlueComLib.Error errorType) {

      // The vehicle is the one that matches AccessManager's current device. During
      // PRE_AUTHENTICATION the error is stored on that vehicle instead of being published. During
      // a sync run, any error except BLE_SCAN_FAIL_ERROR ends the run. For example,
      // TIMEOUT_OCCURRED is published as TIMEOUT_OCCURRED and the run ends with
      // BLE_CONNECTION_ERROR.
      InternalVehicle vehicle = findVehicleByDevice(commandHandler.getDevice());
      if (currentCommand == PRE_AUTHENTICATION) {
        if (vehicle != null) {
          vehicle.setPreAuthenticatedErrorStatus(toLibError(errorType));
        }
      } else {
        errorSubject.onNext(toLibError(errorType));
      }
      if (synchronizing && vehicle != null) {
        // Cleared before the type check, so a BLE_SCAN_FAIL_ERROR also clears the flag but leaves
        // the sync state unchanged.
        synchronizing = false;

        if (errorType != InBlueComLib.Error.BLE_SCAN_FAIL_ERROR) {
          String errorMessage = "BLE communication error with vehicle " + vehicle.getCidpu() + " / " + errorType.name();
          vehicle.setTrxSynchronizationError(BLE_CONNECTION_ERROR, errorMessage, null);
          setSyncState(vehicle, SYNCHRONIZATION_ERROR);
        } else {
          LogManager.w(TAG, "Ignore BLE_SCAN_FAIL_ERROR during the time synchro of " + vehicle.getCidpu());
        }
      }
    }

    @Override
    public void onPairingEvent(InBlueConnection connection, String data, PairingEvent event) {
      handlePairingEvent(connection, data, event);
    }

    @Override
    public void onScanEvent(InBlueDevice device) {
      onScanDevice(device);
    }
  };

  /**
   * vehiclesSubject exists only after initialize(). Errors are logged and still passed on to
   * subscribers.
   */
  public Observable<List<VehicleView>> getVehicleObservable() {
    return vehiclesSubject.doOnError(new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) {
        LogManager.e(TAG, "Error in vehicles observable");
      }
    });
  }

  public Observable<PairingStatus> getPairingEvents(){
    return pairingManager.getPairingEvents();
  }

  public Observable<InBlueState> getLibEvents(){
    return libEventSubject;
  }

  /**
   * Returns null before initialize(), because the subject is created there.
   */
  public PublishSubject<InBlueLib.KeyStatus> getKeyStatusSubject() {
    return keyStatusSubject;
  }

  /**
   * Order matters: both subjects must exist before loadKeys, since syncKeys publishes the vehicle
   * list and loadKeys may emit key status events.
   */
  public void initialize() {
    comLib.addListener(comLibListener);
    vehiclesSubject = PublishSubject.create();
    keyStatusSubject = PublishSubject.create();
    subscribeTrxStreams();
    subscribeKeyChanges();
    loadKeys();
    LogManager.i(TAG, "IVehicle Manager Initialized");
  }

  /**
   * Builds new views on every call and locks this instance while reading the map.
   */
  public synchronized List<VehicleView> getVehicleViews() {
    List<VehicleView> vehicleViews = new ArrayList<>();
    for (InternalVehicle internalVehicle : vehicles.values()) {
      vehicleViews.add(new VehicleView(internalVehicle));
    }
    return vehicleViews;
  }

  public void reloadKeys() {
    loadKeys();
  }

  public boolean isScanning() {
    return comLib.isScanning();
  }

  public Observable<DeviceHandle<DiagnosticData>> getDiagnosticDataStream() {
    return commandHandler.diagnosticStream();
  }

  /**
   * Unknown vehicles are ignored. The pairing manager gets the cidpu of the caller's key and the
   * stored device.
   */
  public void unpair(Vehicle vehicle) {
    final InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle != null) {
      pairingManager.unpair(vehicle.getVirtualKey().getCidpu(), internalVehicle.getInBlueDevice());
    }
  }

  /**
   * Each call adds a new subscription to observeKeys, and every emitted list fully resyncs the
   * vehicles. An empty list sends no installation events and leaves installationNotify set for a
   * later list.
   */
  private void loadKeys() {
    virtualKeyManager.observeKeys().subscribe(new Observer<List<KeyMetaData>>() {
      @Override public void onSubscribe(Disposable d) {
      }


      @Override public void onNext(List<KeyMetaData> keyMetaData) {
        LogManager.d(TAG, "Size keyMetaData " + keyMetaData.size());
        LogManager.d(TAG, "Size mVehicles " + vehicles.size());
        LogManager.d(TAG, "Size Notify " + installationNotify);
        if (!keyMetaData.isEmpty() && installationNotify) {
          keyStatusSubject.onNext(KeyStatus.START_INSTALLATION_KEYS);
        }
        syncKeys(keyMetaData);
        if (!keyMetaData.isEmpty() && installationNotify) {
          keyStatusSubject.onNext(KeyStatus.FINISH_INSTALLATION_KEYS);
          installationNotify = false;
        }
      }

      @Override public void onError(Throwable e) {
        LogManager.e(TAG, "getCidpuList onError()" + e.getMessage());
      }

      @Override public void onComplete() {

      }
    });
  }

  /**
   * Observable.timer runs on RxJava's computation scheduler and emits one tick after 10 s. Until
   * that tick, a comLib error still records a sync error on the vehicle.
   */
  private void releaseSyncAfterDelay() {
    Observable.timer(RELEASE_DELAY_SECONDS, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
      @Override public void onSubscribe(Disposable d) {

      }

      @Override public void onNext(Long tick) {
        synchronizing = false;
      }

      @Override public void onError(Throwable e) {
        LogManager.e(TAG, "Fail to release synchronization process: " + e.getMessage());
      }

      @Override public void onComplete() {

      }
    });
  }

  /**
   * A vehicle matches when its stored device is the same object, or when its key's non-empty cidpu
   * equals the device's cidpu. The first match in map iteration order is returned. A null device
   * never matches, so the result is null.
   */
  public InternalVehicle findVehicleByDevice(InBlueDevice vDevice) {
    for (Entry<String, InternalVehicle> entry : vehicles.entrySet()) {
      InternalVehicle iVehicle = entry.getValue();
      boolean isDevice = false;
      InBlueDevice iDevice = iVehicle.getInBlueDevice();
      if (iDevice != null && iDevice == vDevice) {
        isDevice = true;
      }

      boolean isCidpu = false;
      VirtualKey virtualKey = iVehicle.getVirtualKey();
      if (virtualKey != null && vDevice != null) {
        String vkCidpu = virtualKey.getCidpu();
        String vdCidpu = vDevice.getCidpu();
        if (!TextUtils.isEmpty(vkCidpu) && vkCidpu.equals(vdCidpu)) {
          isCidpu = true;
        }
      }

      if (isDevice || isCidpu) {
        return iVehicle;
      }
    }
    return null;
  }

  /**
   * A null id returns null. Otherwise the id's string form is the map key.
   */
  public InternalVehicle findVehicleByKey(VirtualKeyId keyId) {
    return keyId != null ? vehicles.get(keyId.toString()) : null;
  }

  public InternalVehicle findVehicleByCidpu(String cidpu) {
    return cidpu != null ? vehicles.get(cidpu) : null;
  }

  /**
   * Uses the permissions of the caller's key, not the stored one. Both door permissions are
   * required, or the command is only logged.
   */
  @Override
  public void unlockVehicle(Vehicle vehicle) {
    VirtualKey mVirtualKey = vehicle.getVirtualKey();
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(mVirtualKey.getCidpu()));
    String errorMessage = null;
    if (internalVehicle == null) {
      errorMessage = "Input IVehicle is NULL.";
    } else if (internalVehicle.getCommunicationStatus() != CommunicationStatus.IN_RANGE) {
      errorMessage = "Input IVehicle is not available (out of range or in connection)";
    } else {
      if (mVirtualKey.isAuthorizedToUnlockDriverDoor() && mVirtualKey
          .isAuthorizedToUnlockOtherDoors()) {
        sendCommand(UNLOCK, internalVehicle);
      } else {
        LogManager.e(TAG, "VK not allowed to unlock");
      }
      return;
    }
    LogManager.e(TAG, errorMessage);
  }

  /**
   * Needs the same two door permissions as unlockVehicle, read from the caller's key.
   */
  @Override
  public void lockVehicle(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    String errorMessage = null;
    if (internalVehicle == null) {
      errorMessage = "Input IVehicle is NULL.";
    } else if (internalVehicle.getCommunicationStatus() != CommunicationStatus.IN_RANGE) {
      errorMessage = "Input IVehicle is  not available (not in range or in connection)";
    } else {
      VirtualKey virtualKey = vehicle.getVirtualKey();
      if (virtualKey.isAuthorizedToUnlockDriverDoor() && virtualKey.isAuthorizedToUnlockOtherDoors()) {
        sendCommand(LOCK, internalVehicle);
      } else {
        LogManager.e(TAG, "Input Vehicle is NULL");
      }
      return;
    }
    LogManager.e(TAG, errorMessage);
  }

  /**
   * Only range is checked here; no key permission is read. The same holds for powerWindowDown and
   * panic.
   */
  @Override
  public void powerWindowUp(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle == null || !internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
      LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
    } else {
      sendCommand(POWER_WINDOW_UP, internalVehicle);
    }
  }

  @Override
  public void powerWindowDown(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle == null || !internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
      LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
    } else {
      sendCommand(POWER_WINDOW_DOWN, internalVehicle);
    }
  }

  /**
   * Needs both door permissions. Without them no command is sent and nothing is logged.
   */
  @Override
  public void lockWindowUp(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle == null || !internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
      LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
    } else {
      VirtualKey virtualKey = vehicle.getVirtualKey();
      if (virtualKey.isAuthorizedToUnlockDriverDoor() && virtualKey.isAuthorizedToUnlockOtherDoors()) {
        sendCommand(LOCK_WINDOW_UP, internalVehicle);
      }
    }
  }

  @Override
  public void panic(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle == null || !internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
      LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
    } else {
      sendCommand(PANIC, internalVehicle);
    }
  }

  /**
   * Needs start permission on the stored key and calibration DONE. comLib errors during this
   * command are stored on the vehicle instead of being published.
   */
  @Override
  public void preAuthenticate(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    String errorMessage = null;
    if (internalVehicle == null) {
      errorMessage = "Input IVehicle is NULL";
    } else if (internalVehicle.getCommunicationStatus() != CommunicationStatus.IN_RANGE) {
      errorMessage = "Input IVehicle is not available: " + internalVehicle
              .getCommunicationStatus().name();
    } else {
      LogManager
          .e(TAG, "preAuthentication: " + internalVehicle.getCalibrationStatus());
      VirtualKey virtualKey = internalVehicle.getVirtualKey();
      CalibrationStatus calibStatus = internalVehicle.getCalibrationStatus();
      if (virtualKey.isAuthorizedToStart() && calibStatus == CalibrationStatus.DONE) {
        if (isValidUntil(virtualKey.getStartDate()) || isStarted(virtualKey.getEndDate())) {
          LogManager.e(TAG, "preAuthentication: key date not valid");
        } else {
          sendCommand(PRE_AUTHENTICATION, internalVehicle);
        }
        return;
      } else {
        errorMessage = "key not allowed to start or calibration not done";
      }
    }
    LogManager.e(TAG, errorMessage);
  }

  /**
   * Clears the stored list before asking, so the next non-null list comes from this command's
   * answer.
   */
  @Override
  public void getPairedList(Vehicle vehicle) {
    InternalVehicle internalVehicle = findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle == null || !internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
      LogManager.e(TAG, "Input Vehicle is NULL");
    } else {
      internalVehicle.setSpPairedList(null);
      sendCommand(GET_PAIRED_LIST, internalVehicle);
    }
  }

}
