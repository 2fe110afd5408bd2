/*
 * Immutable set of counters, versions and times, built once through the nested Builder and passed
 * between Android components as a Parcelable. Builder setters chain, and build copies every field
 * into a new instance; any field never set stays 0. writeToParcel and the Parcel constructor share
 * one field order, which differs from the order the fields are declared in.
 */
package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class DiagnosticData implements Parcelable {

    public static final Creator<DiagnosticData> CREATOR = new Creator<DiagnosticData>() {
        @Override
        public DiagnosticData createFromParcel(Parcel in) {
            return new DiagnosticData(in);
        }

        @Override
        public DiagnosticData[] newArray(int size) {
            return new DiagnosticData[size];
        }
    };
    private long dateLastSync;
    private int numberCcReset;
    private int numberFailedCommands;
    private int numberSuccessfulCommands;
    private int numberTrxReset;
    private int swVersionCc;
    private int swVersionRl78;
    private int synchronizationState;
    private long tCount;
    private long timeSinceReset;

    /**
     * Copies all ten primitive values from the builder. Later setter calls on that same builder
     * therefore do not change this instance.
     */
    private DiagnosticData(Builder builder){
        numberCcReset = builder.numberCcReset;
        numberSuccessfulCommands = builder.numberSuccessfulCommands;
        numberFailedCommands = builder.numberFailedCommands;
        timeSinceReset = builder.timeSinceReset;
        swVersionCc = builder.swVersionCc;
        swVersionRl78 = builder.swVersionRl78;
        synchronizationState = builder.synchronizationState;
        dateLastSync = builder.dateLastSync;
        tCount = builder.tCount;
        numberTrxReset = builder.numberTrxReset;
    }
    /**
     * Reads in the order writeToParcel writes, mixing readInt and readLong. Reading any field with
     * the wrong width shifts every later value.
     */
    private DiagnosticData(Parcel in){
        numberCcReset = in.readInt();
        numberSuccessfulCommands = in.readInt();
        numberFailedCommands = in.readInt();
        timeSinceReset = in.readLong();
        swVersionCc = in.readInt();
        swVersionRl78 = in.readInt();
        synchronizationState = in.readInt();
        dateLastSync = in.readLong();
        tCount = in.readLong();
        numberTrxReset = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getDateLastSync() {
        return dateLastSync;
    }

    public int getNumberCcReset() {
        return numberCcReset;
    }

    public int getNumberFailedCommands() {
        return numberFailedCommands;
    }

    public int getNumberSuccessfulCommands() {
        return numberSuccessfulCommands;
    }

    public int getNumberTrxReset() {
        return numberTrxReset;
    }

    public int getSwVersionCc() {
        return swVersionCc;
    }

    public int getSwVersionRl78() {
        return swVersionRl78;
    }

    public int getSynchronizationState() {
        return synchronizationState;
    }

    public long getTCount() {
        return tCount;
    }

    public long getTimeSinceReset() {
        return timeSinceReset;
    }

    /**
     * The labels carry an "m" prefix that the field names lack. Long values such as dateLastSync
     * print as raw numbers, not formatted dates.
     */
    @Override
    public String toString() {
        return "Diagnostic Data{ " +
                "mNumberCcReset = " + numberCcReset +
                ", mNumberSuccessfulCommands = " + numberSuccessfulCommands +
                ", mNumberFailedCommands = " + numberFailedCommands +
                ", mTimeSinceReset = " + timeSinceReset +
                ", mSwVersionCc = " + swVersionCc +
                ", mSwVersionRl78 = " + swVersionRl78 +
                ", mSynchronizationState = " + synchronizationState +
                ", mDateLastSync = " + dateLastSync +
                ", mTCount = " + tCount +
                ", mNumberTrxReset = " + numberTrxReset +
                "}";
    }

    /**
     * The order and int/long widths here must match the Parcel constructor one for one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(numberCcReset);
        dest.writeInt(numberSuccessfulCommands);
        dest.writeInt(numberFailedCommands);
        dest.writeLong(timeSinceReset);
        dest.writeInt(swVersionCc);
        dest.writeInt(swVersionRl78);
        dest.writeInt(synchronizationState);
        dest.writeLong(dateLastSync);
        dest.writeLong(tCount);
        dest.writeInt(numberTrxReset);
    }

    /**
     * Collects values before construction, and each setter returns this so calls can be chained.
     * One Builder can call build again to make a separate instance holding its current values.
     */
    public static final class Builder {
        private long dateLastSync;
        private int numberCcReset;
        private int numberSuccessfulCommands;
        private int numberFailedCommands;
        private int numberTrxReset;
        private int swVersionCc;
        private int swVersionRl78;
        private int synchronizationState;
        private long tCount;
        private long timeSinceReset;

        public DiagnosticData build() {
            return new DiagnosticData(this);
        }

        public Builder setDateLastSync(long dateLastSync) {
            this.dateLastSync = dateLastSync;
            return this;
        }

        public Builder setNumberCcReset(int numberCcReset) {
            this.numberCcReset = numberCcReset;
            return this;
        }

        public Builder setNumberFailedCommands(int numberFailedCommands) {
            this.numberFailedCommands = numberFailedCommands;
            return this;
        }

        public Builder setNumberSuccessfulCommands(int numberSuccessfulCommands) {
            this.numberSuccessfulCommands = numberSuccessfulCommands;
            return this;
        }

        public Builder setNumberTrxReset(int numberTrxReset) {
            this.numberTrxReset = numberTrxReset;
            return this;
        }

        public Builder setSwVersionCc(int swVersionCc) {
            this.swVersionCc = swVersionCc;
            return this;
        }

        public Builder setSwVersionRl78(int swVersionRl78) {
            this.swVersionRl78 = swVersionRl78;
            return this;
        }

        public Builder setSynchronizationState(int synchronizationState) {
            this.synchronizationState = synchronizationState;
            return this;
        }

        public Builder setTCount(long tCount) {
            this.tCount = tCount;
            return this;
        }

        public Builder setTimeSinceReset(long timeSinceReset) {
            this.timeSinceReset = timeSinceReset;
            return this;
        }
    }
}
