/*
 * Holds a snapshot of a vehicle's state as plain fields and exposes it through the Vehicle
 * getters, so the state can cross Android Parcel boundaries. A view is filled either by copying
 * each getter of an InternalVehicle once at construction, or by CREATOR, which runs readFromParcel
 * on a fresh instance. writeToParcel and readFromParcel together define one wire format: both walk
 * the fields in the same order, with enums as ints from ordinal(), booleans as single bytes and
 * nested objects as Parcelables. equals compares the status fields and identity strings but skips
 * the key, signal, diagnostic and error data.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.VirtualKey;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;

import java.util.ArrayList;

public final class VehicleView implements Vehicle {
	private Vehicle.LockStatus frontLeftDoorLock;
	private Vehicle.LockStatus frontRightDoorLock;
	private Vehicle.LockStatus rearLeftDoorLock;
	private Vehicle.LockStatus rearRightDoorLock;
	private Vehicle.DoorsStatus frontLeftDoorStatus;
	private Vehicle.DoorsStatus frontRightDoorStatus;
	private Vehicle.DoorsStatus rearLeftDoorStatus;
	private Vehicle.DoorsStatus rearRightDoorStatus;
	private Vehicle.DoorsStatus doorsStatus;
	private Vehicle.IgnitionState ignitionState;
	private Vehicle.DoorsStatus trunkAjarStatus;
	private Vehicle.LockStatus trunkLockStatus;
	private Vehicle.PairState pairState;
	private Vehicle.LockStatus lockStatus;
	private Vehicle.CommandInfo lastCommandInfo;
	private Vehicle.CalibrationStatus calibrationStatus;
	private Vehicle.CommunicationStatus communicationStatus;
	
	/**
	 * Typed as KeyMetaData rather than VirtualKey because it is written with writeParcelable; the
	 * InternalVehicle constructor casts to this type.
	 */
	private KeyMetaData virtualKey;
	/**
	 * Not written to the parcel, so it stays null in any view rebuilt through CREATOR.
	 */
	private ArrayList<byte[]> spPairedList;
	private Vehicle.TrxSynchronizationState trxSynchronizationState;
	private InBlueLib.IBException trxLastSynchronizationError;
	private String communicationProtocolVersion;
	private DiagnosticData diagnosticData;
	private TrxInfo trxInfo;
	private String mode;
	private String cidpu;
	private InsyncData insyncData;
	private InBlueLibError preAuthenticatedErrorStatus;
	private float rssiAntennaOne;
	private float rssiAntennaTwo;
	private boolean pinCodeRequested;
	private boolean onStartPosition;
	private boolean around;
	private boolean keyFixed = false;
	private boolean customStatus1Enabled;
	private boolean customStatus2Enabled;
	private boolean customStatus3Enabled;
	private boolean welcomeDone;
	private DoorsStatus hoodOpened;
	private EngineStatus engineStatus;

	/**
	 * Set only by the InternalVehicle constructor and not parceled, so it is null after
	 * unparceling or after the no-argument constructor.
	 */
	private Vehicle internalVehicle;

	/**
	 * Apart from the eight per-door fields, every field keeps its Java default, so the other enum
	 * fields are null and writeToParcel throws until readFromParcel fills them.
	 */
	public VehicleView() {
		// Chained assignment: all four door statuses, then all four door locks, start as UNKNOWN.
		frontLeftDoorStatus = frontRightDoorStatus = rearLeftDoorStatus = rearRightDoorStatus = Vehicle.DoorsStatus.UNKNOWN;
		frontLeftDoorLock = frontRightDoorLock = rearLeftDoorLock = rearRightDoorLock = Vehicle.LockStatus.UNKNOWN;
	}

	/**
	 * Reads each getter of the vehicle once; the view does not refresh when the vehicle changes
	 * later.
	 */
	public VehicleView(InternalVehicle vehicle) {
		// All eight of these are reassigned below from the vehicle, whatever it returns, null
		// included.
		frontLeftDoorStatus = frontRightDoorStatus = rearLeftDoorStatus = rearRightDoorStatus = Vehicle.DoorsStatus.UNKNOWN;
		frontLeftDoorLock = frontRightDoorLock = rearLeftDoorLock = rearRightDoorLock = Vehicle.LockStatus.UNKNOWN;
		internalVehicle = vehicle;
		communicationStatus = vehicle.getCommunicationStatus();
		lockStatus = vehicle.getLockStatus();
		calibrationStatus = vehicle.getCalibrationStatus();
		mode = vehicle.getMode();
		cidpu = vehicle.getCidpu();
		// The cast throws ClassCastException if the vehicle's key is a VirtualKey of another
		// class; a null key passes the cast.
		virtualKey = (KeyMetaData) vehicle.getVirtualKey();
		rssiAntennaOne = vehicle.getRssiAntennaOne();
		rssiAntennaTwo = vehicle.getRssiAntennaTwo();
		insyncData = vehicle.getInsyncData();
		pinCodeRequested = vehicle.isPinCodeRequested();
		onStartPosition = vehicle.isOnStartPosition();
		around = vehicle.isAround();
		doorsStatus = vehicle.getDoorsStatus();
		ignitionState = vehicle.getIgnitionState();
		trunkAjarStatus = vehicle.getTrunkAjarStatus();
		trunkLockStatus = vehicle.getTrunkLockStatus();
		keyFixed = vehicle.isKeyFixed();

		frontLeftDoorStatus = vehicle.getFrontLeftDoorStatus();
		frontRightDoorStatus = vehicle.getFrontRightDoorStatus();
		rearLeftDoorStatus = vehicle.getRearLeftDoorStatus();
		rearRightDoorStatus = vehicle.getRearRightDoorStatus();
		frontLeftDoorLock = vehicle.getFrontLeftDoorLock();
		frontRightDoorLock = vehicle.getFrontRightDoorLock();
		rearLeftDoorLock = vehicle.getRearLeftDoorLock();
		rearRightDoorLock = vehicle.getRearRightDoorLock();
		customStatus1Enabled = vehicle.isCustomStatus1Enabled();
		customStatus2Enabled = vehicle.isCustomStatus2Enabled();
		customStatus3Enabled = vehicle.isCustomStatus3Enabled();
		pairState = vehicle.getPairState();
		lastCommandInfo = vehicle.getLastCommandInfo();
		spPairedList = vehicle.getSpPairedList();
		trxSynchronizationState = vehicle.getTrxSynchronizationState();
		trxLastSynchronizationError = vehicle.getTrxLastSynchronizationError();
		communicationProtocolVersion = vehicle.getCommunicationProtocolVersion();
		trxInfo = vehicle.getTrxInfo();
		diagnosticData = vehicle.getDiagnosticData();
		welcomeDone = vehicle.isWelcomeDone();
		preAuthenticatedErrorStatus = vehicle.getPreAuthenticatedErrorStatus();
		hoodOpened = vehicle.isHoodOpened();
		engineStatus = vehicle.getEngineStatus();
	}

	/**
	 * Used by CREATOR; readFromParcel then reassigns all eight door fields, replacing these
	 * UNKNOWN defaults.
	 */
	private VehicleView(Parcel in) {
		frontLeftDoorStatus = frontRightDoorStatus = rearLeftDoorStatus = rearRightDoorStatus = Vehicle.DoorsStatus.UNKNOWN;
		frontLeftDoorLock = frontRightDoorLock = rearLeftDoorLock = rearRightDoorLock = Vehicle.LockStatus.UNKNOWN;
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		// None of the written values is a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes here is the parcel format: readFromParcel must read the same types
		// in the same order, or every later value shifts. Each ordinal() call throws
		// NullPointerException when its enum field is null.
		dest.writeInt(communicationStatus.ordinal());
		dest.writeInt(lockStatus.ordinal());
		dest.writeInt(calibrationStatus.ordinal());
		dest.writeString(mode);
		dest.writeString(cidpu);
		// Nested Parcelables may be null; writeParcelable records the null and readParcelable
		// returns null on the other side.
		dest.writeParcelable(virtualKey, flags);
		dest.writeFloat(rssiAntennaOne);
		dest.writeFloat(rssiAntennaTwo);
		dest.writeParcelable(insyncData, flags);
		// Each boolean takes one byte, 1 for true and 0 for false; the reader treats any nonzero
		// byte as true.
		dest.writeByte((byte) (pinCodeRequested ? 1 : 0));
		dest.writeByte((byte) (onStartPosition ? 1 : 0));
		dest.writeByte((byte) (this.around ? 1 : 0));
		dest.writeInt(doorsStatus.ordinal());
		dest.writeInt(ignitionState.ordinal());
		dest.writeInt(trunkAjarStatus.ordinal());
		dest.writeInt(trunkLockStatus.ordinal());
		dest.writeByte((byte) (keyFixed ? 1 : 0));

		dest.writeInt(frontLeftDoorStatus.ordinal());
		dest.writeInt(frontRightDoorStatus.ordinal());
		dest.writeInt(rearLeftDoorStatus.ordinal());
		dest.writeInt(rearRightDoorStatus.ordinal());
		dest.writeInt(frontLeftDoorLock.ordinal());
		dest.writeInt(frontRightDoorLock.ordinal());
		dest.writeInt(rearLeftDoorLock.ordinal());
		dest.writeInt(rearRightDoorLock.ordinal());
		dest.writeByte((byte) (customStatus1Enabled ? 1 : 0));
		dest.writeByte((byte) (customStatus2Enabled ? 1 : 0));
		dest.writeByte((byte) (customStatus3Enabled ? 1 : 0));
		dest.writeInt(pairState.ordinal());
		dest.writeParcelable(lastCommandInfo, flags);
		dest.writeInt(trxSynchronizationState.ordinal());
		dest.writeParcelable(trxLastSynchronizationError, flags);
		dest.writeString(communicationProtocolVersion);
		dest.writeParcelable(trxInfo, flags);
		dest.writeParcelable(diagnosticData, flags);

		dest.writeByte((welcomeDone) ? (byte) 1 : (byte) 0);
		dest.writeParcelable(preAuthenticatedErrorStatus, flags);
		// hoodOpened is a DoorsStatus, so it goes out as an ordinal like the door fields.
		dest.writeInt(hoodOpened.ordinal());
		dest.writeInt(engineStatus.ordinal());
	}

	public void readFromParcel(Parcel in) {
		// Reads back in exactly the order writeToParcel used; each int read here was produced by
		// ordinal() and is handed to that enum's own get method.
		communicationStatus = Vehicle.CommunicationStatus.get(in.readInt());
		lockStatus = Vehicle.LockStatus.get(in.readInt());
		calibrationStatus = Vehicle.CalibrationStatus.get(in.readInt());
		mode = in.readString();
		cidpu = in.readString();
		// Each readParcelable passes the class loader of the expected type so the nested object's
		// creator can be found.
		virtualKey = in.readParcelable(KeyMetaData.class.getClassLoader());
		rssiAntennaOne = in.readFloat();
		rssiAntennaTwo = in.readFloat();
		insyncData = in.readParcelable(InsyncData.class.getClassLoader());
		// For example, a written 1 reads back as true, and 0 reads back as false.
		pinCodeRequested = in.readByte() != 0;
		onStartPosition = in.readByte() != 0;
		around = in.readByte() != 0;
		doorsStatus = DoorsStatus.get(in.readInt());
		ignitionState = Vehicle.IgnitionState.get(in.readInt());
		trunkAjarStatus = Vehicle.DoorsStatus.get(in.readInt());
		trunkLockStatus = Vehicle.LockStatus.get(in.readInt());
		keyFixed = (in.readByte() != 0);

		frontLeftDoorStatus = Vehicle.DoorsStatus.get(in.readInt());
		frontRightDoorStatus = Vehicle.DoorsStatus.get(in.readInt());
		rearLeftDoorStatus = Vehicle.DoorsStatus.get(in.readInt());
		rearRightDoorStatus = Vehicle.DoorsStatus.get(in.readInt());
		frontLeftDoorLock = LockStatus.get(in.readInt());
		frontRightDoorLock = LockStatus.get(in.readInt());
		rearLeftDoorLock = LockStatus.get(in.readInt());
		rearRightDoorLock = LockStatus.get(in.readInt());

		customStatus1Enabled = in.readByte() != 0;
		customStatus2Enabled = in.readByte() != 0;
		customStatus3Enabled = in.readByte() != 0;
		pairState = Vehicle.PairState.get(in.readInt());
		lastCommandInfo = in.readParcelable(CommandInfo.class.getClassLoader());
		trxSynchronizationState = TrxSynchronizationState.get(in.readInt());
		trxLastSynchronizationError = in.readParcelable(InBlueLib.IBException.class.getClassLoader());
		communicationProtocolVersion = in.readString();
		trxInfo = in.readParcelable(TrxInfo.class.getClassLoader());
		diagnosticData = in.readParcelable(DiagnosticData.class.getClassLoader());
		welcomeDone = in.readByte() != 0;
		preAuthenticatedErrorStatus = in.readParcelable(InBlueLibError.class.getClassLoader());
		// The final two ints are the hood and engine ordinals; a field added to the format must go
		// at the same position in both writeToParcel and this method.
		hoodOpened = DoorsStatus.get(in.readInt());
		engineStatus = EngineStatus.get(in.readInt());
	}

	/**
	 * Android looks up this public static field by name to unparcel a VehicleView;
	 * createFromParcel delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<VehicleView> CREATOR = new Parcelable.Creator<VehicleView>() {
		public VehicleView createFromParcel(Parcel in) {
			return new VehicleView(in);
		}

		// Returns an array of nulls of the requested size, as the Parcelable contract expects.
		public VehicleView[] newArray(int size) {
			return new VehicleView[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		// The same reference is equal without comparing any fields.
		if (o == this)
			return true;

		// VehicleView is final, so this exact-class test rejects only null and objects of other
		// types.
		if (o == null || o.getClass() != VehicleView.class)
			return false;

		// virtualKey, both RSSI readings, insyncData, spPairedList, lastCommandInfo,
		// trxLastSynchronizationError, diagnosticData and preAuthenticatedErrorStatus are not
		// compared, so views that differ only there are equal. TextUtils.equals treats two null
		// strings as equal.
		VehicleView rhd = (VehicleView) o;

		// calibrationStatus and pairState are compared with equals on this side, so a
		// null in either of them throws NullPointerException. trxInfo is compared by reference.
		return TextUtils.equals(mode, rhd.mode) &&
		TextUtils.equals(cidpu, rhd.cidpu) &&
		calibrationStatus.equals(rhd.calibrationStatus) &&
		lockStatus == rhd.lockStatus &&
		communicationStatus == rhd.communicationStatus &&
		pinCodeRequested == rhd.pinCodeRequested &&
		ignitionState == rhd.getIgnitionState() &&
		doorsStatus == rhd.getDoorsStatus() &&
		trunkAjarStatus == rhd.getTrunkAjarStatus() &&
		trunkLockStatus == rhd.getTrunkLockStatus() &&
		keyFixed == rhd.isKeyFixed() &&

		frontLeftDoorStatus == rhd.getFrontLeftDoorStatus() &&
		frontRightDoorStatus == rhd.getFrontRightDoorStatus() &&
		rearLeftDoorStatus == rhd.getRearLeftDoorStatus() &&
		rearRightDoorStatus == rhd.getRearRightDoorStatus() &&

		frontLeftDoorLock == rhd.getFrontLeftDoorLock() &&
		frontRightDoorLock == rhd.getFrontRightDoorLock() &&
		rearLeftDoorLock == rhd.getRearLeftDoorLock() &&
		rearRightDoorLock == rhd.getRearRightDoorLock() &&

		onStartPosition == rhd.onStartPosition &&
		around == rhd.around &&

		customStatus1Enabled == rhd.customStatus1Enabled &&
		customStatus2Enabled == rhd.customStatus2Enabled &&
		customStatus3Enabled == rhd.customStatus3Enabled &&
		pairState.equals(rhd.getPairState()) &&
		trxSynchronizationState == rhd.getTrxSynchronizationState() &&
		TextUtils.equals(communicationProtocolVersion, rhd.getCommunicationProtocolVersion()) &&
		trxInfo == rhd.getTrxInfo() &&
		welcomeDone == rhd.isWelcomeDone() &&
		hoodOpened == rhd.isHoodOpened() &&
		engineStatus == rhd.getEngineStatus();
	}

	@Override
	public CommunicationStatus getCommunicationStatus() {
		return communicationStatus;
	}

	@Override
	public Vehicle.LockStatus getLockStatus() {
		return lockStatus;
	}

	@Override
	public boolean isKeyFixed() {
		return keyFixed;
	}

	@Override
	public Vehicle.CalibrationStatus getCalibrationStatus() {
		return calibrationStatus;
	}

	@Override
	public String getMode() {
		return mode;
	}

	@Override
	public String getCidpu() {
		return cidpu;
	}

	/**
	 * Returns the KeyMetaData field typed as VirtualKey.
	 */
	@Override
	public VirtualKey getVirtualKey() {
		return virtualKey;
	}

	@Override
	public float getRssiAntennaOne() {
		// The float as copied or unparceled; equals ignores both antenna readings.
		return rssiAntennaOne;
	}

	@Override
	public float getRssiAntennaTwo() {
		return rssiAntennaTwo;
	}

	@Override
	public InsyncData getInsyncData() {
		return insyncData;
	}

	@Override
	public boolean isPinCodeRequested() {
		return pinCodeRequested;
	}

	@Override
	public boolean isOnStartPosition() {
		return onStartPosition;
	}

	@Override
	public boolean isAround() {
		return around;
	}

	@Override
	public Vehicle.DoorsStatus getDoorsStatus() {
		return doorsStatus;
	}

	@Override
	public Vehicle.IgnitionState getIgnitionState() {
		return ignitionState;
	}

	/**
	 * Despite the is- prefix, this returns a DoorsStatus, not a boolean.
	 */
	@Override
	public Vehicle.DoorsStatus isHoodOpened() {
		return hoodOpened;
	}

	@Override
	public Vehicle.DoorsStatus getTrunkAjarStatus() {
		return trunkAjarStatus;
	}

	@Override
	public Vehicle.LockStatus getTrunkLockStatus() {
		return trunkLockStatus;
	}


	@Override
	public Vehicle.DoorsStatus getFrontLeftDoorStatus() {
		return frontLeftDoorStatus;
	}


	@Override
	public Vehicle.DoorsStatus getFrontRightDoorStatus() {
		return frontRightDoorStatus;
	}


	@Override
	public Vehicle.DoorsStatus getRearLeftDoorStatus() {
		return rearLeftDoorStatus;
	}


	@Override
	public Vehicle.DoorsStatus getRearRightDoorStatus() {
		return rearRightDoorStatus;
	}


	@Override
	public Vehicle.LockStatus getFrontLeftDoorLock() {
		return frontLeftDoorLock;
	}


	@Override
	public Vehicle.LockStatus getFrontRightDoorLock() {
		return frontRightDoorLock;
	}


	@Override
	public Vehicle.LockStatus getRearLeftDoorLock() {
		return rearLeftDoorLock;
	}


	@Override
	public Vehicle.LockStatus getRearRightDoorLock() {
		return rearRightDoorLock;
	}

	@Override
	public boolean isCustomStatus1Enabled() {
		return customStatus1Enabled;
	}


	@Override
	public boolean isCustomStatus2Enabled() {
		return customStatus2Enabled;
	}


	@Override
	public boolean isCustomStatus3Enabled() {
		return customStatus3Enabled;
	}


	@Override
	public Vehicle.PairState getPairState() {
		return pairState;
	}


	@Override
	public Vehicle.CommandInfo getLastCommandInfo() {
		return lastCommandInfo;
	}


	/**
	 * Returns the stored list itself, not a copy; null in a view built from a Parcel.
	 */
	@Override
	public ArrayList<byte[]> getSpPairedList() {
		return spPairedList;
	}


	@Override
	public Vehicle.TrxSynchronizationState getTrxSynchronizationState() {
		return trxSynchronizationState;
	}


	/**
	 * Carried through the parcel as a Parcelable but left out of equals.
	 */
	@Override
	public InBlueLib.IBException getTrxLastSynchronizationError() {
		return trxLastSynchronizationError;
	}


	@Override
	public String getCommunicationProtocolVersion() {
		return communicationProtocolVersion;
	}


	@Override
	public TrxInfo getTrxInfo() {
		return trxInfo;
	}


	/**
	 * Carried through the parcel but not compared by equals.
	 */
	@Override
	public DiagnosticData getDiagnosticData() {
		return diagnosticData;
	}


	@Override
	public boolean isWelcomeDone() {
		return welcomeDone;
	}


	@Override
	public InBlueLibError getPreAuthenticatedErrorStatus() {
		return preAuthenticatedErrorStatus;
	}

	@Override
	public EngineStatus getEngineStatus() {
		// Engine status is the last value in the parcel format and is compared by reference
		// equality of the enum.
		return engineStatus;
	}
}
