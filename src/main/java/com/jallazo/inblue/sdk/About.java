/*
 * Collects SDK, environment, phone, application and per-key values into one Parcelable snapshot
 * that can be passed between Android components and shown as multi-line text. The public
 * constructor fills what is known when it runs, and the update methods later overwrite single
 * sections in place. Four nested Parcelable classes each hold one section. About writes them in a
 * fixed order and its Parcel constructor reads them back in that same order. VKey turns a virtual
 * key's dates and flags into display strings when it is built, so those values are frozen at that
 * moment.
 */
package com.jallazo.inblue.sdk;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class About implements Parcelable {

    /**
     * Used by Parcel readers to rebuild an About through the protected Parcel constructor.
     */
    public static final Creator<About> CREATOR = new Creator<About>() {
        @Override
        public About createFromParcel(Parcel in) {
            return new About(in);
        }

        @Override
        public About[] newArray(int size) {
            return new About[size];
        }
    };

    private String version;
    private String taVersion;
    private Environment environment;
    private SmartphoneInfos smartphoneInfos;
    private ApplicationInfos applicationInfos;
    /**
     * Starts empty and is replaced as a whole by updateKey, never edited item by item.
     */
    private ArrayList<VKey> keyList;


    /**
     * Reads fields in exactly the order writeToParcel writes them, and each nested section comes
     * back through its own CREATOR. Adding or reordering a field in one method without the other
     * misaligns every value after it.
     */
    protected About(Parcel in) {
        version = in.readString();
        taVersion = in.readString();
        environment = in.readParcelable(Environment.class.getClassLoader());
        smartphoneInfos = in.readParcelable(SmartphoneInfos.class.getClassLoader());
        applicationInfos = in.readParcelable(ApplicationInfos.class.getClassLoader());
        keyList = in.createTypedArrayList(VKey.CREATOR);
    }

    /**
     * Builds a snapshot from the given identifiers and the current device: the OS release and
     * model come from Build, and the name comes from the default Bluetooth adapter. The status
     * fields, token and sdk state start as empty strings, and the platform version starts as
     * "Unknown", until the update methods run.
     */
    public About(String version_ta, String platform, String spcode, String installId, String deviceId) {
        // The SDK version is a fixed literal; the version_ta argument only fills taVersion.
        this.version = "8.0.1-sid20210101-n0";
        this.taVersion = version_ta;
        this.environment = new Environment(platform, spcode);

        // getDefaultAdapter returns null on a device without Bluetooth; the device name is then
        // left null.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        this.smartphoneInfos = new SmartphoneInfos(Build.VERSION.RELEASE,
                mBluetoothAdapter != null ? mBluetoothAdapter.getName() : null, Build.MODEL, deviceId);
        // Token and sdk state start as empty strings until updateApplicationInfos replaces them.
        this.applicationInfos = new ApplicationInfos(installId, "", "");

        // Starts empty, so toString prints only the key list header until updateKey runs.
        this.keyList = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ApplicationInfos getApplicationInfos() {
        return applicationInfos;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public ArrayList<VKey> getKeyList() {
        return keyList;
    }

    public SmartphoneInfos getSmartphoneInfos() {
        return smartphoneInfos;
    }

    public String getTaVersion() {
        return taVersion;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Builds a sectioned report, one "label: value" line per field. It relies on the three section
     * objects being non-null, as the public constructor sets them. Any null field value prints as
     * "null" through string concatenation.
     */
    @Override
    public String toString() {
        String about_str = "VERSION\n";
        about_str += "SDK version: " + version + "\n";
        about_str += "TA version: " + taVersion + "\n";

        about_str += "\n\nENVIRONMENT\n";
        about_str += "Platform: " + environment.getPlatform() + "\n";
        about_str += "Platform version: " + environment.getPlatformVersion() + "\n";
        about_str += "SpCode: " + environment.getSpCode() + "\n";

        about_str += "\n\nSMARTPHONE\n";
        about_str += "DeviceId: " + smartphoneInfos.getDeviceId() + "\n";
        about_str += "OS version: " + smartphoneInfos.getOsVersion() + "\n";
        about_str += "name: " + smartphoneInfos.getDeviceName() + "\n";
        about_str += "model: " + smartphoneInfos.getDeviceModel() + "\n";
        about_str += "Bluetooth status: " + smartphoneInfos.getBluetoothStatus() + "\n";
        about_str += "Connectivity status: " + smartphoneInfos.getConnectivityStatus() + "\n";
        about_str += "Google Services Version: " + smartphoneInfos.getGoogleServicesVersion() + "\n";

        about_str += "\n\nAPPLICATION\n";
        about_str += "AppInstallationId: " + applicationInfos.getAppInstallationId() + "\n";
        about_str += "TokenNotification: " + applicationInfos.getTokenNotification() + "\n";
        about_str += "sdkState: " + applicationInfos.getSdkState() + "\n";

        // A null list prints "No key"; an empty list prints only this header.
        about_str += "\n\nKey list: \n";
        if (keyList != null) {
            for (VKey key : keyList) {
                about_str += key.getCidpu() + ": \n";
                about_str += "Calibration: " + key.getCalibrationStatus() + "\n";
                about_str += "Communication: " + key.getCommunicationStatus() + "\n";
                about_str += "OnStartPosition: " + key.isOnStartPosition() + "\n";
                about_str += "Start date: " + key.getStartDate() + " \n";
                about_str += "End date: " + key.getEndDate() + " \n";
                // Shows the formatted tsr followed by the time left in parentheses, for example
                // "(1 day(s) 1:1:1)" or "(TSR expired)".
                about_str += "TSR: " + key.getTsr() + " (" + key.getTsrLeft() + ") \n";
                about_str += "rights: " + key.getRights() + "\n";
            }
        } else {
            about_str += "No key \n";
        }

        return about_str;
    }

    /**
     * Writes straight into the nested object's private fields, which the enclosing class may
     * access. Either argument may be null and is stored as given.
     */
    public void updateApplicationInfos(String token, String sdkStatus) {
        this.applicationInfos.tokenNotification = token;
        this.applicationInfos.sdkState = sdkStatus;
    }

    /**
     * Rebuilds the key list with one VKey per vehicle, in list order, and each VKey computes its
     * dates and time left at this moment. A null list keeps the previous keys, while an empty list
     * clears them. Each vehicle's virtual key and both statuses must be non-null; otherwise the
     * call throws before keyList is replaced, leaving the old list in place.
     */
    public void updateKey(List<VehicleView> vehicles) {
        if (vehicles != null) {
            // built aside and then swapped in: a diagnostic read on another thread never sees it half filled
            ArrayList<VKey> keys = new ArrayList<>();
            for (VehicleView vehicle : vehicles) {
                keys.add(new VKey(vehicle.getVirtualKey(),
                        vehicle.getCalibrationStatus().toString(), vehicle.getCommunicationStatus().toString(),
                        Boolean.toString(vehicle.isOnStartPosition())));
            }
            this.keyList = keys;
        }
    }

    /**
     * Replaces the "Unknown" default that Environment's constructor sets.
     */
    public void updatePlatformInfos(String platformVersion) {
        this.environment.setPlatformVersion(platformVersion);
    }

    /**
     * Stores the three states as text: each boolean becomes "true" or "false", and the int becomes
     * its decimal form, so 1 becomes "1". Before the first call all three are empty strings.
     */
    public void updateSmartphoneInfos(boolean bluetoothState, boolean connectivityState, int googleServiceState) {
        this.smartphoneInfos.bluetoothStatus = Boolean.toString(bluetoothState);
        this.smartphoneInfos.connectivityStatus = Boolean.toString(connectivityState);
        this.smartphoneInfos.googleServicesVersion = Integer.toString(googleServiceState);
    }

    /**
     * The order here must match the Parcel constructor. writeTypedList writes each VKey through
     * its own writeToParcel, and createTypedArrayList reads them back with VKey.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeString(taVersion);
        dest.writeParcelable(environment, flags);
        dest.writeParcelable(smartphoneInfos, flags);
        dest.writeParcelable(applicationInfos, flags);
        dest.writeTypedList(getKeyList());
    }


    /**
     * Holds the installation id given at construction, plus the token and sdk state that
     * About.updateApplicationInfos later overwrites.
     */
    public static class ApplicationInfos implements Parcelable {
        public static final Creator<ApplicationInfos> CREATOR = new Creator<ApplicationInfos>() {
            @Override
            public ApplicationInfos createFromParcel(Parcel in) {
                return new ApplicationInfos(in);
            }

            @Override
            public ApplicationInfos[] newArray(int size) {
                return new ApplicationInfos[size];
            }
        };
        private String appInstallationId;
        private String tokenNotification;
        private String sdkState;

        /**
         * Reads the three strings in the order writeToParcel writes them.
         */
        protected ApplicationInfos(Parcel in) {
            appInstallationId = in.readString();
            tokenNotification = in.readString();
            sdkState = in.readString();
        }

        public ApplicationInfos(String appInstallId, String token, String sdkStatus) {
            this.appInstallationId = appInstallId;
            this.tokenNotification = token;
            this.sdkState = sdkStatus;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getAppInstallationId() {
            return appInstallationId;
        }

        public String getSdkState() {
            return sdkState;
        }

        public String getTokenNotification() {
            return tokenNotification;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(appInstallationId);
            dest.writeString(tokenNotification);
            dest.writeString(sdkState);
        }
    }

    /**
     * Holds the platform and sp code fixed at construction, and a platform version that stays
     * "Unknown" until setPlatformVersion is called.
     */
    public static class Environment implements Parcelable {

        public static final Creator<Environment> CREATOR = new Creator<Environment>() {
            @Override
            public Environment createFromParcel(Parcel in) {
                return new Environment(in);
            }

            @Override
            public Environment[] newArray(int size) {
                return new Environment[size];
            }
        };

        private String platform;
        private String spCode;
        private String platformVersion;

        /**
         * Reads the three strings in the order writeToParcel writes them.
         */
        protected Environment(Parcel in) {
            platform = in.readString();
            spCode = in.readString();
            platformVersion = in.readString();
        }

        public Environment(String platform, String spcode) {
            this.platform = platform;
            this.spCode = spcode;
            this.platformVersion = "Unknown";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getPlatform() {
            return platform;
        }

        public String getPlatformVersion() {
            return platformVersion;
        }

        public String getSpCode() {
            return spCode;
        }

        public void setPlatformVersion(String platformVersion) {
            this.platformVersion = platformVersion;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(platform);
            dest.writeString(spCode);
            dest.writeString(platformVersion);
        }

    }

    /**
     * Holds device identity fixed at construction, plus three status strings that start empty and
     * are filled by About.updateSmartphoneInfos.
     */
    public static class SmartphoneInfos implements Parcelable {
        public static final Creator<SmartphoneInfos> CREATOR = new Creator<SmartphoneInfos>() {
            @Override
            public SmartphoneInfos createFromParcel(Parcel in) {
                return new SmartphoneInfos(in);
            }

            @Override
            public SmartphoneInfos[] newArray(int size) {
                return new SmartphoneInfos[size];
            }
        };
        private String deviceId;
        private String osVersion;
        private String deviceName;
        private String deviceModel;
        private String bluetoothStatus;
        private String connectivityStatus;
        private String googleServicesVersion;

        /**
         * Reads seven strings in the order writeToParcel writes them, with deviceId first.
         */
        protected SmartphoneInfos(Parcel in) {
            deviceId = in.readString();
            osVersion = in.readString();
            deviceName = in.readString();
            deviceModel = in.readString();
            bluetoothStatus = in.readString();
            connectivityStatus = in.readString();
            googleServicesVersion = in.readString();
        }


        /**
         * The parameter order is osVersion, deviceName, model, deviceId, so deviceId comes last
         * here though it is first in the parcel. deviceName is null when About finds no Bluetooth
         * adapter.
         */
        public SmartphoneInfos(String osVersion, String deviceName, String model, String deviceId) {
            this.osVersion = osVersion;
            this.deviceName = deviceName;
            this.deviceModel = model;
            this.deviceId = deviceId;
            this.bluetoothStatus = "";
            this.connectivityStatus = "";
            this.googleServicesVersion = "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getBluetoothStatus() {
            return bluetoothStatus;
        }

        public String getConnectivityStatus() {
            return connectivityStatus;
        }

        public String getDeviceId() {
            return this.deviceId;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getGoogleServicesVersion() {
            return googleServicesVersion;
        }

        public String getOsVersion() {
            return osVersion;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(deviceId);
            dest.writeString(osVersion);
            dest.writeString(deviceName);
            dest.writeString(deviceModel);
            dest.writeString(bluetoothStatus);
            dest.writeString(connectivityStatus);
            dest.writeString(googleServicesVersion);
        }
    }

    /**
     * Display snapshot of one virtual key. Every value is turned into a string when it is built,
     * so the dates, time left and rights stay fixed afterwards even as the clock moves on.
     */
    public static class VKey implements Parcelable {
        public static final Creator<VKey> CREATOR = new Creator<VKey>() {
            @Override
            public VKey createFromParcel(Parcel in) {
                return new VKey(in);
            }

            @Override
            public VKey[] newArray(int size) {
                return new VKey[size];
            }
        };
        private String cidpu;
        private String calibrationStatus;
        private String communicationStatus;
        private String onStartPosition;
        private String startDate;
        private String endDate;
        private String tsr;
        private String tsrLeft;
        private String rights;

        /**
         * Reads the nine strings in the order writeToParcel writes them.
         */
        protected VKey(Parcel in) {
            cidpu = in.readString();
            calibrationStatus = in.readString();
            communicationStatus = in.readString();
            onStartPosition = in.readString();
            startDate = in.readString();
            endDate = in.readString();
            tsr = in.readString();
            tsrLeft = in.readString();
            rights = in.readString();
        }

        /**
         * Requires a non-null virtualKey whose start, end and tsr dates are non-null. Each date is
         * formatted in the device's default time zone as yyyy-MM-dd HH:mm:ss.
         */
        public VKey(VirtualKey virtualKey, String calibrationStatus, String communicationStatus, String onStartPosition) {
            this.cidpu = virtualKey.getCidpu();
            this.calibrationStatus = calibrationStatus;
            this.communicationStatus = communicationStatus;
            this.onStartPosition = onStartPosition;

            this.startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(virtualKey.getStartDate());
            this.endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(virtualKey.getEndDate());

            // delta is the milliseconds from now until the tsr date. A value of zero or below
            // counts as expired: the tsr text is still kept, but tsrLeft says so.
            Date currentDate = new Date();
            long delta = virtualKey.getTsr().getTime() - currentDate.getTime();
            if (delta > 0) {
                this.tsr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(virtualKey.getTsr());
                tsrLeft = formatTsrLeft(delta);
            } else {
                this.tsr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(virtualKey.getTsr());
                this.tsrLeft = "TSR expired";
            }

            this.rights = buildRights(virtualKey.isAuthorizedToStart(), virtualKey.isAuthorizedToUnlockDriverDoor(),
                    virtualKey.isAuthorizedToUnlockOtherDoors(), virtualKey.isAuthorizedToUnlockTrunk(),
                    virtualKey.isAuthorizedForRemoteDiagnostic());
        }

        /**
         * Splits a positive millisecond span into days, then the rest as hours:minutes:seconds,
         * dropping leftover milliseconds and without zero padding. Each part subtracts the next
         * larger unit's total. For example, delta 90061000 gives 90061 s, 1 day, 25-24=1 h,
         * 1501-25*60=1 min and 90061-1501*60=1 s, which is "1 day(s) 1:1:1".
         */
        private String formatTsrLeft(long delta) {
            long seconds = delta / 1000;

            int nbDay = (int) TimeUnit.SECONDS.toDays(seconds);
            long nbHour = TimeUnit.SECONDS.toHours(seconds) - (nbDay * 24);
            long nbMinute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
            long nbSeconds = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) * 60);

            return Integer.toString(nbDay) + " day(s) "
                    + Long.toString(nbHour) + ":"
                    + Long.toString(nbMinute) + ":"
                    + Long.toString(nbSeconds);
        }

        /**
         * Lists the granted rights in a fixed order joined by commas; start plus trunk, for
         * example, gives "START_STOP,UNLOCK_TRUNK". With no rights granted the result is an empty
         * string.
         */
        private String buildRights(boolean isAuthorizedToStart, boolean isAuthorizedToUnlockDriverDoor,
                                   boolean isAuthorizedToUnlockOtherDoors, boolean isAuthorizedToUnlockTrunk,
                                   boolean isAuthorizedForRemoteDiagnostic) {
            ArrayList<String> arrayRights = new ArrayList<>();
            if (isAuthorizedToStart)
                arrayRights.add("START_STOP");
            if (isAuthorizedToUnlockDriverDoor)
                arrayRights.add("UNLOCK_DRIVER_DOOR");
            if (isAuthorizedToUnlockOtherDoors)
                arrayRights.add("UNLOCK_OTHERS_DOORS");
            if (isAuthorizedToUnlockTrunk)
                arrayRights.add("UNLOCK_TRUNK");
            if (isAuthorizedForRemoteDiagnostic)
                arrayRights.add("REMOTE_DIAG");

            String rights = TextUtils.join(",", arrayRights);
            return (arrayRights.size() > 0) ? rights : "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getCalibrationStatus() {
            return calibrationStatus;
        }

        public String getCidpu() {
            return cidpu;
        }

        public String getCommunicationStatus() {
            return communicationStatus;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getRights() {
            return rights;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getTsr() {
            return tsr;
        }

        public String getTsrLeft() {
            return tsrLeft;
        }

        /**
         * Returns text, not a boolean; About.updateKey stores "true" or "false" here.
         */
        public String isOnStartPosition() {
            return onStartPosition;
        }

        /**
         * The order here must match the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cidpu);
            dest.writeString(calibrationStatus);
            dest.writeString(communicationStatus);
            dest.writeString(onStartPosition);
            dest.writeString(startDate);
            dest.writeString(endDate);
            dest.writeString(tsr);
            dest.writeString(tsrLeft);
            dest.writeString(rights);
        }
    }

}
