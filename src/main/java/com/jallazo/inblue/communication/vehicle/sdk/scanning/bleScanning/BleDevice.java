package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

/**
 * Ble device corresponding to a received relay ble advertising
 */
public final class BleDevice {

  private static final String TAG = "IBL/BleDevice";

  private final String cidpu;
  private ScanInfo manufacturerData;
  private final String bleAddress;
  private final int rssi;
  private final boolean bonded;

  /**
   * Create a new BleDevice
   *
   * @param cidpu            the device cidpu
   * @param manufacturerData the manufacturer data advertised
   * @param bluetoothDevice    the bluetooth device
   * @param rssi             the rssi signal level
   * @param bonded           whether the device is bonded
   */
  public BleDevice(String cidpu, ScanInfo manufacturerData, BluetoothDevice bluetoothDevice, int rssi, boolean bonded) {
    this.cidpu = cidpu;
    this.manufacturerData = manufacturerData;
    // The address is read once here, so a null device fails at construction rather than later in
    // equals or hashCode.
    this.bleAddress = bluetoothDevice.getAddress();
    this.rssi = rssi;
    this.bonded = bonded;
  }

  @Override public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    // Exact class match, so subclasses never compare equal.
    if (other == null || other.getClass() != BleDevice.class) {
      return false;
    }
    BleDevice bleDevice = (BleDevice) other;

    // Identity is the Bluetooth address alone; two sightings of one relay with different RSSI,
    // cidpu or data compare equal.
    return bleAddress.equals(bleDevice.bleAddress);
  }

  /**
   * Get bluetooth mac address of the ble device
   */
  public String getBleAddress() {
    return bleAddress;
  }

  /**
   * Get the vehicle cidpu this relay device is issued from
   */
  public String getCidpu() {
    return cidpu;
  }

  /**
   * Get decoded manufacturer data contained by the advertising packet of this device
   */
  public ScanInfo getManufacturerData() {
    return manufacturerData;
  }

  /**
   * Get signal strength associated (in dB)
   */
  public int getRssi() {
    return rssi;
  }

  /**
   * Check whether this device has encrypted status information (protocol version other than 2 and no cidpu known)
   *
   * @return true if encrypted
   */
  public boolean hasEncryptedStatus() {
    // Anything other than version 2 counts as encrypted until a cidpu has been matched; a null or
    // empty cidpu both count as unknown.
    return manufacturerData.getVersion() != ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2 && TextUtils.isEmpty(cidpu);
  }

  /**
   * Must stay consistent with equals, which compares only the address.
   */
  @Override public int hashCode() {
    return bleAddress.hashCode();
  }

  public boolean isBonded() {
    return bonded;
  }

}
