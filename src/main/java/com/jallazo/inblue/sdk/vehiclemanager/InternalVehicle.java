/*
 * Holds the app-side state of one vehicle, identified by its virtual key: lock, door, trunk, hood,
 * ignition, engine, pairing, communication and synchronisation status. updateFromDevice folds each
 * scan result from an InBlueDevice into these fields. Together with the connection callback and
 * the setters, it pushes the value true on RxJava subjects that callers reach through the
 * Observable getters. Several getters return a placeholder until a device has been scanned.
 * Instances travel as Parcelables that carry the status fields but not the device, the caches or
 * any subscribers.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.VirtualKey;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyExchangeData;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;
import com.jallazo.inblue.sdk.virtualkeymanager.TrxSyncData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Equality and hashing go only by the CIDPU of the virtual key, so two instances built for the
 * same key compare equal even when their status fields differ.
 */
public final class InternalVehicle implements Vehicle {
    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates an array whose
     * entries are null.
     */
    public static final Parcelable.Creator<InternalVehicle> CREATOR = new Parcelable.Creator<InternalVehicle>() {
        @Override
        public InternalVehicle createFromParcel(Parcel in) {
            return new InternalVehicle(in);
        }

        @Override
        public InternalVehicle[] newArray(int size) {
            return new InternalVehicle[size];
        }
    };

	private static final String LOG_TAG = "InBlue.VehicleManager";
    /*****************************************
	 * Attributes.
	 ****************************************/
	private KeyMetaData virtualKey;
    /**
     * In-memory key exchange data; while it is null, getVirtualKeyStore loads the data again by
     * getCidpu on each call.
     */
    private KeyExchangeData virtualKeyStore;
    /**
     * In-memory key cache; while it is null, getKeyCache loads it again by getCidpu on each call.
     */
    private TrxSyncData keyCache;
    /**
     * Last scanned device. It is null until updateFromDevice runs and is never written to a
     * parcel, and several getters return placeholders while it is null.
     */
    private InBlueDevice device;
	/**
	 * Emits true on status field changes, pin requests, position and around updates, and at least
	 * once per second while scans keep arriving through updateFromDevice.
	 */
	private PublishSubject<Boolean> statusSubject;
    /**
     * Emits true on each updateFromDevice call whose inRange argument is true, whether or not
     * anything changed.
     */
    private PublishSubject<Boolean> rangeSubject;
    /**
     * Emits only when a pin code becomes requested, never when the request is cleared.
     */
    private PublishSubject<Boolean> pinCodeSubject;
    /**
     * Emits once after each setLastCommandInfo call.
     */
    private PublishSubject<Boolean> commandSubject;
    private InsyncData insyncData;
	private LockStatus lockStatus = LockStatus.UNKNOWN;
    private CommunicationStatus communicationStatus = CommunicationStatus.UNAVAILABLE;
    /**
     * Value of communicationStatus before its last change; isCommunicationStable compares the two.
     */
    private CommunicationStatus previousCommunicationStatus = CommunicationStatus.UNAVAILABLE;
    private boolean pinCodeRequested = false;
    private CalibrationStatus calibrationStatus = CalibrationStatus.UNKNOWN;
    /**
     * Set only through setOnStartPosition and cleared when the vehicle leaves range; scans never
     * touch it.
     */
    private boolean onStartPosition = false;
    /**
     * Set only through setAround; scan results never change it.
     */
    private boolean around = false;
	private ScanMode scanMode;
	/**
	 * System.nanoTime value of the last forced status emission, which drives the once-per-second
	 * check in updateFromDevice.
	 */
	private long lastRssiUpdateNanos;
	private DoorsStatus doorsStatus = DoorsStatus.UNKNOWN;
	private IgnitionState ignitionState = IgnitionState.UNKNOWN;
	private DoorsStatus trunkAjarStatus = DoorsStatus.UNKNOWN;
	private LockStatus trunkLockStatus = LockStatus.UNKNOWN;
	private boolean keyFixed = false;
	private DoorsStatus frontLeftDoorStatus = DoorsStatus.UNKNOWN;
	private DoorsStatus frontRightDoorStatus = DoorsStatus.UNKNOWN;
	private DoorsStatus rearLeftDoorStatus = DoorsStatus.UNKNOWN;
	private DoorsStatus rearRightDoorStatus = DoorsStatus.UNKNOWN;
	private LockStatus frontLeftDoorLock = LockStatus.UNKNOWN;
    private LockStatus frontRightDoorLock = LockStatus.UNKNOWN;
	private LockStatus rearLeftDoorLock = LockStatus.UNKNOWN;
	private LockStatus rearRightDoorLock = LockStatus.UNKNOWN;
    private boolean customStatus1Enabled = false;
    private boolean customStatus2Enabled = false;
    private boolean customStatus3Enabled = false;
    /**
     * Current and prior synchronisation state, shifted together by setTrxSynchronizationState.
     */
    private TrxSynchronizationState trxSynchronizationState;
    private TrxSynchronizationState previousTrxSynchronizationState;
    private PairState pairState;
    private CommandInfo lastCommandInfo;
    private boolean welcomeSent = false;
    private boolean welcomeDone = false;
    /**
     * Null until setSpPairedList is called; the getter hands out the same list object.
     */
    private ArrayList<byte[]> spPairedList = null;
    private float rssiAntennaOne;
    private float rssiAntennaTwo;
    private String communicationProtocolVersion;
    private TrxInfo trxInfo;
    private DiagnosticData diagnosticData;
    /**
     * Starts as NO_ERROR on a vehicle built from a key, and is read from the parcel otherwise.
     */
    private InBlueLibError preAuthenticatedErrorStatus;
    /**
     * Not written to the parcel, so it is false on a rebuilt instance.
     */
    private boolean welcomeInProgress = false;
    private EngineStatus engineStatus = EngineStatus.UNKNOWN;
    private DoorsStatus hoodOpened = DoorsStatus.UNKNOWN;

	/**
	 * Null until setInRange first runs, which makes that first report always logged.
	 */
	private Boolean inRange = null;
	/**
	 * Kept until clearTrxSynchronizationError runs, and lost when the vehicle is parcelled.
	 */
	private InBlueLib.IBException trxLastSynchronizationError = null;

	/**
	 * Constructor used by Parcelable CREATOR.
	 * 
	 * @param in
	 *            the Parcel
	 */
	public InternalVehicle(Parcel in) {
		// Read all required attributes.
        virtualKey = in.readParcelable(KeyMetaData.class.getClassLoader());
        // Subjects are created fresh here, so subscribers of the sending instance are not carried
        // over.
        statusSubject = PublishSubject.create();
        rangeSubject = PublishSubject.create();
        pinCodeSubject = PublishSubject.create();
        commandSubject = PublishSubject.create();
        // Default scan mode, replaced by the scanned mode at the first updateFromDevice whose mode
        // differs from it.
        scanMode = new ScanMode.BuilderProtocolV2().build((byte) 0);
        insyncData = in.readParcelable(InsyncData.class.getClassLoader());
        // Enums travel as ordinals, so each get call receives the ordinal written by
        // writeToParcel, and the constant order must match on both sides.
        lockStatus = LockStatus.get(in.readInt());
        // This goes through the setter, so previousCommunicationStatus takes the field default
        // UNAVAILABLE. For example, a parcel carrying CONNECTED yields previous UNAVAILABLE and
        // current CONNECTED, and isCommunicationStable then returns false.
        setCommunicationStatus(CommunicationStatus.get(in.readInt()));
        pinCodeRequested = (in.readByte() != 0);
        calibrationStatus = CalibrationStatus.get(in.readInt());
        onStartPosition = (in.readByte() != 0);
        around = (in.readByte() != 0);
        // scanMode is not transferred through the Parcel
        lastRssiUpdateNanos = in.readLong();
        doorsStatus = DoorsStatus.get(in.readInt());
        ignitionState = IgnitionState.get(in.readInt());
        trunkAjarStatus = DoorsStatus.get(in.readInt());
        trunkLockStatus = LockStatus.get(in.readInt());
        keyFixed = (in.readByte() != 0);
        frontLeftDoorStatus = DoorsStatus.get(in.readInt());
        frontRightDoorStatus = DoorsStatus.get(in.readInt());
        rearLeftDoorStatus = DoorsStatus.get(in.readInt());
        rearRightDoorStatus = DoorsStatus.get(in.readInt());
        frontLeftDoorLock = LockStatus.get(in.readInt());
        frontRightDoorLock = LockStatus.get(in.readInt());
        rearLeftDoorLock = LockStatus.get(in.readInt());
        rearRightDoorLock = LockStatus.get(in.readInt());
        // Engine status sits after the four door locks; writeToParcel writes it in the same slot.
        engineStatus = EngineStatus.get(in.readInt());
        customStatus1Enabled = (in.readByte() != 0);
        customStatus2Enabled = (in.readByte() != 0);
        customStatus3Enabled = (in.readByte() != 0);
        trxSynchronizationState = TrxSynchronizationState.get(in.readInt());
        previousTrxSynchronizationState = TrxSynchronizationState.get(in.readInt());
        pairState = PairState.get(in.readInt());
        lastCommandInfo = in.readParcelable(CommandInfo.class.getClassLoader());
        // trxLastSynchronizationError is not transferred through the Parcel
        welcomeSent = (in.readByte() != 0);
        welcomeDone = (in.readByte() != 0);
        // A null list comes back as null, because writeList writes a null marker for it.
        spPairedList = in.readArrayList(byte[].class.getClassLoader());
        rssiAntennaOne = in.readFloat();
        rssiAntennaTwo = in.readFloat();
        communicationProtocolVersion = in.readString();
        trxInfo = in.readParcelable(TrxInfo.class.getClassLoader());
        diagnosticData = in.readParcelable(DiagnosticData.class.getClassLoader());
        preAuthenticatedErrorStatus = in.readParcelable(InBlueLibError.class.getClassLoader());
        // Hood status is the last value read, matching the final write.
        hoodOpened = DoorsStatus.get(in.readInt());
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Creates a vehicle for the given virtual key.
	 * 
	 * @param virtualKey
	 *            the virtual key
	 */
	InternalVehicle(final KeyMetaData virtualKey) {
        // Only the key, subjects, scan mode, timestamp, synchronisation and pair states, TrxInfo
        // and error status are set here. The device stays null, so status getters return their
        // placeholders until the first scan.
        this.virtualKey = virtualKey;
		this.statusSubject = PublishSubject.create();
        this.rangeSubject = PublishSubject.create();
        this.pinCodeSubject = PublishSubject.create();
        this.commandSubject = PublishSubject.create();
        this.scanMode = new ScanMode.BuilderProtocolV2().build((byte) 0);
        // Starting the clock now means the first forced status emission comes only once more than
        // a second has passed since creation, not on the first scan.
        this.lastRssiUpdateNanos = System.nanoTime();
        // Both states start equal, so the first setTrxSynchronizationState call moves
        // NOT_SYNCHRONIZING into previous.
        this.previousTrxSynchronizationState = trxSynchronizationState = TrxSynchronizationState.NOT_SYNCHRONIZING;
        this.pairState = PairState.UNKNOWN;
        this.trxInfo = new TrxInfo();
        this.welcomeDone = false;
        this.preAuthenticatedErrorStatus = InBlueLibError.NO_ERROR;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order and types here must match the Parcel constructor field by field. scanMode, device,
		// the caches, inRange and the subjects are not written, so a vehicle rebuilt from a parcel
		// starts with new subjects, a default scan mode and none of the others.
		out.writeParcelable(virtualKey, flags);
        out.writeParcelable(insyncData, flags);
        out.writeInt(lockStatus.ordinal());
        out.writeInt(communicationStatus.ordinal());
        out.writeByte(pinCodeRequested ? (byte)1 : (byte)0);
        out.writeInt(calibrationStatus.ordinal());
        out.writeByte(onStartPosition ? (byte)1 : (byte)0);
        out.writeByte(around ? (byte)1 : (byte)0);
        // scanMode is not transferred through the Parcel
        out.writeLong(lastRssiUpdateNanos);
        out.writeInt(doorsStatus.ordinal());
        out.writeInt(ignitionState.ordinal());
        out.writeInt(trunkAjarStatus.ordinal());
        out.writeInt(trunkLockStatus.ordinal());
        out.writeByte(keyFixed ? (byte)1 : (byte)0);
        out.writeInt(frontLeftDoorStatus.ordinal());
        out.writeInt(frontRightDoorStatus.ordinal());
        out.writeInt(rearLeftDoorStatus.ordinal());
        out.writeInt(rearRightDoorStatus.ordinal());
        out.writeInt(frontLeftDoorLock.ordinal());
        out.writeInt(frontRightDoorLock.ordinal());
        out.writeInt(rearLeftDoorLock.ordinal());
        out.writeInt(rearRightDoorLock.ordinal());
        out.writeInt(engineStatus.ordinal());
        out.writeByte(customStatus1Enabled ? (byte)1 : (byte)0);
        out.writeByte(customStatus2Enabled ? (byte)1 : (byte)0);
        out.writeByte(customStatus3Enabled ? (byte)1 : (byte)0);
        out.writeInt(trxSynchronizationState.ordinal());
        out.writeInt(previousTrxSynchronizationState.ordinal());
        out.writeInt(pairState.ordinal());
        out.writeParcelable(lastCommandInfo, flags);
        // trxLastSynchronizationError is not transferred through the Parcel
        out.writeByte(welcomeSent ? (byte)1 : (byte)0);
        out.writeByte(welcomeDone ? (byte)1 : (byte)0);
        // A null list is written as a marker that reads back as null.
        out.writeList(spPairedList);
        out.writeFloat(rssiAntennaOne);
        out.writeFloat(rssiAntennaTwo);
        out.writeString(communicationProtocolVersion);
        out.writeParcelable(trxInfo, flags);
        out.writeParcelable(diagnosticData, flags);
        out.writeParcelable(preAuthenticatedErrorStatus, flags);
        out.writeInt(hoodOpened.ordinal());
    }

    /**
     * onConnectionStatus and setInRange call setCommunicationStatus only on a real change, so this
     * stays false after any such change. It is true at the UNAVAILABLE defaults, or when
     * getCommunicationStatus without a device has set previous to NOT_IN_RANGE and current is also
     * NOT_IN_RANGE.
     */
    public boolean isCommunicationStable() {
        return (previousCommunicationStatus == communicationStatus);
    }

    public InBlueDevice getInBlueDevice() {
		return device;
	}

    /**
     * Only AUTHENTICATED yields CONNECTED; a CONNECTED link still maps to CONNECTING. DISCONNECTED
     * maps to IN_RANGE, not NOT_IN_RANGE, and any other status maps to UNAVAILABLE.
     */
    private CommunicationStatus toCommunicationStatus(InBlueComLib.ConnectionStatus status) {
        LogManager.d(LOG_TAG, "internalVehicle communication event: " + status.name());
        switch (status) {
            case AUTHENTICATING:
                return CommunicationStatus.CONNECTING;
            case AUTHENTICATED:
                return CommunicationStatus.CONNECTED;
            case CONNECTED:
                return CommunicationStatus.CONNECTING;
            case CONNECTING:
                return CommunicationStatus.CONNECTING;
            case DISCONNECTED:
                return CommunicationStatus.IN_RANGE;
            default:
                return CommunicationStatus.UNAVAILABLE;
        }
    }

    /**
     * Update vehicle with inblue device informations
     * @param device informations scanned
     * @param inRange true to notify the range observers
     */
    public void updateFromDevice(InBlueDevice device, boolean inRange) {
        // Set by every branch that changes a field; it decides whether statusSubject emits at the
        // end.
        boolean hasChanges = false;

        // Stored first so the getters stop returning placeholders; each field below is compared
        // against its old value before being replaced.
        this.device = device;

        // Save RSSI, based on scanInfo antennaId
        if (device.getScanInfo().getAntennaId().equals(ScanInfo.AntennaId.ANTENNA_1)) {
            setRssiAntennaOne(device.getRssi());
        } else {
            setRssiAntennaTwo(device.getRssi());
        }

        // CommunicationProtocolVersion
        if (!String.valueOf(this.device.getScanInfo().getVersion()).equals(communicationProtocolVersion)) {
            hasChanges = true;
            setCommunicationProtocolVersion(String.valueOf(this.device.getScanInfo().getVersion()));
            Log.i(LOG_TAG, "CommunicationProtocolVersion: " + this.communicationProtocolVersion);
        }

        // LockStatus
        if ((lockStatus != LockStatus.LOCKED) && (device.getScanInfo().isLocked())) {
            hasChanges = true;
            lockStatus = LockStatus.LOCKED;
            LogManager.d(LOG_TAG, "IVehicle [" + virtualKey.getCidpu() + "] is now LOCK");
        } else if ((lockStatus != LockStatus.UNLOCKED) && (!device.getScanInfo().isLocked())) {
            hasChanges = true;
            lockStatus = LockStatus.UNLOCKED;
            LogManager.d(LOG_TAG, "IVehicle [" + virtualKey.getCidpu() + "] is now UNLOCK");
        }

        // DoorsStatus
        DoorsStatus newDoorsStatus = toDoorsStatus(device.getScanInfo().isAnyDoorOpened());
        if (!newDoorsStatus.equals(doorsStatus)) {
            hasChanges = true;
            doorsStatus = newDoorsStatus;
            LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "] is now " + doorsStatus.name());
        }

        // Ignition State (engine status is handled independently)
        if ((!ignitionState.equals(IgnitionState.IGN_ON)) && (device.getScanInfo().isIgnitionON())) {
            hasChanges = true;
            ignitionState = IgnitionState.IGN_ON;
            LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "] is started");
        } else if ((!ignitionState.equals(IgnitionState.IGN_OFF)) && (!device.getScanInfo().isIgnitionON())) {
            hasChanges = true;
            ignitionState = IgnitionState.IGN_OFF;
            LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "] is OFF");
        }

        // TrunkLockStatus
        if ((trunkLockStatus != LockStatus.LOCKED) && (device.getScanInfo().isTrunkLocked())) {
            hasChanges = true;
            trunkLockStatus = LockStatus.LOCKED;
            LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Trunk is now LOCK");
        } else if ((trunkLockStatus != LockStatus.UNLOCKED) && (!device.getScanInfo().isTrunkLocked())) {
            hasChanges = true;
            trunkLockStatus = LockStatus.UNLOCKED;
            LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Trunk is now UNLOCK");
        }

        // TrunkAjarStatus
        DoorsStatus trunkNewAjarStatus = toDoorsStatus(device.getScanInfo().isTrunkOpened());
        if (!trunkNewAjarStatus.equals(trunkAjarStatus)) {
            hasChanges = true;
            trunkAjarStatus = trunkNewAjarStatus;
            LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Trunk is now " + trunkAjarStatus.name());
        }

        // Hood (bonnet)
        DoorsStatus newHoodStatus = toDoorsStatus(device.getScanInfo().isHoodAjar());
        if (!newHoodStatus.equals(hoodOpened)) {
            hasChanges = true;
            hoodOpened = newHoodStatus;
            LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Hood is now " + hoodOpened.name());
        }

        // KeyFixed status
        if ((device.getScanInfo().getCustomerInfo().getMIBInfo() != null) && (keyFixed != device.getScanInfo().getCustomerInfo().getMIBInfo().isKeyFixed())) {
            hasChanges = true;
            this.keyFixed = device.getScanInfo().getCustomerInfo().getMIBInfo().isKeyFixed();
        }

        // Doors and lock status
        if (device.getScanInfo().getCustomerInfo().getGeelyInfo() != null) {
            DoorsStatus newFrontLeftDoorStatus = toDoorsStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontLeftDoorOpened());
            if (!newFrontLeftDoorStatus.equals(frontLeftDoorStatus)) {
                hasChanges = true;
                frontLeftDoorStatus = newFrontLeftDoorStatus;
                LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Front Left door is now " + frontLeftDoorStatus.name());
            }
            DoorsStatus newFrontRightDoorStatus = toDoorsStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontRightDoorOpened());
            if (!newFrontRightDoorStatus.equals(frontRightDoorStatus)) {
                hasChanges = true;
                frontRightDoorStatus = newFrontRightDoorStatus;
                LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Front Right door is now " + frontRightDoorStatus.name());
            }
            DoorsStatus newRearLeftDoorStatus = toDoorsStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isRearLeftDoorOpened());
            if (!newRearLeftDoorStatus.equals(rearLeftDoorStatus)) {
                hasChanges = true;
                rearLeftDoorStatus = newRearLeftDoorStatus;
                LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Rear Left door is now " + rearLeftDoorStatus.name());
            }
            DoorsStatus newRearRightDoorStatus = toDoorsStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isRearRightDoorOpened());
            if (!newRearRightDoorStatus.equals(rearRightDoorStatus)) {
                hasChanges = true;
                rearRightDoorStatus = newRearRightDoorStatus;
                LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Rear Right door is now " + rearRightDoorStatus.name());
            }

            // Lock flags map true to LOCKED and false to UNLOCKED through toLockStatus, one
            // comparison per door.
            LockStatus newFrontLeftDoorLock = toLockStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontLeftDoorLocked());
            if (!newFrontLeftDoorLock.equals(frontLeftDoorLock)) {
                hasChanges = true;
                frontLeftDoorLock = newFrontLeftDoorLock;
                LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Front Left door is now " + frontLeftDoorLock.name());
            }
            LockStatus newFrontRightDoorLock = toLockStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontRightDoorLocked());
            if (!newFrontRightDoorLock.equals(frontRightDoorLock)) {
                hasChanges = true;
                frontRightDoorLock = newFrontRightDoorLock;
                LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Front Right door is now " + frontRightDoorLock.name());
            }
            LockStatus newRearLeftDoorLock = toLockStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isRearLeftDoorLocked());
            if (!newRearLeftDoorLock.equals(rearLeftDoorLock)) {
                hasChanges = true;
                rearLeftDoorLock = newRearLeftDoorLock;
                LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Rear Left door is now " + rearLeftDoorLock.name());
            }
            LockStatus newRearRightDoorLock = toLockStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isRearRightDoorLocked());
            if (!newRearRightDoorLock.equals(rearRightDoorLock)) {
                hasChanges = true;
                rearRightDoorLock = newRearRightDoorLock;
                LogManager.d(LOG_TAG, "Vehicle [" + virtualKey.getCidpu() + "]'s Rear Right door is now " + rearRightDoorLock.name());
            }
        }

        // Handle custom status 1, 2 and 3
        if (customStatus1Enabled != device.getScanInfo().isCustomStatus1Enabled()) {
            hasChanges = true;
            customStatus1Enabled = device.getScanInfo().isCustomStatus1Enabled();
        }
        if (customStatus2Enabled != device.getScanInfo().isCustomStatus2Enabled()) {
            hasChanges = true;
            customStatus2Enabled = device.getScanInfo().isCustomStatus2Enabled();
        }
        if (customStatus3Enabled != device.getScanInfo().isCustomStatus3Enabled()) {
            hasChanges = true;
            customStatus3Enabled = device.getScanInfo().isCustomStatus3Enabled();
        }

        // Handle engine status
        EngineStatus newEngineStatus = toEngineStatus(device.getScanInfo().getEngineStatus());
        if(!newEngineStatus.equals(engineStatus)) {
            hasChanges = true;
            engineStatus = newEngineStatus;
        }

        // Mode
        if (!scanMode.equals(device.getScanInfo().getMode())) {
            hasChanges = true;
            this.scanMode = device.getScanInfo().getMode();
        }

         // handle PAIRED / NOT PAIRED
        if(device.isBonded() && (!pairState.equals(PairState.PAIRED))) {
            pairState = PairState.PAIRED;
            hasChanges = true;
        } else if (!device.isBonded() && (!pairState.equals(PairState.NOT_PAIRED))) {
            pairState = PairState.NOT_PAIRED;
            hasChanges = true;
        }

        // Device status
        onDeviceStatus(device.getStatus());

        // Notify at least once per second
        if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastRssiUpdateNanos) > 1000) {
            lastRssiUpdateNanos = System.nanoTime();
            hasChanges = true;
        }

        // Subscribers get only the value true and must read the getters to learn what changed.
        if (hasChanges) {
            statusSubject.onNext(true);
        }

		// Uses the parameter, not the Boolean field of the same name that setInRange maintains.
		if (inRange) {
			this.rangeSubject.onNext(true);
		}
    }

    // Set the last diagnostic data read
    public void setDiagnosticData(DiagnosticData diagnosticData) {
        this.diagnosticData = diagnosticData;
    }

    // Set insync information
    public void setInsyncData(InsyncData data) {
        insyncData = data;
    }

    // Set TrxInfo
    public void setTrxInfo(TrxInfo trxInfo) {
        this.trxInfo = trxInfo;
    }

    // Set last command result
    public void setLastCommandInfo(CommandInfo info) {
        // Stored before emitting, so a subscriber reading getLastCommandInfo sees the new value.
        lastCommandInfo = info;
        commandSubject.onNext(true);
    }

    public void setTrxSynchronizationState(TrxSynchronizationState trxSynchronizationState) {
        // Example: previous NOT_SYNCHRONIZING, current SYNCHRONIZING and new SYNCHRONIZATION_ERROR
        // give previous NOT_SYNCHRONIZING and current SYNCHRONIZATION_ERROR, instead of previous
        // SYNCHRONIZING.
        if ((trxSynchronizationState == TrxSynchronizationState.SYNCHRONIZATION_ERROR) && (previousTrxSynchronizationState == TrxSynchronizationState.NOT_SYNCHRONIZING)) {
            // the error is then recorded with NOT_SYNCHRONIZING as previous state
            this.trxSynchronizationState = TrxSynchronizationState.NOT_SYNCHRONIZING;
        }

        // In every other case this is a plain shift, with the old current becoming previous.
        previousTrxSynchronizationState = this.trxSynchronizationState;
        this.trxSynchronizationState = trxSynchronizationState;
    }

    public void setPreAuthenticatedErrorStatus(InBlueLibError preAuthenticatedErrorStatus) {
        this.preAuthenticatedErrorStatus = preAuthenticatedErrorStatus;
    }

    public void setTrxSynchronizationError(InBlueLibError errorCode, String message, Throwable throwable) {
		// Overwrites any earlier error; only clearTrxSynchronizationError sets it back to null.
		trxLastSynchronizationError = new InBlueLib.IBException(errorCode, message, throwable);
	}

    public void setKeyCache(DeviceHandle<byte[]> keyCache) {
        // Null clears the in-memory copy and removes the stored data under getCidpu. Removal and
        // getKeyCache share that key, which takes an "Unknown" form when the CIDPU is empty.
        if (keyCache == null) {
            this.keyCache = null;
            TrxSyncData.remove(getCidpu());
        } else {
            // A non-null handle is wrapped with the current date and a true flag.
            this.keyCache = new TrxSyncData(keyCache, new Date(), true);
        }
    }

	public void setVirtualKey(KeyMetaData virtualKey) {
	    this.virtualKey = virtualKey;
    }

    public void setVirtualKeyStore(KeyExchangeData storeKey) {
        // Null clears the field and removes the stored data under getCidpu; a non-null store is
        // kept in memory only, as given.
        if (storeKey == null) {
            this.virtualKeyStore = null;
            KeyExchangeData.remove(getCidpu());
        } else {
            this.virtualKeyStore = storeKey;
        }
    }

    public void setCommunicationProtocolVersion(String communicationProtocolVersion) {
        this.communicationProtocolVersion = communicationProtocolVersion;
    }

    public void setSpPairedList(ArrayList<byte[]> spList) {
        spPairedList = spList;
    }

    /**
     * The subject is returned typed as Observable, so callers can subscribe through this type but
     * not emit.
     */
    public Observable<Boolean> getCommandObservable() {
        return commandSubject;
    }

	public Observable<Boolean> getPinCodeObservable() {
	    return pinCodeSubject;
	}

    public Observable<Boolean> getRangeObservable() {
	    return rangeSubject;
    }

    public Observable<Boolean> getStatusObservable() {
        return statusSubject;
    }

	/**
	 * Every status except NOT_IN_RANGE and UNAVAILABLE counts as in range; onDeviceStatus filters
	 * out IN_CONNECTION before this is reached.
	 */
	private boolean isInRangeStatus(InBlueDevice.Status status) {
	    return ((status != InBlueDevice.Status.NOT_IN_RANGE) && (status != InBlueDevice.Status.UNAVAILABLE));
    }

    private DoorsStatus toDoorsStatus(boolean doorOpenedStatus) {
        return doorOpenedStatus ? DoorsStatus.OPEN : DoorsStatus.CLOSED;
    }

    private LockStatus toLockStatus(boolean doorLockedStatus) { return doorLockedStatus ? LockStatus.LOCKED : LockStatus.UNLOCKED; }

    private CommunicationStatus rangeToCommunicationStatus(boolean range) {
        return range ? CommunicationStatus.IN_RANGE : CommunicationStatus.NOT_IN_RANGE;
    }

    private EngineStatus toEngineStatus(ScanInfo.EngineStatus scanEngineStatus) {
        // Converts through the byte form, so the two engine status enums must agree on byte
        // values.
        return (scanEngineStatus == null) ? EngineStatus.UNKNOWN : EngineStatus.fromByte(scanEngineStatus.toByte());
    }

    /**
     * Also -1 after unparcelling, where stored RSSI values exist but the device is null.
     */
    public float getRssiAntennaOne() {
        // null device return unreadable value
        return (device == null) ? -1 : rssiAntennaOne;
    }

    private void setRssiAntennaOne(float newRssi) { rssiAntennaOne = newRssi; }

    public float getRssiAntennaTwo() {
        // null device return unreadable value
        return (device == null) ? -1 : rssiAntennaTwo;
    }

    private void setRssiAntennaTwo(float newRssi) {
        rssiAntennaTwo = newRssi;
    }

    private void setCommunicationStatus(CommunicationStatus newStatus) {
        // The callers shown here use this for every change, so previous holds the value before the
        // latest one. getCommunicationStatus can also overwrite previous.
        this.previousCommunicationStatus = communicationStatus;
        this.communicationStatus = newStatus;
    }

    private void setInRange(final boolean range) {
        // Logs only on a change, including the first call, while the field is still null.
        if ((this.inRange == null) || (this.inRange != range)) {
            this.inRange = range;
            LogManager.d(LOG_TAG, "setInRange(), inRange ? " + this.inRange);
        }
        // Leaving range ends any welcome in progress and clears the start position.
        // setOnStartPosition emits on statusSubject even when nothing else changes.
        if (!range) {
            setWelcomeInProgress(false);
            setOnStartPosition(false);
        }
        // Replaces any status derived from the connection, such as CONNECTED, with IN_RANGE or
        // NOT_IN_RANGE when they differ.
        final CommunicationStatus newStatus = rangeToCommunicationStatus(range);
        if (!communicationStatus.equals(newStatus)) {
            setCommunicationStatus(newStatus);
            statusSubject.onNext(true);
        }
    }

    public void onConnectionStatus(final InBlueComLib.ConnectionStatus connectionStatus) {
        // Emits only when the mapped status differs. For example, CONNECTED followed by CONNECTING
        // both map to CONNECTING, so the second call is silent.
        final CommunicationStatus newStatus = toCommunicationStatus(connectionStatus);
        if (!communicationStatus.equals(newStatus)) {
            setCommunicationStatus(newStatus);
            statusSubject.onNext(true);
        }
    }

    private void onDeviceStatus(final InBlueDevice.Status status) {
        // IN_CONNECTION is skipped, so the status set by onConnectionStatus survives scans during
        // connection; any other status goes through setInRange.
        if (!status.equals(InBlueDevice.Status.IN_CONNECTION)) {
            setInRange(isInRangeStatus(status));
        }
    }

	@Override
	public int hashCode() {
		// Hashes the CIDPU decoded from hex into bytes, so instances with the same CIDPU string
		// get the same hash, in line with equals.
		return Arrays.hashCode(
				Utils.hexStringToByteArray(virtualKey.getCidpu()));
	}

	@Override
	public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
		InternalVehicle vehChk = (InternalVehicle) obj;
		// Compares only the CIDPU strings of the two virtual keys.
		return (virtualKey.getCidpu().equals(vehChk.getVirtualKey().getCidpu()));
	}

    /**
     * Return virtual key.
     * It contains all informations that required to connect and share the vehicle key.
     * @return virtual key
     */
    public VirtualKey getVirtualKey() {
        return virtualKey;
    }

    /**
     * Status of the pairing to android's bluetooth adapter
     *
     * @return the pair state
     */
    public PairState getPairState() {
        return pairState;
    }

    /**
     * Access to the InBlue scan mode.
     * @return InBlue scan mode, null if no InBlue device is available.
     */
    public ScanMode getScanMode() {
        // Returns null before any scan, even though scanMode already holds a default.
        if (device == null) {
            return null;
        }
        return scanMode;
    }

    /**
	 * Get the lock status of the vehicle.<br>
	 * The result of this method is updated with the scan of the vehicle.
	 * 
	 * @return the lock status of the vehicle.
	 */
	public LockStatus getLockStatus() {
        if (device == null) {
            // Unavailable if device not declared or scanned
            return LockStatus.UNKNOWN;
        }
		return lockStatus;
	}

    /**
     * Is pin code requested.<br>
     *
     * @return true if a pin code is requested
     */
    public boolean isPinCodeRequested() {
        return this.pinCodeRequested;
    }

    /**
     * Always emits a status update; the pin-code subject fires only when a request is raised.
     */
    public void setPinCodeRequested(boolean isRequest) {
        this.pinCodeRequested = isRequest;
        statusSubject.onNext(true);
        if (isRequest) {
            pinCodeSubject.onNext(true);
        }
    }

    /**
     * Get the trx synchronization state<br>
     *
     * @return the trx synchronization state
     */
    public TrxSynchronizationState getTrxSynchronizationState() {
        return this.trxSynchronizationState;
    }

    /**
     * Get the previous trx synchronization state<br>
     *
     * @return the previous trx synchronization state
     */
    public TrxSynchronizationState getPreviousTrxSynchronizationState() {
        return this.previousTrxSynchronizationState;
    }

    public InBlueLibError getPreAuthenticatedErrorStatus() {
        return preAuthenticatedErrorStatus;
    }

    public CommandInfo getLastCommandInfo() {
        if (lastCommandInfo != null) {
            return lastCommandInfo;
        } else {
            return null;
        }
    }

	/**
	 * Return the communication status with the vehicle.
	 * 
	 * @return the communication status with the vehicle
	 * @see CommunicationStatus
	 */
	public CommunicationStatus getCommunicationStatus() {
        if (device == null) {
            // Unavailable if device not declared or scanned
            previousCommunicationStatus = CommunicationStatus.NOT_IN_RANGE;
            return previousCommunicationStatus;
        }
		return communicationStatus;
	}

	/**
	 * Get the calibration status of the vehicle.
	 * 
	 * @return the calibration status of the vehicle
	 * @see CalibrationStatus
	 */
	public CalibrationStatus getCalibrationStatus() {
		return calibrationStatus;
	}

    /**
	 * Return the Customer Identification Public Unique informations.
	 * 
	 * @return the customer unique identification
	 */
	public String getCidpu() {
		// Example: an empty CIDPU with a scanned device gives "Unknown: " followed by its MAC
		// address, and with no device just "Unknown". This string is the storage key used for the
		// key cache and key store.
		if (!virtualKey.getCidpu().equals("")) {
            return virtualKey.getCidpu();
        } else {
            // Device information in case CIDPU was not set
            if (device != null) {
                return "Unknown: " + device.getMacAddress();
            } else
			    return "Unknown";
        }
	}

    /**
     * To get the communication protocol version.
     * Is updated from the scanned device.
     * @return the communication protocol version
     */
    public String getCommunicationProtocolVersion() { return communicationProtocolVersion; }

    public DiagnosticData getDiagnosticData() {
        return diagnosticData;
    }

    /**
	 * To get the vehicle mode.
	 * 
	 * @return the vehicle mode
	 */
	public String getMode() {
        // Returns a fixed "Unknown" before any scan rather than the text of the default mode.
        if (device == null) {
            return "Unknown";
        } else {
	    	return scanMode.toString();
        }
	}

    public TrxInfo getTrxInfo() {
        return trxInfo;
    }

    public InsyncData getInsyncData() {
        return this.insyncData;
    }

	/**
	 * Return last trx synchronization error (if not cleared).
	 * 
	 * @return last trx synchronization error
	 */
	public InBlueLib.IBException getTrxLastSynchronizationError() {
		return this.trxLastSynchronizationError;
	}

	public void clearTrxSynchronizationError() {
		this.trxLastSynchronizationError = null;
	}

	/**
     * Return the current trx key cache
     * @return current trx key cache
     */
	public TrxSyncData getKeyCache() {
        // While the field is null this loads by getCidpu on every call, and the loaded value is
        // not kept in the field.
        return (keyCache != null) ? keyCache : TrxSyncData.load(getCidpu());
    }

    /**
     * Return the current virtual key store
     * @return current store key
     */
    public KeyExchangeData getVirtualKeyStore() {
        // Same fallback as getKeyCache: a load on each call while the field is null, without
        // storing the result.
        return (virtualKeyStore != null) ? virtualKeyStore : KeyExchangeData.load(getCidpu());
    }

    /**
     * To see if the vehicle is on start position.
     * @return Is on start position
     */
	public boolean isOnStartPosition () {
	    return onStartPosition;
	}

    /**
     * To see if the vehicle is around.
     * @return Is around
     */
	public boolean isAround() {
	    return around;
    }

    /**
     * To see if the key is fixed
     * @return Is key fixed
     */
    public boolean isKeyFixed() {
        return keyFixed;
    }

    /**
     * Returns the hood status as a DoorsStatus, despite the is prefix.
     */
    public DoorsStatus isHoodOpened() {
        return hoodOpened;
    }

    public DoorsStatus getDoorsStatus() {
        return doorsStatus;
    }

	public IgnitionState getIgnitionState() {
		return ignitionState;
	}

    public EngineStatus getEngineStatus() { return engineStatus; }

	public DoorsStatus getFrontLeftDoorStatus() {
		return frontLeftDoorStatus;
	}

    public DoorsStatus getFrontRightDoorStatus() {
        return frontRightDoorStatus;
    }

    public DoorsStatus getRearLeftDoorStatus() {
        return rearLeftDoorStatus;
    }

    public DoorsStatus getRearRightDoorStatus() {
        return rearRightDoorStatus;
    }

    public LockStatus getFrontLeftDoorLock() {
        return frontLeftDoorLock;
    }

	public LockStatus getFrontRightDoorLock() {
		return frontRightDoorLock;
	}

    public LockStatus getRearLeftDoorLock() {
        return rearLeftDoorLock;
    }

    public LockStatus getRearRightDoorLock() {
        return rearRightDoorLock;
    }

    public DoorsStatus getTrunkAjarStatus() {
        return trunkAjarStatus;
    }

    public LockStatus getTrunkLockStatus() {
        return trunkLockStatus;
    }

    public boolean isCustomStatus1Enabled() {
        return customStatus1Enabled;
    }

    public boolean isCustomStatus2Enabled() {
        return customStatus2Enabled;
    }

    public boolean isCustomStatus3Enabled() {
        return customStatus3Enabled;
    }

    /**
	 * Get list of vehicles paired to the phone
	 * @return the list of pairedVehicles as byte array
	 */
    public ArrayList<byte[]> getSpPairedList() { return spPairedList; }

	/*
	 * **********************************************************************
	 * WelcomeProcess functions
	 * **********************************************************************
	 */

	/**
	 * To see if the welcome is done.
	 * @return Is welcome done.
	 */
	public boolean isWelcomeDone() {
		return welcomeDone;
	}

	/**
	 * Indicate if the welcome is done
	 */
	public void setWelcomeDone(boolean isWelcomeDone) {
		// Logs every call, even when the value is unchanged.
		LogManager.i(LOG_TAG, "isWelcomeDone = " + Boolean.toString(isWelcomeDone));
		welcomeDone = isWelcomeDone;
	}

	/**
	 * To see if the welcome has been sent
	 * @return Is welcome sent
	 */
	public boolean isWelcomeSent() {
		return welcomeSent;
	}

	/**
	 * Indicate if welcome has been sent
	 */
	public void setWelcomeSent(boolean isWelcomeSent) {
		LogManager.i(LOG_TAG, "isWelcomeSent = " + Boolean.toString(isWelcomeSent));
		welcomeSent = isWelcomeSent;

		// Clearing the sent flag also clears welcomeDone; setting it leaves welcomeDone as it was.
		if (!isWelcomeSent) {
			setWelcomeDone(false);
		}
	}

	/**
	 * To see if a welcome process is in progress
	 * @return Is welcome in progress
	 */
	public boolean isWelcomeInProgress(){
		return welcomeInProgress;
	}

	/**
	 * Indicate if a welcome process is in progress
	 */
	public void setWelcomeInProgress(boolean isWelcomeInProgress) {
		welcomeInProgress = isWelcomeInProgress;
	}

	/**
	 * Always emits, even when the value is unchanged.
	 */
	public void setAround(boolean around) {
	    this.around = around;
        statusSubject.onNext(true);
    }

	public void setOnStartPosition(boolean onStartPosition) {
		this.onStartPosition = onStartPosition;
        statusSubject.onNext(true);

		// Reaching the start position during a welcome marks it sent directly, without the log
		// that setWelcomeSent writes.
		if (welcomeInProgress && onStartPosition) {
            welcomeSent = true;
        }
	}

    /**
     * Completes all subjects
     */
    public void completeSubjects() {
        // After completion, subscribers receive onComplete and the subjects ignore later onNext
        // calls from the setters, so no further updates reach any subscriber.
        statusSubject.onComplete();
        rangeSubject.onComplete();
        pinCodeSubject.onComplete();
        commandSubject.onComplete();
    }

}
