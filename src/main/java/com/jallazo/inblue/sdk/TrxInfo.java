/*
 * Carries the MCU and BLE version bytes of a transceiver and can be parceled; the getters turn
 * each array into a hex string through Utils.byteArrayToHexString, or give N/A when the array is
 * null or empty.
 */
package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.utils.sdk.Utils;

public class TrxInfo implements android.os.Parcelable {

  private final byte[] mcuVersionBytes;

  private final byte[] bleVersionBytes;

  /**
   * Two-byte zero arrays are non-empty, so both getters format them as hex instead of returning
   * N/A.
   */
  public TrxInfo() {
    mcuVersionBytes = new byte[2];
    bleVersionBytes = new byte[2];
  }

  /**
   * Stores the given arrays without copying, so later changes by the caller show through the
   * getters.
   */
  public TrxInfo(byte[] mcuversion, byte[] bleversion) {
    this.mcuVersionBytes = mcuversion;
    this.bleVersionBytes = bleversion;
  }

  /**
   * Reads the MCU array first and then the BLE array, matching writeToParcel; a null array written
   * there is read back as null, so the getters still return N/A for it.
   */
  public TrxInfo(Parcel in) {
    this.mcuVersionBytes = in.createByteArray();
    this.bleVersionBytes = in.createByteArray();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Retrieve the ble version.
   * 
   * @return BLE version as a hex String, or "N/A" if unavailable.
   */
  public String getBleVersion() {
    if (bleVersionBytes == null || bleVersionBytes.length == 0) {
      return "N/A";
    } else {
      return Utils.byteArrayToHexString(bleVersionBytes);
    }
  }

  /**
   * Retrieve the MCU version.
   * 
   * @return MCU version as a hex String, or "N/A" if unavailable.
   */
  public String getMCUVersion() {
    if (mcuVersionBytes == null || mcuVersionBytes.length == 0) {
      return "N/A";
    } else {
      return Utils.byteArrayToHexString(mcuVersionBytes);
    }
  }

  public static final Parcelable.Creator<TrxInfo> CREATOR = new Parcelable.Creator<TrxInfo>() {
    public TrxInfo createFromParcel(Parcel in) {
      return new TrxInfo(in);
    }

    public TrxInfo[] newArray(int size) {
      return new TrxInfo[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByteArray(mcuVersionBytes);
    dest.writeByteArray(bleVersionBytes);
  }
}
