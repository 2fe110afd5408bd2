/*
 * Runs one Android BLE scan for the library and turns its results into a stream of BleDevice, with
 * separate streams for scan errors and Bluetooth on/off events. Callers configure the filter, then
 * start, stop or restart the scan; every start goes through requestStart, which waits either for
 * Bluetooth or for room in the sliding window of recent starts. The scanning, startPending and
 * definitiveStop flags and the start timestamps are shared by the public methods, the Bluetooth
 * state receiver and the delayed start, which all change them while holding the object's lock.
 * Scan results are handed to ScanThreadPool and published from those threads.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceFiltering;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingInfo;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * BLE scanner of the relay advertisings. Every manufacturer specific entry of a scan result is
 * matched against the whitelist of cidpus, parsed into a {@link ScanInfo} and, when its OEM is
 * accepted for the service provider code, published as a {@link BleDevice}.
 * <br/>
 * Android refuses more than 5 scan starts in 30 s, so the starts are counted in a sliding window:
 * a start over the limit is postponed until the window allows it, and every command stops and
 * restarts the scan, so the same count limits the number of commands.
 */
public final class BleScanning {

  private static final String TAG = "IBL/BleScanning";
  /**
   * Worked with START_WINDOW_MS: with starts at 0, 5, 10, 15 and 20 s, a sixth start asked at 25 s
   * is postponed until 30 s, when the first start leaves the window.
   */
  private static final int MAX_STARTS_PER_WINDOW = 5;
  private static final long START_WINDOW_MS = 30000;

  /**
   * Serialized subjects, because onNext is called from the main thread, the scan callback and the
   * ScanThreadPool threads; being PublishSubjects, they give subscribers no replay of earlier
   * items.
   */
  private final Subject<BleDevice> devicesSubject;
  private final Subject<InBlueComLib.Error> errorSubject;
  private final Subject<BleConnectivityEvent> bleStateSubject;
  /**
   * Elapsed-realtime timestamps of the scan starts made during the last START_WINDOW_MS.
   */
  private final Deque<Long> startTimes = new ArrayDeque<>();
  /**
   * Runs delayedStart on the main looper; stopScanning removes it from this handler, which is how
   * a postponed start is cancelled.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private BluetoothAdapter bluetoothAdapter;
  /**
   * Fetched lazily by requestStart and set to null when Bluetooth turns off, so a new scanner is
   * taken from the adapter after Bluetooth comes back.
   */
  private BluetoothLeScanner bluetoothLeScanner;
  private boolean receiverRegistered = false;
  /**
   * Volatile and only ever replaced as a whole by setWhitelist, never changed in place, so
   * handleScanResult gets a consistent snapshot by reading the reference once.
   */
  private volatile ArrayList<String> whitelist = new ArrayList<>();
  /**
   * Read without the lock by handleScanResult; a null or empty code turns the OEM filter off.
   */
  private volatile String spCode;
  /**
   * The scan is running at the OS level.
   */
  private boolean scanning = false;
  /**
   * A start is postponed by the throttling or waits for Bluetooth to be turned on.
   */
  private boolean startPending = false;
  /**
   * Set by a definitive stop; only a start resetting the counter lifts it.
   */
  private boolean definitiveStop = false;

  /**
   * Posted by requestStart when the window is full. startPending is cleared first because
   * requestStart sets it again if the start must wait once more, for example when Bluetooth went
   * off in the meantime.
   */
  private final Runnable delayedStart = new Runnable() {
    @Override
    public void run() {
      synchronized (BleScanning.this) {
        startPending = false;
        requestStart();
      }
    }
  };

  /**
   * Only STATE_ON and STATE_OFF lead to any action; the turning-on and turning-off states are
   * ignored, and so is a missing extra, which is read as ERROR.
   */
  private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
        return;
      }
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      if (state == BluetoothAdapter.STATE_ON) {
        LogManager.i(TAG, "Bluetooth enabled");
        bleStateSubject.onNext(BleConnectivityEvent.BLE_ENABLED);
        synchronized (BleScanning.this) {
          // a scan requested while Bluetooth was off starts now
          if (startPending) {
            startPending = false;
            requestStart();
          }
        }
      } else if (state == BluetoothAdapter.STATE_OFF) {
        LogManager.i(TAG, "Bluetooth disabled");
        synchronized (BleScanning.this) {
          // the OS stops the scan with the adapter; it is started again once Bluetooth is back
          if (scanning) {
            scanning = false;
            startPending = true;
          }
          bluetoothLeScanner = null;
        }
        bleStateSubject.onNext(BleConnectivityEvent.BLE_DISABLED);
      }
    }
  };

  /**
   * One callback instance serves every start, so stopScan with this same object stops whichever
   * scan is running.
   */
  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      handleScanResult(result);
    }

    @Override
    public void onBatchScanResults(java.util.List<ScanResult> results) {
      for (ScanResult result : results) {
        handleScanResult(result);
      }
    }

    @Override
    public void onScanFailed(int errorCode) {
      // This failure is only logged as a warning: scanning keeps its value and no error is
      // published.
      if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
        LogManager.w(TAG, "onScanFailed(): scan already started");
        return;
      }
      LogManager.e(TAG, "onScanFailed(): error code " + errorCode);
      // Only scanning is cleared and startPending is left as it is, so a later startScanning can
      // request a new start.
      synchronized (BleScanning.this) {
        scanning = false;
      }
      errorSubject.onNext(InBlueComLib.Error.BLE_SCAN_FAIL_ERROR);
    }
  };

  public BleScanning() {
    devicesSubject = PublishSubject.<BleDevice>create().toSerialized();
    errorSubject = PublishSubject.<InBlueComLib.Error>create().toSerialized();
    bleStateSubject = PublishSubject.<BleConnectivityEvent>create().toSerialized();
  }

  /**
   * Gets the Bluetooth adapter and registers the Bluetooth state receiver.
   */
  public synchronized void initialize(Context context) {
    // The application context is used both for the adapter and for the receiver. Registration
    // happens at most once while receiverRegistered is set, so calling initialize again only
    // refreshes the adapter.
    Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    if (bluetoothAdapter == null) {
      LogManager.e(TAG, "initialize(): no Bluetooth adapter");
    }
    if (!receiverRegistered) {
      appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      receiverRegistered = true;
    }
  }

  /**
   * The flag is cleared even when the unregister call throws, so a later initialize registers the
   * receiver again.
   */
  public synchronized void unregisterStateReceiver(Context context) {
    if (receiverRegistered) {
      Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      try {
        appContext.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException e) {
        LogManager.w(TAG, "unregisterStateReceiver(): receiver was not registered");
      }
      receiverRegistered = false;
    }
  }

  /**
   * The subjects are hot: subscribe before configure or startScanning to receive every device and
   * error.
   */
  public Observable<BleDevice> getScannedDevices() {
    return devicesSubject;
  }

  public Observable<InBlueComLib.Error> getErrorEvents() {
    return errorSubject;
  }

  public Observable<BleConnectivityEvent> getBleStateEvents() {
    return bleStateSubject;
  }

  /**
   * Stores the service provider code and the whitelist, then starts the scan unless it runs
   * already or was stopped definitively. Matching is done on each result, so a running scan
   * needs no restart to use the new filter.
   */
  public synchronized void configure(String spCode, ArrayList<String> cidpus) {
    this.spCode = spCode;
    setWhitelist(cidpus);
    // A pending start counts as active here, so configure never queues a second start.
    if (!isScanActive() && !definitiveStop) {
      startScanning(false);
    }
  }

  /**
   * Not synchronized: the volatile write alone publishes the copy. A null list becomes an empty
   * whitelist, and copying keeps later changes to the caller's list out of the matching.
   */
  public void setWhitelist(ArrayList<String> cidpus) {
    whitelist = cidpus != null ? new ArrayList<>(cidpus) : new ArrayList<String>();
  }

  /**
   * True while the scan runs or a start is pending.
   */
  public synchronized boolean isScanActive() {
    return scanning || startPending;
  }

  /**
   * Starts the scan. A start resetting the counter is an explicit start request: it lifts a
   * definitive stop. Without it, a definitively stopped scan stays stopped.
   */
  public synchronized void startScanning(boolean resetCounter) {
    // The order matters. The definitive flag is cleared before it is tested, so
    // startScanning(true) after stopScanning(true) starts the scan again, while
    // startScanning(false) returns at once.
    if (resetCounter) {
      definitiveStop = false;
    }
    if (definitiveStop) {
      LogManager.i(TAG, "startScanning(): scan stopped definitively, not started");
      return;
    }
    // A running scan or a pending start turns the call into a no-op, so repeated calls never stack
    // starts.
    if (scanning || startPending) {
      return;
    }
    requestStart();
  }

  /**
   * Stops the scan and any pending start. A definitive stop keeps the scan off until a start
   * resetting the counter.
   */
  public synchronized void stopScanning(boolean definitive) {
    if (definitive) {
      definitiveStop = true;
    }
    // Removing the callback and clearing startPending also cancels a start that waits for
    // Bluetooth, because the receiver starts the scan only when startPending is set.
    handler.removeCallbacks(delayedStart);
    startPending = false;
    stopLeScan();
  }

  /**
   * Restarts a running scan. One start of the window is kept for the restart after a command, so
   * a restart is skipped when fewer than two starts are left.
   */
  public synchronized void restartScanning() {
    if (!scanning) {
      return;
    }
    // Example: with four starts in the window, a restart would use the fifth and leave none for
    // the restart after a command. The restart is then skipped and the running scan continues.
    if (countRecentStarts() >= MAX_STARTS_PER_WINDOW - 1) {
      LogManager.d(TAG, "restartScanning(): skipped, too many scan starts");
      return;
    }
    // The window check above means that requestStart cannot be postponed by the start count here;
    // only a disabled adapter can still make it pending.
    stopLeScan();
    requestStart();
  }

  /**
   * Whether the number of scan starts allowed in the sliding window is reached.
   */
  public synchronized boolean isMaxRestartReached() {
    // The comparison uses >=, so with five starts in the last 30 s this reports true until the
    // oldest one ages out; it also purges expired timestamps as a side effect.
    return countRecentStarts() >= MAX_STARTS_PER_WINDOW;
  }

  /**
   * Callers hold the lock, because ArrayDeque is not thread-safe. Timestamps are appended in time
   * order, so expired ones are always at the front. elapsedRealtime keeps counting in deep sleep
   * and ignores wall-clock changes.
   */
  private int countRecentStarts() {
    long now = SystemClock.elapsedRealtime();
    while (!startTimes.isEmpty() && now - startTimes.peekFirst() >= START_WINDOW_MS) {
      startTimes.pollFirst();
    }
    return startTimes.size();
  }

  /**
   * Starts the scan now, or postpones it until Bluetooth is on or the window allows a new start.
   */
  private void requestStart() {
    // Callers hold the lock. A missing or disabled adapter marks the start as pending, and the
    // receiver's STATE_ON starts it later; without an adapter it stays pending.
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
      LogManager.w(TAG, "Bluetooth disabled, scan starts when it is enabled");
      startPending = true;
      return;
    }
    if (countRecentStarts() >= MAX_STARTS_PER_WINDOW) {
      // The oldest start leaves the window at its time plus 30000 ms: a start made at 2000 ms and
      // a request at 27000 ms give a 5000 ms wait. peekFirst is non-null because the count is at
      // least five, and a negative delay is clamped to 0.
      long delay = startTimes.peekFirst() + START_WINDOW_MS - SystemClock.elapsedRealtime();
      LogManager.w(TAG, "Too many scan starts, scan starts in " + delay + " ms");
      startPending = true;
      handler.postDelayed(delayedStart, Math.max(delay, 0));
      return;
    }
    if (bluetoothLeScanner == null) {
      bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
    }
    // getBluetoothLeScanner can return null when Bluetooth is off. The start is then reported as
    // an error and is not retried, with both scanning and startPending left false.
    if (bluetoothLeScanner == null) {
      LogManager.e(TAG, "No BLE scanner available");
      errorSubject.onNext(InBlueComLib.Error.BLE_SCAN_FAIL_ERROR);
      return;
    }
    // Low-latency mode with no filters passed to startScan, so every advertising reaches the
    // callback and all filtering happens in parseScanResult.
    ScanSettings settings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build();
    try {
      bluetoothLeScanner.startScan(null, settings, scanCallback);
      // A start is recorded only after startScan returns without throwing, so a failed start does
      // not use up the window.
      startTimes.addLast(SystemClock.elapsedRealtime());
      scanning = true;
      LogManager.i(TAG, "Scan started");
    } catch (SecurityException | IllegalStateException e) {
      LogManager.e(TAG, "Scan start failed: " + e.getMessage(), e);
      errorSubject.onNext(InBlueComLib.Error.BLE_SCAN_FAIL_ERROR);
    }
  }

  /**
   * scanning is cleared before stopScan, so the flag shows the scan as off even if the stop
   * throws. stopScan is called only while the adapter is enabled.
   */
  private void stopLeScan() {
    if (!scanning) {
      return;
    }
    scanning = false;
    try {
      if (bluetoothLeScanner != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
        bluetoothLeScanner.stopScan(scanCallback);
      }
      LogManager.i(TAG, "Scan stopped");
    } catch (SecurityException | IllegalStateException e) {
      LogManager.e(TAG, "Scan stop failed: " + e.getMessage(), e);
    }
  }

  /**
   * Parsing tries the AES of every whitelisted cidpu, so it runs off the scan callback thread.
   */
  private void handleScanResult(final ScanResult result) {
    // Results without manufacturer specific data are dropped on the callback thread, before any
    // work is posted.
    final ScanRecord record = result.getScanRecord();
    if (record == null || record.getManufacturerSpecificData() == null
        || record.getManufacturerSpecificData().size() == 0) {
      return;
    }
    // The whitelist and the service provider code are read once here, so a configure that arrives
    // while the task waits cannot mix an old whitelist with a new code.
    final ArrayList<String> cidpus = whitelist;
    final String serviceProvider = spCode;
    ScanThreadPool.post(new Runnable() {
      @Override
      public void run() {
        parseScanResult(result, record.getManufacturerSpecificData(), cidpus, serviceProvider);
      }
    });
  }

  /**
   * At most one BleDevice is published per scan result: the method returns at the first entry that
   * parses with antenna, channel and mode set and passes the OEM check.
   */
  private void parseScanResult(ScanResult result, SparseArray<byte[]> manufacturerData,
                               ArrayList<String> cidpus, String serviceProvider) {
    // no company id identifies the relays, so every manufacturer specific entry is tried
    for (int i = 0; i < manufacturerData.size(); i++) {
      byte[] data = manufacturerData.valueAt(i);
      if (data == null || data.length == 0) {
        continue;
      }
      try {
        // An IllegalArgumentException from matching or parsing skips the entry without a log. Any
        // other runtime exception is logged with the device address. In both cases the loop goes
        // on with the next entry.
        String cidpu = AdvertisingInfo.getMatchingCidpu(data, cidpus);
        ScanInfo scanInfo = AdvertisingInfo.parseManufacturerData(data, cidpu);
        // a frame without a valid antenna or channel is not a relay advertising
        if (scanInfo.getAntennaId() == null || scanInfo.getChannelId() == null || scanInfo.getMode() == null) {
          continue;
        }
        // With a null or empty service provider code, every OEM is accepted.
        if (!TextUtils.isEmpty(serviceProvider) && !DeviceFiltering.checkDevice(serviceProvider, scanInfo.getOemId())) {
          LogManager.d(TAG, "Device " + result.getDevice().getAddress() + " filtered out, OEM id " + scanInfo.getOemId());
          continue;
        }
        BluetoothDevice device = result.getDevice();
        // The bond state is read when this result is parsed, not when the scan started.
        boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        devicesSubject.onNext(new BleDevice(cidpu, scanInfo, device, result.getRssi(), bonded));
        return;
      } catch (IllegalArgumentException e) {
        // not an advertising of a known protocol version
      } catch (RuntimeException e) {
        LogManager.w(TAG, "Cannot parse advertising of " + result.getDevice().getAddress() + ": " + e.getMessage());
      }
    }
  }
}
