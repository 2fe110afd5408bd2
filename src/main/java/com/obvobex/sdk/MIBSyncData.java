/*
 * Holds one snapshot of vehicle sync values (battery level, energy level, mileage, latitude and
 * longitude) stamped with a time, and builds it from a live library sync record, from a parcel or
 * from cached JSON. storeToCache writes the toJSON text under a key built from the transceiver id,
 * and loadFromCache parses it back. isCacheOutdated compares the stored timestamp with the current
 * time against a static max age shared by all transceivers. isUnchangedFrom compares a fresh
 * snapshot with an earlier one field by field and ignores the timestamp.
 */
package com.obvobex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.InsyncData;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of vehicle sync values (battery, energy, mileage, position) with the time it was taken;
 * it can be parcelled, written to a per-transceiver cache as JSON and read back.
 */
public class MIBSyncData implements Parcelable
{
    /**
     * Static, so one limit applies to every transceiver. setMaxAge replaces it with no bounds
     * check, and isCacheOutdated reads it again on each call.
     */
    private static int maxAgeMillis = 60000; // maximum age of cached sync data, in ms

    /**
     * Parcelable needs this creator for the platform to rebuild instances. It delegates to the
     * private Parcel constructor, which must read the fields in the order writeToParcel writes
     * them.
     */
    public static final Parcelable.Creator<MIBSyncData> CREATOR = new Parcelable.Creator<MIBSyncData>()
    {
        @Override
        public MIBSyncData createFromParcel(Parcel pc)
        {
            MIBLog.logEnter("MIBSyncData");
            return new MIBSyncData(pc);
        }
        @Override
        public MIBSyncData[] newArray(int size)
        {
            MIBLog.logEnter("MIBSyncData");
            return new MIBSyncData[size];
        }
    };

    /**
     * Milliseconds since the epoch, read from the device clock when the snapshot is built from
     * live data. Parcel and JSON round trips keep this value, so the cache age is measured from
     * the original capture and not from the restore.
     */
    private final long genDataTimeStamp;
    private final long batteryLevel;
    private final double energyLevel;
    private final long mileage;
    private final double latitude;
    private final double longitude;

    private boolean restoredFromJson = false;

    static int getMaxAge() {
        return maxAgeMillis;
    }

    /**
     * Returns null when nothing is stored for this transceiver, and also when the stored text
     * fails to parse or lacks a required key; the second case is logged with the raw text. The
     * JSON constructor ignores the extra cacheDataAge entry that toJSON writes.
     */
    static MIBSyncData loadFromCache(String transceiverId) {
        String json = null;
        try {
            // The cache key holds the transceiver id, so each transceiver keeps its own last sync
            // data.
            json = SecurePrefs.getString("lastSyncData-" + transceiverId);
            if (json == null) return null;
            JSONObject jsonObject = new JSONObject(json);
            return new MIBSyncData(jsonObject);
        }catch(Exception e) {
            MIBLog.logErrorThrowable("MIBSyncData", "Cannot deserialize json: " + json, e);
            return null;
        }
    }

    /**
     * Serialises through toString and so through toJSON, which means the stored text also carries
     * a cacheDataAge figure computed at store time. A failure is logged and not rethrown.
     */
    void storeToCache(String transceiverId) {
        try {
            String json = toString();
            MIBLog.logInfo("MIBSyncData", "Store sync data in cache: " + json);
            SecurePrefs.putString("lastSyncData-" + transceiverId, json);
        }catch(Exception e){
            MIBLog.logErrorThrowable("MIBSyncData", "StoreToCache: cannot add syncData", e);
        }
    }

    @Override
    public int describeContents()
    {
        MIBLog.logEnter("MIBSyncData");
        return 0;
    }

    /**
     * The value is in milliseconds. With 0, a snapshot with any positive age counts as outdated.
     * With a negative value, every cached snapshot of non-negative age is outdated.
     */
    static void setMaxAge(int maxAge) {
        maxAgeMillis = maxAge;
    }

    /* --------------------- Getters --------------------- */

    public long getBatteryLevel()
    {
        return this.batteryLevel;
    }

    public double getEnergyLevel()
    {
        return this.energyLevel;
    }

    public long getGenDataTimeStamp()
    {
        return this.genDataTimeStamp;
    }

    public long getMileage()
    {
        return this.mileage;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    /**
     * A missing or unreadable cache counts as outdated. The test is strict: with the default 60000
     * ms, a snapshot exactly 60000 ms old is still current, and one 60001 ms old is outdated.
     */
    static boolean isCacheOutdated(String transceiverId) {
        MIBSyncData mibSyncData = MIBSyncData.loadFromCache(transceiverId);
        if (mibSyncData == null) {
            MIBLog.logInfo("MIBSyncData", "No sync data found in cache");
            return true;
        }
        long deltaTime = new Date().getTime() - mibSyncData.getGenDataTimeStamp();
        int maxAge = getMaxAge();
        if (deltaTime > maxAge) {
            MIBLog.logInfo("MIBSyncData", "Sync data found in cache are out of date. Delta time is " + deltaTime+" ms => more than " + maxAge + " ms");
            return true;
        }
        MIBLog.logInfo("MIBSyncData", "Sync data found in cache aren't out of date. Delta time is " + deltaTime+" ms => less than " + maxAge + " ms");
        return false;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        Date nowTs= new Date();
        // Age in minutes; dividing by the double 60000. avoids integer truncation. Example: 100000
        // ms gives 1.6667, and the rounding below turns that into 1.7 (16.667 rounds to 17, then
        // 17 / 10.0).
        Double cacheDataAgeMinutes= (nowTs.getTime()-this.genDataTimeStamp)/60000.;
        try {
            jsonObject.put("genDataTimeStamp", this.genDataTimeStamp);
            jsonObject.put("batteryLevel", this.batteryLevel);
            jsonObject.put("energyLevel", this.energyLevel);
            jsonObject.put("mileage", this.mileage);
            jsonObject.put("latitude", this.latitude);
            jsonObject.put("longitude", this.longitude);
            // for log purpose only (not used when restore object from cache)
            jsonObject.put("cacheDataAge", Math.round(cacheDataAgeMinutes * 10) / 10.0);
        }catch(Exception e){}
        return  jsonObject;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public void writeToParcel(Parcel pc, int arg1)
    {
        MIBLog.logEnter("MIBSyncData");
        // The write order here is the parcel format. The Parcel constructor reads the same six
        // values in the same order, so both must change together.
        pc.writeLong(genDataTimeStamp);
        pc.writeLong(batteryLevel);
        pc.writeDouble(energyLevel);
        pc.writeLong(mileage);
        pc.writeDouble(latitude);
        pc.writeDouble(longitude);
    }

    /* --------------------- Constructors / parcel --------------------- */
    MIBSyncData(InsyncData inSyncData)
    {
        MIBLog.logEnter("MIBSyncData");
        // The timestamp is the moment this object is built on the device, not a time reported by
        // the vehicle. The energy level is filled from the fuel level, and the mileage from the
        // total distance driven.
        genDataTimeStamp = new Date().getTime();
        batteryLevel = inSyncData.getBatteryLevel();
        energyLevel = inSyncData.getFuelLevel();
        mileage = inSyncData.getTotalDistanceDriven();
        latitude = inSyncData.getLatitude();
        longitude = inSyncData.getLongitude();
    }

    /**
     * Compares every data field except the timestamp with exact equality, in the order mileage,
     * longitude, latitude, energy, battery. It stops at and logs the first difference. Two
     * snapshots taken at different times with the same readings count as unchanged.
     */
    boolean isUnchangedFrom(MIBSyncData syncDataToCompareWith) {
        if (this.mileage  != syncDataToCompareWith.mileage) {
            MIBLog.logInfo("MIBSyncData", "Mileage has changed: " + syncDataToCompareWith.mileage + " / " + this.mileage);
            return false;
        }
        if (this.longitude != syncDataToCompareWith.longitude) {
            MIBLog.logInfo("MIBSyncData", "Longitude has changed: " + syncDataToCompareWith.longitude + " / " + this.longitude);
            return false;
        }
        if (this.latitude  != syncDataToCompareWith.latitude) {
            MIBLog.logInfo("MIBSyncData", "Latitude has changed: " + syncDataToCompareWith.latitude + " / " + this.latitude);
            return false;
        }
        if (this.energyLevel  != syncDataToCompareWith.energyLevel) {
            MIBLog.logInfo("MIBSyncData", "EnergyLevel has changed: " + syncDataToCompareWith.energyLevel + " / " + this.energyLevel);
            return false;
        }
        if (this.batteryLevel != syncDataToCompareWith.batteryLevel) {
            MIBLog.logInfo("MIBSyncData", "BatteryLevel has changed: " + syncDataToCompareWith.batteryLevel + " / " + this.batteryLevel);
            return false;
        }
        MIBLog.logInfo("MIBSyncData", "Compare sync data: haven't changed");
        return true;
    }

    // Description is the JSON from a call to MIBSyncData.toString()
    MIBSyncData(JSONObject jsonObject) throws JSONException {
        // Each getter throws JSONException when its key is missing or cannot be converted, and
        // loadFromCache catches it. The stored timestamp is restored as is, so the age check still
        // measures from the original capture.
        batteryLevel = jsonObject.getLong("batteryLevel");
        energyLevel  = jsonObject.getDouble("energyLevel");
        genDataTimeStamp  = jsonObject.getLong("genDataTimeStamp");
        latitude = jsonObject.getDouble("latitude");
        longitude = jsonObject.getDouble("longitude");
        mileage = jsonObject.getLong("mileage");
        restoredFromJson = true;
    }


    private MIBSyncData(Parcel pc)
    {
        MIBLog.logEnter("MIBSyncData");
        // Reads in exactly the order writeToParcel writes: timestamp, battery, energy, mileage,
        // latitude, longitude.
        genDataTimeStamp = pc.readLong();
        batteryLevel = pc.readLong();
        energyLevel  = pc.readDouble();
        mileage = pc.readLong();
        latitude = pc.readDouble();
        longitude = pc.readDouble();
    }

}
