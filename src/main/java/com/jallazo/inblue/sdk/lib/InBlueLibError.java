/*
 * Enumerates the error outcomes the SDK reports, each with a numeric code read through get(), and
 * lets an error travel through an Android Parcel.
 */
package com.jallazo.inblue.sdk.lib;

import android.os.Parcel;
import android.os.Parcelable;

public enum InBlueLibError implements Parcelable {
    NO_ERROR(0),
    SCANNING_FAILED(1),
    TA_DEPLOYMENT(2),
    INVALID_CREDENTIALS(3),
    WRONG_PIN_CODE(4),
    PIN_CODE_BLOCKED(5),
    KEY_IS_EXPIRED(6),
    KEY_NOT_YET_ACTIVE(7),
    PIN_CODE_EXCEEDED(8),
    RIGHTS_REFUSED(9),
    PIN_CODE_NOT_SET(10),
    WRONG_PIN_FORMAT(11),
    SYNC_ALREADY_ONGOING(12),
    RECEIVED_PACKET_WITH_WRONG_FORMAT(13),
    TIMEOUT_OCCURRED(14),
    CONNECTION_INTERRUPTED_BLE(15),
    BLE_CONNECTION_ERROR(16),
    OS_CONNECTION_ERROR(17),
    TA_PERSONALIZATION(18),
    PAIRING_FAILED(19),
    INCORRECT_PAIRING_PIN_CODE(20),
    RECEIVING_DATA_TIMEOUT(21),
    INCORRECT_DATA_FORMAT_FOR_PAIRING(22),
    OTHER_ERROR(23),
    INSYNC_NOT_RECEIVED(24),
    DIAGNOSTIC_DATA_NOT_RECEIVED(25),
    NB_COMMAND_MAX_REACHED(26),
    GATT_CNX_LOST(27),
    WRONG_CHALLENGE(28),
    REPEATED_CHALLENGE(29),
    TA_UNINSTALLATION_FAILED(30),
    TA_UPDATE_FAILED(31),
    /**
     * Code 32 is not used, so from here on each code is one more than the constant's position.
     */
    PIN_CODE_NOT_NEEDED(33),
    CHECK_FOR_REMOTE_DIAGNOSTIC(34),
    NETWORK_TIME_OUT(35),
    NETWORK_NOT_ENABLED(36),
    RKE_SYNC_FLAG_UNSET(37),
    NETWORK_ERROR(38),
    UNKNOWN_TRX_SYNCHRO_STATE(39),
    BLE_OUT_OF_RANGE(40),
    API_ERROR(41),
    IB_TIME_SYNC_FLAG_UNSET_BUT_NO_DATA_IN_CACHE(42);

    private int mValue;

    InBlueLibError(int v) {
        mValue = v;
    }

    /**
     * Looks up by position, not by code, and returns null outside 0..41. For example, get(33)
     * returns CHECK_FOR_REMOTE_DIAGNOSTIC, whose code is 34.
     */
    static InBlueLibError get(int n) {
        return (n >= 0 && n < values().length) ? values()[n] : null;
    }

    public static final Creator<InBlueLibError> CREATOR = new Creator<InBlueLibError>() {
        @Override public InBlueLibError createFromParcel(Parcel in) {
            return InBlueLibError.get(in.readInt());
        }

        @Override public InBlueLibError[] newArray(int size) {
            return new InBlueLibError[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the numeric code, which differs from ordinal() for every constant after
     * TA_UPDATE_FAILED.
     */
    public int get() {
        return mValue;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the position rather than the code, matching the positional lookup in
        // createFromParcel, so an error round-trips through a Parcel unchanged.
        dest.writeInt(ordinal());
    }
}
