package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * This class contains the identification data for the smartphone to send to the platform.
 */
public class IdentificationDataSmartphone {

    private String appName;

    private String appVersion;

    private String sdkVersion;

    private String taVersion;

    private String osVersion;

    private String deviceId;

    private String smartphoneType;

    private String notificationSystem;

    private String token;

    private String appInstallationId;

    private String smartphoneModel;

    private String keyRotationVersion;

    private String teeVersion;

    private String teeEnv;

    private String taInstalled;


    /**
     * The constructor order puts smartphoneModel, teeVersion and keyRotationVersion in a different
     * order from the fields. Positional String arguments are easy to swap without a compile error.
     */
    public IdentificationDataSmartphone(String appName, String appVersion, String sdkVersion, String taVersion, String osVersion, String deviceId, String token, String appInstallationId, String smartphoneModel, String teeVersion, String keyRotationVersion, String taInstalled, String teeEnv) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.taVersion = taVersion;
        this.osVersion = osVersion;
        this.deviceId = deviceId;
        // smartphoneType and notificationSystem are always fixed to "android" and "FCM". They
        // cannot be changed because no setters exist.
        this.smartphoneType = "android";
        this.notificationSystem = "FCM";
        this.token = token;
        this.appInstallationId = appInstallationId;
        this.smartphoneModel = smartphoneModel;
        this.keyRotationVersion = keyRotationVersion;
        this.teeVersion = teeVersion;
        this.teeEnv = teeEnv;
        this.taInstalled = taInstalled;
    }

    /*
        To get App Installation Id
    */
    public String getAppInstallationId() {
        return appInstallationId;
    }

    /*
        To get App Name
    */
    public String getAppName() {
        return appName;
    }

    /*
        To get App Version
    */
    public String getAppVersion() {
        return appVersion;
    }

    /*
        To get Device Id
    */
    public String getDeviceId() {
        return deviceId;
    }

    /*
        To get KeyRotationVersion
    */
    public String getKeyRotationVersion() {
        return keyRotationVersion;
    }

    /*
        To get Notification System
    */
    public String getNotificationSystem() {
        return notificationSystem;
    }

    /*
        To get OS version
    */
    public String getOsVersion() {
        return osVersion;
    }

    /*
        To get SDK version
    */
    public String getSdkVersion() {
        return sdkVersion;
    }

    /*
        To get Smartphone model
    */
    public String getSmartphoneModel() {
        return smartphoneModel;
    }

    /*
        To get Smartphone type
    */
    public String getSmartphoneType() {
        return smartphoneType;
    }

    /*
        To get Ta Installed
    */
    public String getTaInstalled() {
        return taInstalled;
    }

    /*
        To get Ta Version
    */
    public String getTaVersion() {
        return taVersion;
    }

    /*
        To get Tee Env
    */
    public String getTeeEnv() {
        return teeEnv;
    }

    /*
        To get Tee Version
    */
    public String getTeeVersion() {
        return teeVersion;
    }

    /*
        To get Token
    */
    public String getToken() {
        return token;
    }

    /*
        To set Key Rotation Version
    */
    public void setKeyRotationVersion(String keyRotationVersion) {
        this.keyRotationVersion = keyRotationVersion;
    }

    /*
        To set Ta Installed
    */
    public void setTaInstalled(String taInstalled) {
        this.taInstalled = taInstalled;
    }

    /*
        To set Tee Env
    */
    public void setTeeEnv(String teeEnv) {
        this.teeEnv = teeEnv;
    }

    /*
        To set Tee Version
    */
    public void setTeeVersion(String teeVersion) {
        this.teeVersion = teeVersion;
    }
}
