package com.jallazo.inblue.communication.vehicle.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class provides access to the information raised when receiving advertising data
 */
public final class ScanInfo {
    private static final String TAG = "InBlueC.ScanInfo";

    /**
     * Protocol version values as carried in the advertising data; the vendor value is above 0x7F,
     * so the cast makes it a negative byte.
     */
    public static final byte VERSION_PROTOCOL_DAIMLER_INBLUE = (byte) 0x83; //v131
    public static final byte VERSION_PROTOCOL_STD_INBLUE_V1 = 0x01;
    public static final byte VERSION_PROTOCOL_STD_INBLUE_V2 = 0x02;
    public static final byte VERSION_PROTOCOL_STD_INBLUE_V3 = 0x03;
    public static final byte VERSION_PROTOCOL_STD_INBLUE_V4 = 0x04;

    /**
     * Allows to get the antennaId of the device
     */
    public enum AntennaId implements Parcelable {

        ANTENNA_1((byte) 0x01),

        ANTENNA_2((byte) 0x02);

        private byte code;

        /**
         * Allows to get the corresponding {@link AntennaId} with the given ordinal.
         *
         * @param ordinal Ordinal of antennaId
         * @return Corresponding antennaId, null otherwise
         */
        static AntennaId fromOrdinal(final int ordinal) {
            // Used only for parcel decoding; the ordinal written by writeToParcel is read back, so
            // reordering constants breaks parcels exchanged between builds.
            return ordinal >= 0 && ordinal < AntennaId.values().length ? AntennaId.values()[ordinal] : null;
        }

        /**
         * Allows to get the corresponding {@link ScanInfo.AntennaId} with the given value.
         *
         * @param val Value of antennaId
         * @return Corresponding antennaId, null otherwise
         */
        public static AntennaId fromByte(final byte val) {
            // Decodes the over-the-air byte; any value other than 0x01 or 0x02 gives null.
            switch (val) {
                case (byte) 0x01:
                    return ANTENNA_1;
                case (byte) 0x02:
                    return ANTENNA_2;
                default:
                    return null;
            }
        }

        private AntennaId(final byte code) {
            this.code = code;
        }

        public static final Parcelable.Creator<AntennaId> CREATOR = new Parcelable.Creator<AntennaId>() {
            public AntennaId createFromParcel(Parcel in) {
                // Unknown ordinals come back as null instead of failing.
                return AntennaId.fromOrdinal(in.readInt());
            }

            public AntennaId[] newArray(int size) {
                return new AntennaId[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Writes the ordinal, not the over-the-air code, so the parcel form and the
            // transmitted form differ.
            dest.writeInt(this.ordinal());
        }

        /**
         * Gets the byte value to transmit over the air.
         * @return The byte element which representing the antenna id
         */
        public byte toByte() {
            return this.code;
        }
    }

    /**
     * Allows to get the ChannelId of the device
     */
    public enum ChannelId implements Parcelable {

        /**
         * The over-the-air codes are 0x00..0x02 for advertising channels 37..39, so the code is
         * the channel number minus 37.
         */
        CHANNEL_37((byte) 0x00),

        CHANNEL_38((byte) 0x01),

        CHANNEL_39((byte) 0x02);

        private byte code;

        /**
         * Allows to get the corresponding {@link ChannelId} with the given ordinal.
         *
         * @param ordinal Ordinal of ChannelId
         * @return Corresponding channelId, null otherwise
         */
        static ChannelId fromOrdinal(final int ordinal) {
            return ordinal >= 0 && ordinal < ChannelId.values().length ? ChannelId.values()[ordinal] : null;
        }

        /**
         * Allows to get the corresponding {@link ChannelId} with the given value.
         *
         * @param val Value of channel Id
         * @return Corresponding channelId, null otherwise
         */
        public static ChannelId fromByte(final byte val) {
            // Unknown values give null; the Builder keeps that null over its CHANNEL_37 default.
            switch (val) {
                case (byte) 0x00:
                    return CHANNEL_37;
                case (byte) 0x01:
                    return CHANNEL_38;
                case (byte) 0x02:
                    return CHANNEL_39;
                default:
                    return null;
            }
        }

        private ChannelId(final byte code) {
            this.code = code;
        }

        public static final Parcelable.Creator<ChannelId> CREATOR = new Parcelable.Creator<ChannelId>() {
            public ChannelId createFromParcel(Parcel in) {
                return ChannelId.fromOrdinal(in.readInt());
            }

            public ChannelId[] newArray(int size) {
                return new ChannelId[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(this.ordinal());
        }

        /**
         * Gets the byte value to transmit over the air.
         * @return The byte element which representing the channel id
         */
        public byte toByte() {
            return this.code;
        }
    }

    /**
     * Allows to get the EngineStatus of the device
     */
    public enum EngineStatus implements Parcelable {
        /**
         * The engine is currently stopped.
         */
        STOPPED((byte) 0x00),
        /**
         * The engine is currently cranking.
         */
        CRANKING((byte) 0x01),
        /**
         * The engine is currently running.
         */
        RUNNING((byte) 0x02),
        /**
         * The engine status is not known.
         */
        UNKNOWN((byte) -1);

        private byte code;

        /**
         * Allows to get the corresponding {@link EngineStatus} with the given ordinal.
         *
         * @param ordinal Ordinal of engine status
         * @return Corresponding engine status, null otherwise
         */
        static EngineStatus fromOrdinal(final int ordinal) {
            return ordinal >= 0 && ordinal < EngineStatus.values().length ? EngineStatus.values()[ordinal] : null;
        }

        /**
         * Get the corresponding engine status with the given byte value.
         * @param val The byte value corresponding to the engine status
         * @return The engine status corresponding the the given value, UNKNOWN otherwise.
         */
        public static EngineStatus fromByte(byte val) {
            // Unlike the other decoders, any unrecognised byte, including 0xFF, maps to UNKNOWN
            // instead of null.
            switch (val) {
                case (byte) 0x00:
                    return STOPPED;
                case (byte) 0x01:
                    return CRANKING;
                case (byte) 0x02:
                    return RUNNING;
                default:
                    return UNKNOWN;
            }
        }

        private EngineStatus(final byte code) {
            this.code = code;
        }

        public static final Parcelable.Creator<EngineStatus> CREATOR = new Parcelable.Creator<EngineStatus>() {
            public EngineStatus createFromParcel(Parcel in) {
                return EngineStatus.fromOrdinal(in.readInt());
            }

            public EngineStatus[] newArray(int size) {
                return new EngineStatus[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(this.ordinal());
        }

        /**
         * Get the byte value of the current engine status to transmit over the air.
         * @return The byte value of the current engine declared status.
         */
        public byte toByte() {
            return this.code;
        }
    }

    /**
     * All fields are final and copied once from the Builder; flags the Builder never set stay
     * false or zero.
     */
    private final byte version;
    private final AntennaId antennaId;
    private final ChannelId channelId;
    private final ScanMode mode;
    private final short resynchro;
    private final boolean locked;
    private final boolean trunkOpened;
    private final boolean trunkLocked;
    private final boolean anyDoorOpened;
    private final boolean ignitionOn;
    private final boolean customStatus1Enabled;
    private final boolean customStatus2Enabled;
    private final boolean customStatus3Enabled;
    private final byte oemId;
    private final CustomerInfo customerInfo;
    private final EngineStatus engineStatus;
    private final boolean hoodAjar;

    private ScanInfo(final Builder builder) {
        this.version = builder.version;
        this.antennaId = builder.antennaId;
        this.channelId = builder.channelId;
        this.mode = builder.mode;
        this.resynchro = builder.resynchro;
        this.locked = builder.lockStatus;
        this.trunkOpened = builder.trunkAjarStatus;
        this.trunkLocked = builder.trunkLockStatus;
        this.anyDoorOpened = builder.doorsAjarStatus;
        this.ignitionOn = builder.ignitionStatus;
        this.customStatus1Enabled = builder.customStatus1;
        this.customStatus2Enabled = builder.customStatus2;
        this.customStatus3Enabled = builder.customStatus3;
        this.oemId = builder.oemId;
        this.customerInfo = builder.customerInfo;
        this.engineStatus = builder.engineStatus;
        this.hoodAjar = builder.hoodAjar;
    }

    /**
     * Allows to get the antennaId
     *
     * @return the antennaId
     */
    public AntennaId getAntennaId() {
        return antennaId;
    }

    /**
     * Allows to get the channelId
     *
     * @return the channelId
     */
    public ChannelId getChannelId() {
        return channelId;
    }

    /**
     * Allows to get the customerInfo
     *
     * @return the customerInfo
     */
    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    /**
     * Allows to get the engineStatus
     *
     * @return the engineStatus
     */
    public EngineStatus getEngineStatus() {
        return engineStatus;
    }

    /**
     * Allows to get the mode
     *
     * @return the mode
     */
    public ScanMode getMode() {
        return mode;
    }

    /**
     * Allows to get the oemId
     *
     * @return the oemId
     */
    public byte getOemId() {
        return oemId;
    }

    /**
     * Allows to get the resynchro
     *
     * @return the resynchro
     */
    public short getResynchro() {
        return resynchro;
    }

    /**
     * Allows to get the version
     *
     * @return the version
     */
    public byte getVersion() {
        return version;
    }

    /**
     * Allows to get the anyDoorOpened
     *
     * @return the anyDoorOpened
     */
    public boolean isAnyDoorOpened() {
        return anyDoorOpened;
    }

    /**
     * Allows to get the customStatus1Enabled
     *
     * @return the customStatus1Enabled
     */
    public boolean isCustomStatus1Enabled() {
        return customStatus1Enabled;
    }

    /**
     * Allows to get the customStatus2Enabled
     *
     * @return the customStatus2Enabled
     */
    public boolean isCustomStatus2Enabled() {
        return customStatus2Enabled;
    }

    /**
     * Allows to get the customStatus3Enabled
     *
     * @return the customStatus3Enabled
     */
    public boolean isCustomStatus3Enabled() {
        return customStatus3Enabled;
    }

    /**
     * Allows to get the hoodAjar
     *
     * @return the hoodAjar
     */
    public boolean isHoodAjar() {
        return hoodAjar;
    }

    /**
     * Allows to get the ignitionOn
     *
     * @return the ignitionOn
     */
    public boolean isIgnitionON() {
        return ignitionOn;
    }

    /**
     * Allows to get the locked
     *
     * @return the locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Allows to get the trunkLocked
     *
     * @return the trunkLocked
     */
    public boolean isTrunkLocked() {
        return trunkLocked;
    }

    /**
     * Allows to get the trunkOpened
     *
     * @return the trunkOpened
     */
    public boolean isTrunkOpened() {
        return trunkOpened;
    }

    /**
     * Get the information as text
     *
     * @return the information as text
     */
    @Override
    public String toString() {
        // antennaId and channelId show as null if those were never set or were decoded from
        // an unknown byte; mode shows as null if no mode was set.
        return "[Version: " + version + "][Antenna ID: " + antennaId + "][Channel ID: " + channelId
                + "][Mode: " + mode + "][Resynchro: " + resynchro + "][Lock status: "
                + (locked ? "Locked" : "Unlocked") + "][Trunk Ajar status: " + (trunkOpened ? "Opened" : "Closed")
                + "][Trunk Lock status: " + (trunkLocked ? "Locked" : "Unlocked") + "][Doors Ajar status: "
                + (anyDoorOpened ? "Opened" : "Closed") + "][Ignition status: " + (ignitionOn ? "ON" : "OFF")
                + "][Custom1 status: " + (customStatus1Enabled ? "ON" : "OFF") + "][Custom2 status: "
                + (customStatus2Enabled ? "ON" : "OFF") + "][Custom3 status: " + (customStatus3Enabled ? "ON" : "OFF")
                + "][OEM ID: " + oemId + "][Customer info: " + customerInfo + "][Engine status: "
                + engineStatus + "][Hood ajar: " + hoodAjar + "]";
    }

    /**
     * Fields start at their Java defaults, except channelId (CHANNEL_37) and customerInfo (a fresh
     * empty instance), so a built ScanInfo always has those two unless set to null explicitly.
     * antennaId, mode and engineStatus default to null.
     */
    public static class Builder {

        private byte version;
        private AntennaId antennaId;
        private ChannelId channelId = ChannelId.CHANNEL_37;
        private ScanMode mode;
        private short resynchro;
        private boolean lockStatus;
        private boolean trunkAjarStatus;
        private boolean trunkLockStatus;
        private boolean doorsAjarStatus;
        private boolean ignitionStatus;
        private boolean customStatus1;
        private boolean customStatus2;
        private boolean customStatus3;
        private byte oemId;
        private CustomerInfo customerInfo = new CustomerInfo();
        private EngineStatus engineStatus;
        private boolean hoodAjar;


        /**
         * No validation happens here; a missing antenna, channel or mode is carried into the
         * instance as null.
         */
        public ScanInfo build() {
            return new ScanInfo(this);
        }

        public Builder setAntennaId(final byte antennaId) {
            // A byte other than 0x01 or 0x02 stores null.
            this.antennaId = AntennaId.fromByte(antennaId);
            return this;
        }

        public Builder setAntennaId(final AntennaId antennaId) {
            this.antennaId = antennaId;
            return this;
        }

        public Builder setChannelId(final byte channelId) {
            // An unknown byte overwrites the CHANNEL_37 default with null.
            this.channelId = ChannelId.fromByte(channelId);
            return this;
        }

        public Builder setChannelId(final ChannelId channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setCustomStatus1(boolean customStatus1) {
            this.customStatus1 = customStatus1;
            return this;
        }

        public Builder setCustomStatus2(boolean customStatus2) {
            this.customStatus2 = customStatus2;
            return this;
        }

        public Builder setCustomStatus3(boolean customStatus3) {
            this.customStatus3 = customStatus3;
            return this;
        }
        public Builder setCustomerInfo(final CustomerInfo customerInfo) {
            this.customerInfo = customerInfo;
            return this;
        }

        public Builder setDoorsAjarStatus(boolean doorsAjarStatus) {
            this.doorsAjarStatus = doorsAjarStatus;
            return this;
        }

        public Builder setEngineStatus(final byte issuer) {
            // Any unrecognised byte stores UNKNOWN, never null; only a Builder on which this is
            // never called leaves engineStatus null.
            this.engineStatus = EngineStatus.fromByte(issuer);
            return this;
        }

        public Builder setHoodAjar(boolean hoodAjar) {
            this.hoodAjar = hoodAjar;
            return this;
        }

        public Builder setIgnitionStatus(boolean ignitionStatus) {
            this.ignitionStatus = ignitionStatus;
            return this;
        }

        public Builder setLockStatus(boolean lockStatus) {
            this.lockStatus = lockStatus;
            return this;
        }

        public Builder setMode(final ScanMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setOemId(final byte oemId) {
            this.oemId = oemId;
            return this;
        }

        public Builder setResynchro(final short resynchro) {
            this.resynchro = resynchro;
            return this;
        }

        public Builder setTrunkAjarStatus(boolean trunkAjarStatus) {
            this.trunkAjarStatus = trunkAjarStatus;
            return this;
        }

        public Builder setTrunkLockStatus(boolean trunkLockStatus) {
            this.trunkLockStatus = trunkLockStatus;
            return this;
        }

        public Builder setVersion(final byte version) {
            this.version = version;
            return this;
        }
    }
}
