package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

/**
 * Events related to ble availability
 */
public enum BleConnectivityEvent {
  /**
   * Event used when ble is enabled
   */
  BLE_ENABLED,
  /**
   * Event used when ble is disabled
   */
  BLE_DISABLED
}
