/*
 * Holds one fixed snapshot of vehicle status readings: lock, ignition and engine flags, battery
 * level, a service flag, seven opening flags for doors, trunk, hood and rear window, fuel level,
 * four tire pressures, two distances and a position. Instances come either from the nested
 * Builder, whose build copies its current values into a new object, or from a Parcel through
 * CREATOR. writeToParcel and the Parcel constructor share one field order so a snapshot can be
 * passed between processes. There are only getters, so values never change after construction.
 */
package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Implements Parcelable so snapshots can be passed through Android Parcels; every field is a
 * primitive, so no nested class loaders are needed.
 */
public class InsyncData implements Parcelable {

  private boolean locked;
  private boolean ignitionOn;
  private boolean engineRunning;
  private long batteryLevel;
  private boolean serviceIndicatorSet;
  private boolean frontLeftDoorOpened;
  private boolean frontRightDoorOpened;
  private boolean rearLeftDoorOpened;
  private boolean rearRightDoorOpened;
  private boolean trunkOpened;
  private boolean hoodOpened;
  private boolean rearWindowOpened;
  private float fuelLevel;
  private float tireFrontLeftPressure;
  private float tireFrontRightPressure;
  private float tireRearLeftPressure;
  private float tireRearRightPressure;
  private long distanceToNextMaintenanceService;
  private long totalDistanceDriven;
  private float latitude;
  private float longitude;

  /**
   * Reads fields in exactly the order writeToParcel writes them: three flags, the battery long,
   * the service flag, seven opening flags, five floats, two longs and two floats. Moving, adding
   * or removing a field on one side only shifts every later read and gives wrong values without
   * any error.
   */
  protected InsyncData(Parcel in) {
    // Booleans travel as single bytes; any non-zero byte reads as true, so both 1 and 5 give true.
    locked = in.readByte() != 0;
    ignitionOn = in.readByte() != 0;
    engineRunning = in.readByte() != 0;
    batteryLevel = in.readLong();
    serviceIndicatorSet = in.readByte() != 0;

    frontLeftDoorOpened =  in.readByte() != 0;
    frontRightDoorOpened =  in.readByte() != 0;
    rearLeftDoorOpened =  in.readByte() != 0;
    rearRightDoorOpened =  in.readByte() != 0;
    trunkOpened =  in.readByte() != 0;
    hoodOpened =  in.readByte() != 0;
    rearWindowOpened =  in.readByte() != 0;

    fuelLevel = in.readFloat();
    tireFrontLeftPressure = in.readFloat();
    tireFrontRightPressure = in.readFloat();
    tireRearLeftPressure = in.readFloat();
    tireRearRightPressure  = in.readFloat();

    distanceToNextMaintenanceService = in.readLong();
    totalDistanceDriven = in.readLong();
    latitude = in.readFloat();
    longitude = in.readFloat();
  }

  /**
   * Private, so apart from unparceling the Builder is the only way to create an instance. Each
   * Builder field is copied into a differently named counterpart, for example lockStatus into
   * locked and frontLeftDoorState into frontLeftDoorOpened.
   */
  private InsyncData(Builder builder) {
    distanceToNextMaintenanceService = builder.distanceToNextMaintenanceService;
    locked = builder.lockStatus;
    ignitionOn = builder.ignitionStatus;
    engineRunning = builder.engineRunning;
    batteryLevel = builder.batteryLevel;
    serviceIndicatorSet = builder.serviceStatus;

    frontLeftDoorOpened = builder.frontLeftDoorState;
    frontRightDoorOpened = builder.frontRightDoorState;
    rearLeftDoorOpened = builder.rearLeftDoorState;
    rearRightDoorOpened = builder.rearRightDoorState;
    trunkOpened = builder.trunkState;
    hoodOpened = builder.hoodState;
    rearWindowOpened = builder.rearWindowState;

    fuelLevel = builder.fuelLevel;
    tireFrontLeftPressure = builder.tireFrontLeftPressure;
    tireFrontRightPressure = builder.tireFrontRightPressure;
    tireRearLeftPressure = builder.tireRearLeftPressure;
    tireRearRightPressure = builder.tireRearRightPressure;

    totalDistanceDriven = builder.totalDistanceDriven;
    latitude = builder.latitude;
    longitude = builder.longitude;
  }

  /**
   * Android looks up this static field by the name CREATOR when unparceling; removing or renaming
   * it makes reading an InsyncData from a Parcel fail at run time.
   */
  public static final Creator<InsyncData> CREATOR = new Creator<InsyncData>() {
    @Override
    public InsyncData createFromParcel(Parcel in) {
      return new InsyncData(in);
    }

    @Override
    public InsyncData[] newArray(int size) {
      return new InsyncData[size];
    }
  };

  /**
   * Returns 0 because the object holds no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Getters return the stored primitives unchanged; no unit conversion or range check is applied
   * anywhere in this class.
   */
  public long getBatteryLevel() {
    return batteryLevel;
  }

  public long getDistanceToNextMaintenanceService() {
    return distanceToNextMaintenanceService;
  }

  public float getFuelLevel() {
    return fuelLevel;
  }

  public float getLatitude() {
    return latitude;
  }

  public float getLongitude() {
    return longitude;
  }

  public float getTireFrontLeftPressure() {
    return tireFrontLeftPressure;
  }

  public float getTireFrontRightPressure() {
    return tireFrontRightPressure;
  }

  public float getTireRearLeftPressure() {
    return tireRearLeftPressure;
  }

  public float getTireRearRightPressure() {
    return tireRearRightPressure;
  }

  public long getTotalDistanceDriven() {
    return totalDistanceDriven;
  }

  public boolean isEngineRunning() {
    return engineRunning;
  }

  public boolean isFrontLeftDoorOpened() {
    return frontLeftDoorOpened;
  }

  public boolean isFrontRightDoorOpened() {
    return frontRightDoorOpened;
  }

  public boolean isHoodOpened() {
    return hoodOpened;
  }

  public boolean isIgnitionON() {
    return ignitionOn;
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean isRearLeftDoorOpened() {
    return rearLeftDoorOpened;
  }

  public boolean isRearRightDoorOpened() {
    return rearRightDoorOpened;
  }

  public boolean isRearWindowOpened() {
    return rearWindowOpened;
  }

  public boolean isServiceIndicatorSet() {
    return serviceIndicatorSet;
  }

  public boolean isTrunkOpened() {
    return trunkOpened;
  }

  @Override
  public String toString() {
    // The labels follow the Builder names rather than the field names, for example lockStatus for
    // locked and maintenanceServiceStatus for serviceIndicatorSet, so log output should be matched
    // against the setters.
    return "InsyncData{" +
            "distanceToNextMaintenanceService=" + distanceToNextMaintenanceService +
            ", lockStatus=" + locked +
            ", ignitionStatus=" + ignitionOn +
            ", isEngineRunning=" + engineRunning +
            ", batteryLevel=" + batteryLevel +
            ", maintenanceServiceStatus=" + serviceIndicatorSet +
            ", frontLeftDoorState=" + frontLeftDoorOpened +
            ", frontRightDoorState=" + frontRightDoorOpened +
            ", rearLeftDoorState=" + rearLeftDoorOpened +
            ", rearRightDoorState=" + rearRightDoorOpened +
            ", trunkState=" + trunkOpened +
            ", hoodState=" + hoodOpened +
            ", rearWindowState=" + rearWindowOpened +
            ", fuelLevel=" + fuelLevel +
            ", tireFrontLeftPressure=" + tireFrontLeftPressure +
            ", tireFrontRightPressure=" + tireFrontRightPressure +
            ", tireRearLeftPressure=" + tireRearLeftPressure +
            ", tireRearRightPressure=" + tireRearRightPressure +
            ", totalDistanceDriven=" + totalDistanceDriven +
            ", latitude=" + latitude +
            ", longitude=" + longitude +
            '}';
  }

  /**
   * Write order must mirror the Parcel constructor field for field; any change here needs the same
   * change there.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Each boolean becomes one byte, 1 for true and 0 for false, which the constructor turns back
    // into a boolean.
    dest.writeByte((byte) (locked ? 1 : 0));
    dest.writeByte((byte) (ignitionOn ? 1 : 0));
    dest.writeByte((byte) (engineRunning ? 1 : 0));
    dest.writeLong(batteryLevel);
    dest.writeByte((byte) (serviceIndicatorSet ? 1 : 0));

    dest.writeByte((byte) (frontLeftDoorOpened ? 1 : 0));
    dest.writeByte((byte) (frontRightDoorOpened ? 1 : 0));
    dest.writeByte((byte) (rearLeftDoorOpened ? 1 : 0));
    dest.writeByte((byte) (rearRightDoorOpened ? 1 : 0));
    dest.writeByte((byte) (trunkOpened ? 1 : 0));
    dest.writeByte((byte) (hoodOpened ? 1 : 0));
    dest.writeByte((byte) (rearWindowOpened ? 1 : 0));

    // Floats and longs are written at full width, so these values come back exactly as written.
    dest.writeFloat(fuelLevel);
    dest.writeFloat(tireFrontLeftPressure);
    dest.writeFloat(tireFrontRightPressure);
    dest.writeFloat(tireRearLeftPressure);
    dest.writeFloat(tireRearRightPressure);


    dest.writeLong(distanceToNextMaintenanceService);
    dest.writeLong(totalDistanceDriven);
    dest.writeFloat(latitude);
    dest.writeFloat(longitude);
  }

  /**
   * Collects values through chained setters; any setter left uncalled keeps the Java default,
   * false for flags and 0 for numbers, so a fresh Builder builds an all-false, all-zero snapshot.
   */
  public static final class Builder {
    private DiagnosticData diagnosticData;
    private long distanceToNextMaintenanceService;
    private long batteryLevel;
    private float fuelLevel;
    private boolean lockStatus;
    private boolean ignitionStatus;
    private boolean engineRunning;
    private boolean serviceStatus;
    private boolean frontLeftDoorState;
    private boolean frontRightDoorState;
    private boolean rearLeftDoorState;
    private boolean rearRightDoorState;
    private boolean trunkState;
    private boolean hoodState;
    private boolean rearWindowState;
    private float tireFrontLeftPressure;
    private float tireFrontRightPressure;
    private float tireRearLeftPressure;
    private float tireRearRightPressure;
    private long totalDistanceDriven;
    private float latitude;
    private float longitude;

    /**
     * Each call creates a new InsyncData from the current builder values, so one builder can
     * produce several snapshots and later setter calls do not affect objects already built.
     */
    public InsyncData build() {
      return new InsyncData(this);
    }

    /**
     * Every setter stores its value without validation and returns this, allowing chains such as
     * new Builder().setLockStatus(true).setFuelLevel(0.5f).build().
     */
    public Builder setBatteryLevel(long val) {
      batteryLevel = val;
      return this;
    }

    public Builder setDistanceToNextMaintenanceService(long val) {
      distanceToNextMaintenanceService = val;
      return this;
    }

    public Builder setEngineRunning(boolean val) {
      engineRunning = val;
      return this;
    }

    public Builder setFrontLeftDoorState(boolean val) {
      frontLeftDoorState = val;
      return this;
    }

    public Builder setFrontRightDoorState(boolean val) {
      frontRightDoorState = val;
      return this;
    }

    public Builder setFuelLevel(float val) {
      fuelLevel = val;
      return this;
    }

    public Builder setHoodState(boolean val) {
      hoodState = val;
      return this;
    }

    public Builder setIgnitionStatus(boolean val) {
      ignitionStatus = val;
      return this;
    }

    public Builder setLatitude(float val) {
      latitude = val;
      return this;
    }

    public Builder setLockStatus(boolean val) {
      lockStatus = val;
      return this;
    }

    public Builder setLongitude(float val) {
      longitude = val;
      return this;
    }

    public Builder setRearLeftDoorState(boolean val) {
      rearLeftDoorState = val;
      return this;
    }

    public Builder setRearRightDoorState(boolean val) {
      rearRightDoorState = val;
      return this;
    }

    public Builder setRearWindowState(boolean val) {
      rearWindowState = val;
      return this;
    }

    public Builder setServiceStatus(boolean val) {
      serviceStatus = val;
      return this;
    }

    public Builder setTireFrontLeftPressure(float val) {
      tireFrontLeftPressure = val;
      return this;
    }

    public Builder setTireFrontRightPressure(float val) {
      tireFrontRightPressure = val;
      return this;
    }

    public Builder setTireRearLeftPressure(float val) {
      tireRearLeftPressure = val;
      return this;
    }

    public Builder setTireRearRightPressure(float val) {
      tireRearRightPressure = val;
      return this;
    }

    public Builder setTotalDistanceDriven(long val) {
      totalDistanceDriven = val;
      return this;
    }

    public Builder setTrunkState(boolean val) {
      trunkState = val;
      return this;
    }
  }
}
