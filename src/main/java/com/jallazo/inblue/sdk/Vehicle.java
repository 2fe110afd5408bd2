/*
 * Defines the read-only, parcelable view of a vehicle that the SDK hands out: a set of status
 * enums, a CommandInfo value describing a command's timing, and getters for connection, door,
 * lock, ignition, pairing, synchronization and calibration state. Each plain enum offers get(int),
 * which maps an ordinal back to its constant and returns null for any index outside 0 to
 * values().length - 1, so ints sent or stored as ordinals can be restored. EngineStatus also
 * carries a byte code of its own and is itself Parcelable, while CommandInfo writes and reads its
 * four fields in one fixed order.
 */
package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.lib.InBlueLibError;

import java.util.ArrayList;

public interface Vehicle extends Parcelable {

    enum CommunicationStatus {
        NOT_IN_RANGE, IN_RANGE, CONNECTING, CONNECTED, DISCONNECTING, UNAVAILABLE;

        /**
         * Returns null instead of throwing for out-of-range input, so callers must null-check; for
         * example get(2) gives CONNECTING and get(6) gives null. The lookup depends on declaration
         * order, so reordering or inserting constants changes what previously stored ordinals
         * decode to.
         */
        public static CommunicationStatus get(int index) {
            if (index < 0 || index >= CommunicationStatus.values().length) {
                return null;
            }
            return CommunicationStatus.values()[index];
        }
    }

    enum PairState {
        PAIRED, NOT_PAIRED, UNKNOWN;

        public static PairState get(int index) {
            if (index < 0 || index >= PairState.values().length) {
                return null;
            }
            return PairState.values()[index];
        }
    }

    enum LockStatus {
        LOCKED, UNLOCKED, UNKNOWN;

        public static LockStatus get(int index) {
            if (index < 0 || index >= LockStatus.values().length) {
                return null;
            }
            return LockStatus.values()[index];
        }
    }

    enum DoorsStatus {
        OPEN, CLOSED, UNKNOWN;

        public static DoorsStatus get(int index) {
            if (index < 0 || index >= DoorsStatus.values().length) {
                return null;
            }
            return DoorsStatus.values()[index];
        }
    }

    enum IgnitionState {
        IGN_ON, IGN_OFF, UNKNOWN;

        public static IgnitionState get(int index) {
            if (index < 0 || index >= IgnitionState.values().length) {
                return null;
            }
            return IgnitionState.values()[index];
        }
    }

    enum TrxSynchronizationState {

        /**
         * Seventeen states in declaration order, so get(16) gives SYNCHRONIZATION_INFO and get(17)
         * returns null.
         */
        NOT_SYNCHRONIZING, TRX_ASK_FOR_SYNCHRONIZATION, REQUESTING_TA_FIFO_FOR_UPDATE, WAIT_FOR_TA_FIFO_ANSWER, TA_FIFO_UPDATE_DONE, TA_FIFO_UPDATE_FAILED, REQUESTING_TRX_FOR_SYNC_DATA, WAIT_FOR_SYNC_DATA_FROM_TRX, SENDING_TRX_SYNC_DATA_TO_SERVER, WAIT_FOR_SERVER_ANSWER, TIME_INFO_RECEIVED, READY_TO_SEND_TIME_INFO_TO_TRX, SENDING_TIME_INFO_TO_TRX, WAIT_FOR_ACK_FROM_TRX, SYNCHRONIZATION_DONE, SYNCHRONIZATION_ERROR, SYNCHRONIZATION_INFO;

        public static TrxSynchronizationState get(int index) {
            if (index < 0 || index >= TrxSynchronizationState.values().length) {
                return null;
            }
            return TrxSynchronizationState.values()[index];
        }
    }

    enum CalibrationStatus {
        NOT_DONE, DONE, IN_PROGRESS, NOT_POSSIBLE, UNKNOWN;

        public static CalibrationStatus get(int index) {
            if (index < 0 || index >= CalibrationStatus.values().length) {
                return null;
            }
            return CalibrationStatus.values()[index];
        }
    }

    /**
     * Value object for one command's outcome: whether a response came, the response time, and
     * start and end timestamps. It has no setters, so values come only from the public constructor
     * or from a parcel.
     */
    class CommandInfo implements Parcelable {

        public static final Parcelable.Creator<CommandInfo> CREATOR = new Parcelable.Creator<CommandInfo>() {

            @Override
            public CommandInfo createFromParcel(Parcel in) {
                return new CommandInfo(in);
            }

            @Override
            public CommandInfo[] newArray(int size) {
                return new CommandInfo[size];
            }

        };

        /**
         * Both constructors assign every field, so these defaults of false and -1 never survive
         * into a built instance.
         */
        private boolean responded = false;
        private float responseTime = -1;
        private long timestampStart;
        private long timestampEnd;

        /**
         * Reads in exactly the order writeToParcel writes (int flag, float, long, long); changing
         * one side alone shifts every later field.
         */
        protected CommandInfo(Parcel in) {
            // The boolean travels as an int, written as 1 or 0; any non-zero value reads back as
            // true.
            responded = in.readInt() != 0;
            responseTime = in.readFloat();

            timestampStart = in.readLong();
            timestampEnd = in.readLong();

        }

        public CommandInfo(boolean pResponded, float pResponseTime, long timestampStart, long timestampEnd) {
            responded = pResponded;
            responseTime = pResponseTime;
            this.timestampStart = timestampStart;
            this.timestampEnd = timestampEnd;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            // Compares exact runtime classes, so an instance of a subclass never equals a
            // CommandInfo even when all fields match.
            if ((obj == null) || (obj.getClass() != this.getClass())) {
                return false;
            }

            CommandInfo info = (CommandInfo) obj;
            return (responded == info.isResponded())
                    && (responseTime == info.getResponseTime())
                    && (timestampStart == info.getTimestampStart())
                    && (timestampEnd == info.getTimestampEnd());
        }

        public float getResponseTime() {
            return responseTime;
        }

        public long getTimestampEnd() {
            return timestampEnd;
        }

        public long getTimestampStart() {
            return timestampStart;
        }

        public boolean isResponded() {
            return responded;
        }

        @Override
        public String toString() {
            return "responded= " + responded + ", responseTime= " + responseTime + ", start= " + timestampStart + ", end= " + timestampEnd;
        }

        @Override
        public void writeToParcel(Parcel dest, int arg1) {
            dest.writeInt(responded ? 1 : 0);
            dest.writeFloat(responseTime);

            dest.writeLong(timestampStart);
            dest.writeLong(timestampEnd);
        }
    }

    enum InBlueLibVehicleModel {
        NL_3A, NL_3B, NL_5;

        public static InBlueLibVehicleModel get(int index) {
            if (index < 0 || index >= InBlueLibVehicleModel.values().length) {
                return null;
            }
            return InBlueLibVehicleModel.values()[index];
        }
    }

    enum EngineStatus implements Parcelable {
        /**
         * Each constant pairs with a byte code used by fromByte and toByte, which is separate from
         * its ordinal: UNKNOWN has code -1 but ordinal 3.
         */
        STOPPED((byte) 0), CRANKING((byte) 1), RUNNING((byte) 2), UNKNOWN((byte) -1);

        private byte value;

        EngineStatus(byte pValue) {
            value = pValue;
        }

        /**
         * Any code other than 0, 1 or 2 maps to UNKNOWN, e.g. fromByte((byte) 7) and
         * fromByte((byte) -1) both give UNKNOWN; unlike get, this never returns null.
         */
        public static EngineStatus fromByte(byte pValue) {
            switch (pValue) {
                case 0: {
                    return STOPPED;
                }
                case 1: {
                    return CRANKING;
                }
                case 2: {
                    return RUNNING;
                }
                default:
                    return UNKNOWN;
            }
        }

        public static EngineStatus get(int index) {
            if (index < 0 || index >= EngineStatus.values().length) {
                return null;
            }
            return EngineStatus.values()[index];
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public byte toByte() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the ordinal, not the byte code, so RUNNING goes out as 2 and UNKNOWN as 3;
            // createFromParcel decodes with get, so both sides must keep using ordinals.
            dest.writeInt(ordinal());
        }

        public static final Creator<EngineStatus> CREATOR = new Creator<EngineStatus>() {
            @Override
            public EngineStatus createFromParcel(Parcel in) {
                // An int outside the ordinal range yields null instead of a constant.
                return EngineStatus.get(in.readInt());
            }

            @Override
            public EngineStatus[] newArray(int size) {
                return new EngineStatus[size];
            }
        };
    }

    String getCidpu();

    boolean isOnStartPosition();

    boolean isKeyFixed();

    CommunicationStatus getCommunicationStatus();

    DoorsStatus getDoorsStatus();

    DoorsStatus getFrontLeftDoorStatus();

    DoorsStatus getFrontRightDoorStatus();

    DoorsStatus getRearLeftDoorStatus();

    DoorsStatus getRearRightDoorStatus();

    EngineStatus getEngineStatus();

    DoorsStatus getTrunkAjarStatus();

    /**
     * Returns a DoorsStatus, so callers compare against OPEN, CLOSED or UNKNOWN instead of testing
     * a boolean.
     */
    DoorsStatus isHoodOpened();

    LockStatus getLockStatus();

    LockStatus getFrontLeftDoorLock();

    LockStatus getFrontRightDoorLock();

    LockStatus getRearLeftDoorLock();

    LockStatus getRearRightDoorLock();

    LockStatus getTrunkLockStatus();

    IgnitionState getIgnitionState();

    PairState getPairState();

    boolean isAround();

    boolean isWelcomeDone();

    InsyncData getInsyncData();

    ArrayList<byte[]> getSpPairedList();

    String getCommunicationProtocolVersion();

    VirtualKey getVirtualKey();

    CommandInfo getLastCommandInfo();

    @Deprecated
    float getRssiAntennaOne();

    @Deprecated
    float getRssiAntennaTwo();

    DiagnosticData getDiagnosticData();

    TrxSynchronizationState getTrxSynchronizationState();

    InBlueLib.IBException getTrxLastSynchronizationError();

    TrxInfo getTrxInfo();

    boolean isCustomStatus1Enabled();

    boolean isCustomStatus2Enabled();

    boolean isCustomStatus3Enabled();

    InBlueLibError getPreAuthenticatedErrorStatus();

    boolean isPinCodeRequested();

    CalibrationStatus getCalibrationStatus();

    String getMode();
}
