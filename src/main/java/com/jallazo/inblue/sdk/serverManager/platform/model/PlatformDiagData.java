/*
 * Builds the body for sendRemoteDiag from three parts: phone and SDK details in SmartphoneInfos,
 * one transceiver record in Trx_infos, and a list of per-key Key_infos. Every value is a String
 * passed in through positional constructors and read back through getters; nothing is parsed or
 * validated, so null or empty values go through as given.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

import java.util.ArrayList;

/**
 * This class contains the diagnostic information sent to the platform.
 */
public class PlatformDiagData {
    /**
     * The three fields are package-visible and not final, so classes in this package can replace
     * them after construction.
     */
    SmartphoneInfos smartphoneInfos;
    Trx_infos trxInfos;
    ArrayList<Key_infos> keysInfos;

    /**
     * Stores the list reference itself rather than a copy; a null or empty list is accepted
     * without a check.
     */
    public PlatformDiagData(SmartphoneInfos smartphoneInfos, Trx_infos trxInfos, ArrayList<Key_infos> keysInfos) {
        this.smartphoneInfos = smartphoneInfos;
        this.trxInfos = trxInfos;
        this.keysInfos = keysInfos;
    }

    /*
        To get all the keys info
    */
    public ArrayList<Key_infos> getKeysInfos() {
        // Returns the same list held by this object, so adding to or removing from it changes what
        // this diagnostic object carries.
        return keysInfos;
    }

    /*
        To get all the smartphone info
    */
    public SmartphoneInfos getSmartphone() {
        return smartphoneInfos;
    }

    /*
        To get all the trx info
    */
    public Trx_infos getTrx() {
        return trxInfos;
    }

    /**
     * One record per key; dates, rights and states are kept as raw Strings, so their format is
     * decided by whoever builds them.
     */
    public static class Key_infos {

        String cidpu;
        String calibration;
        String ble_communication;
        String on_start_position;
        String start_date;
        String end_date;
        String tsr;
        String rights;

        /**
         * Eight String parameters in a fixed order; a swap such as start_date with end_date
         * compiles and is only visible in the data sent.
         */
        public Key_infos(String cidpu, String calibration, String ble_communication, String on_start_position, String start_date, String end_date, String tsr, String rights) {
            this.cidpu = cidpu;
            this.calibration = calibration;
            this.ble_communication = ble_communication;
            this.on_start_position = on_start_position;
            this.start_date = start_date;
            this.end_date = end_date;
            this.tsr = tsr;
            this.rights = rights;
        }

        /*
            To get BLE communication
        */
        public String getBle_communication() {
            return ble_communication;
        }

        /*
            To get calibration state
        */
        public String getCalibration() {
            return calibration;
        }

        /*
            To get Cidpu
        */
        public String getCidpu() {
            return cidpu;
        }

        /*
            To get end date
        */
        public String getEnd_date() {
            return end_date;
        }

        /*
            To get on-start position
        */
        public String getOn_start_position() {
            return on_start_position;
        }

        /*
            To get key rights
        */
        public String getRights() {
            return rights;
        }

        /*
            To get start date
        */
        public String getStart_date() {
            return start_date;
        }

        /*
            To get Tsr
        */
        public String getTsr() {
            return tsr;
        }

    }

    /**
     * Twelve String fields describing the SDK, the TA, the phone and its connectivity, plus the
     * last error seen.
     */
    public static class SmartphoneInfos {

        String sdk_version;
        String ta_version;
        String platform_environment;

        String sp_code;
        String os;
        String model;
        String name;
        String token_Notification;

        String bluetooth_status;
        String connectivity_status;

        String last_error;
        String google_services_version;

        /**
         * Order matters: versions and environment first, then sp code, os, model, name and
         * notification token, then bluetooth and connectivity status, last error and services
         * version.
         */
        public SmartphoneInfos(String sdk_version, String ta_version, String platform_environment, String sp_code, String os, String model, String name, String token_Notification, String bluetooth_status, String connectivity_status, String last_error, String google_services_version) {
            this.sdk_version = sdk_version;
            this.ta_version = ta_version;
            this.platform_environment = platform_environment;
            this.sp_code = sp_code;
            this.os = os;
            this.model = model;
            this.name = name;
            this.token_Notification = token_Notification;
            this.bluetooth_status = bluetooth_status;
            this.connectivity_status = connectivity_status;
            this.last_error = last_error;
            this.google_services_version = google_services_version;
        }

        /*
            To get Bluetooth status
        */
        public String getBluetooth_status() {
            return bluetooth_status;
        }

        /*
            To get Connectivity status
        */
        public String getConnectivity_status() {
            return connectivity_status;
        }

        /*
            To get Google services version
        */
        public String getGoogle_services_version() {
            return google_services_version;
        }

        /*
            To get Last error
        */
        public String getLast_error() {
            return last_error;
        }

        /*
            To get model
        */
        public String getModel() {
            return model;
        }

        /*
            To get name
        */
        public String getName() {
            return name;
        }

        /*
            To get OS
        */
        public String getOs() {
            return os;
        }

        /*
            To get platform environment
        */
        public String getPlatform_environment() {
            return platform_environment;
        }

        /*
            To get SDK version
        */
        public String getSdk_version() {
            return sdk_version;
        }

        /*
            To get sp code
        */
        public String getSp_code() {
            return sp_code;
        }

        /*
            To get Ta version
        */
        public String getTa_version() {
            return ta_version;
        }

        /*
            To get Token Notification
        */
        public String getToken_Notification() {
            return token_Notification;
        }

    }

    /**
     * Single transceiver record: an identifier, a BLE version and a raw data string passed through
     * unchanged.
     */
    public static class Trx_infos {

        String cidpu;
        String ble_version;
        String raw_data;

        /**
         * Three Strings in the order cidpu, ble_version, raw_data.
         */
        public Trx_infos(String cidpu, String ble_version, String raw_data) {
            this.cidpu = cidpu;
            this.ble_version = ble_version;
            this.raw_data = raw_data;
        }

        /*
            To get BLE version
        */
        public String getBle_version() {
            return ble_version;
        }

        /*
            To get Cidpu
        */
        public String getCidpu() {
            return cidpu;
        }

        /*
            To get Raw data
        */
        public String getRaw_data() {
            return raw_data;
        }

    }

}
