/*
 * Lists the back-end environments the SDK can target, each with a numeric code, and lets an
 * environment travel through an Android Parcel.
 */
package com.jallazo.inblue.sdk.lib;

import android.os.Parcel;
import android.os.Parcelable;

public enum InBlueLibEnvironment implements Parcelable {
    DEVELOPMENT(0),
    VALIDATION_TEAM(1),
    STAGE(2),
    VT_NEW_FEATURES(3),
    PROD(4),
    ;

    private int value;

    InBlueLibEnvironment(int v) {
        value = v;
    }

    /**
     * Looks up by position and returns null outside 0..4. Since each code here equals its
     * position, fromOrdinal(2) and fromValue(2) both give STAGE.
     */
    static InBlueLibEnvironment fromOrdinal(int n) {
        return (n >= 0 && n < values().length) ? values()[n] : null;
    }

    public static InBlueLibEnvironment fromValue(int v)
    {
        for (InBlueLibEnvironment e : values())
        {
            if (e.value == v)
            {
                return e;
            }
        }
        // An unmatched code gives null rather than a default environment.
        return null;
    }

    public int getValue() {
        return value;
    }

    public static final Creator<InBlueLibEnvironment> CREATOR = new Creator<InBlueLibEnvironment>() {
        @Override
        public InBlueLibEnvironment createFromParcel(Parcel in) {
            return InBlueLibEnvironment.fromOrdinal(in.readInt());
        }

        @Override
        public InBlueLibEnvironment[] newArray(int size) {
            return new InBlueLibEnvironment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the position, which createFromParcel reads back through fromOrdinal.
        dest.writeInt(ordinal());
    }
}
