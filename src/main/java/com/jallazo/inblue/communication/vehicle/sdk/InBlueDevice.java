package com.jallazo.inblue.communication.vehicle.sdk;

import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleDevice;

/**
 * This class represents an Bluetooth Low Energy device which could be switched to the pairing mode
 * and used as a FOB.
 */
public final class InBlueDevice {

    private static final String TAG = "InBlueC.Device";

    /**
     * Device status
     */
    public enum Status {
        /**
         * The device is not in range of detection
         */
        NOT_IN_RANGE,
        /**
         * The device is in range of detection
         */
        IN_RANGE,
        /**
         * The device is in connection
         */
        IN_CONNECTION,
        /**
         * The device no longer available
         */
        UNAVAILABLE;

        /**
         * Maps an ordinal back to a status; any value outside 0..3 yields null rather than an
         * exception, so callers must handle null.
         */
        public static Status get(int ordinal) {
            return ordinal >= 0 && ordinal < Status.values().length ? Status.values()[ordinal] : null;
        }
    }

    private String cidpu;

    private String macAddress;

    private Status status;

    private boolean bonded = false;

    private int rssi;

    private ScanInfo scanInfo;

    /**
     * Default constructor
     */
    public InBlueDevice() {
        // Empty identifiers mean "unknown"; equals treats an empty cidpu or mac address as never
        // matching anything.
        cidpu = "";
        macAddress = "";
        status = Status.UNAVAILABLE;
    }

    /**
     * Constructor used with a {@link BleDevice} object
     *
     * @param scannedDevice The scanned device
     */
    public InBlueDevice(BleDevice scannedDevice) {
        // Copies the identity, signal and advertising details from the scan, but the status always
        // starts as UNAVAILABLE regardless of what was scanned.
        cidpu = scannedDevice.getCidpu();
        macAddress = scannedDevice.getBleAddress();
        rssi = scannedDevice.getRssi();
        scanInfo = scannedDevice.getManufacturerData();
        bonded = scannedDevice.isBonded();
        status = Status.UNAVAILABLE;
    }

    /**
     * Override to compare InBlueDevice objects
     *
     * @param obj The InBlueDevice object to compare
     *
     * @return True if both objects are same
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Exact class match is required; since the class is final this only excludes null and
        // foreign types.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        // The cidpu takes priority: when this device has a cidpu, only cidpus are compared and the
        // mac address is ignored. The mac address is used only when this device has no cidpu. Two
        // devices with empty cidpu and empty mac address are never equal except by reference.
        InBlueDevice device = (InBlueDevice) obj;
        /**
         * If the Cidpus have been received it compare the Cidpus otherwise the device mac addresses
         */
        return (TextUtils.isEmpty(cidpu) ? false : TextUtils.equals(cidpu, device.getCidpu()))
                || (TextUtils.isEmpty(macAddress) ? false : TextUtils.isEmpty(cidpu)
                && TextUtils.equals(macAddress, device.getMacAddress()));
    }

    /**
     * Override to keep hashing consistent with {@link #equals(Object)}
     *
     * @return The hash code of the device
     */
    @Override
    public int hashCode() {
        // Equality may rest on the cidpu or on the mac address, and both can change after
        // creation, so no single field gives a hash that agrees with equals.
        return 0;
    }

    /**
     * Allows to get the cidpu of the device
     *
     * @return Device cidpu
     */
    public String getCidpu() {
        return cidpu;
    }

    /**
     * Allows to get the mac address of the device
     *
     * @return Device mac address
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Allows to get the rssi (signal strength) of the device
     *
     * @return the rssi
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * Allows to get the scanned information of the device
     *
     * @return the information scan
     */
    public ScanInfo getScanInfo() {
        return scanInfo;
    }

    /**
     * Allows to get the device status
     *
     * @return Device scanned status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Checks whether or not the device is bonded
     *
     * @return True if the device is bonded, False otherwise
     */
    public boolean isBonded() {
        return bonded;
    }

    /**
     * Allows to set the Cidpu of the device
     *
     * @param id The Cidpu of the device
     */
    public void setCidpu(String id) {
        cidpu = id;
    }

    /**
     * Allows to set the mac address of the device
     *
     * @param address The mac address of the device
     */
    public void setMacAddress(String address) {
        macAddress = address;
    }

    /**
     * Allows to set the rssi (signal strength) of the device
     *
     * @param rssi The rssi (signal strength) of the device to set
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Allows to set the device status
     *
     * @param status The device status to set
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Overrides the toString method to print the device information
     *
     * @return The device information
     */
    @Override
    public String toString() {
        // status.name() throws if status was set to null through setStatus; scanInfo may be null
        // and then prints as "null".
        return "[ cidpu = " + cidpu + " ," + "macAddress = " + macAddress + " ," + "status = " + status.name()
                + " ," + "bonded = " + bonded + " ," + "rssi = " + rssi + " ," + "manufacturerData = " + scanInfo + " ]";
    }
}
