package com.jallazo.inblue.communication.vehicle.sdk;

import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleDevice;

/**
 * Public class for in blue trx
 */

public final class InBlueTrx {


    private static final String LOG_TAG = "IBL/Device";

    private String cidpu, macAddress;

    private int rssi;
    private ScanInfo scanInfo;
    private boolean bonded;
    private Status status;

    public enum Status {

        /**
         * Not in range
         */
        NOT_IN_RANGE,

        /**
         * In range
         */
        IN_RANGE,

        /**
         * In connection
         */
        IN_CONNECTION,

        /**
         * Unavailable
         */
        UNAVAILABLE;

        /**
         * Casts the given integer to an enum entry. Returns null if the integer does not correspond to any enum entry.
         *
         * @param value the integer value to get the enum for
         * @return the corresponding enum or null
         */
        public static Status get(final int value) {
            // Maps by declaration order, so 0 is NOT_IN_RANGE and 3 is UNAVAILABLE; reordering the
            // entries changes what stored integers mean.
            if (value >= 0 && value < values().length) {
                return values()[value];
            }
            return null;
        }
    }

    public String getCidpu() {
        return cidpu;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public ScanInfo getScanInfo() {
        return scanInfo;
    }


    public boolean isBonded() {
        return bonded;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public Status getStatus() {

        return status;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setCidpu(String cidpu) {
        this.cidpu = cidpu;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Two devices match on an equal non-empty cidpu, or, when this cidpu is empty, on an equal
     * non-empty MAC. The test is one-sided: a device with a cidpu is never equal to one matched
     * only by MAC. hashCode is not overridden, so hash-based collections will not use this
     * equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || obj.getClass() != this.getClass())
            return false;

        InBlueTrx o = (InBlueTrx) obj;
        boolean same = true;
        // Match on cidpu when known, otherwise fall back to the MAC address
        if (!TextUtils.isEmpty(this.cidpu) && TextUtils.equals(this.cidpu, o.getCidpu())
                || !TextUtils.isEmpty(this.macAddress) && TextUtils.isEmpty(this.cidpu) && TextUtils.equals(this.macAddress, o.getMacAddress())) {
            return same;
        }
        return same = false;
    }

    /**
     * Throws if status is null, which can happen after setStatus(null).
     */
    @Override
    public String toString() {
        return "[ cidpu = " + cidpu
                + " ,macAddress = " + macAddress
                + " ,status = " + status.name()
                + " ,bonded = " + bonded
                + " ,rssi = " + rssi
                + " ,manufacturerData = " + scanInfo
                + " ]";
    }

    /**
     * Copies the scan fields once; later changes to the BleDevice are not reflected here.
     */
    public InBlueTrx(final BleDevice bleDevice) {
        this.cidpu = bleDevice.getCidpu();
        this.macAddress = bleDevice.getBleAddress();
        this.rssi = bleDevice.getRssi();
        this.scanInfo = bleDevice.getManufacturerData();
        this.bonded = bleDevice.isBonded();
        this.status = Status.UNAVAILABLE;
    }

    /**
     * Empty identifiers make this instance equal to no other until a cidpu or MAC is set.
     */
    public InBlueTrx() {
        this.cidpu = "";
        this.macAddress = "";
        this.status = Status.UNAVAILABLE;
    }
}
