package com.obvobex.sdk;

import android.content.Context;

import com.jallazo.inblue.sdk.VirtualKey;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a key that allows to perform operations on vehicles.
 * A key may be configured if the right data has been given (cf : {@link #getAvailability})
 *
 */
public class MIBKey {

    /**
     * Represents the Status of a key
     */
    public enum Status {
        DELETED, ACTIVE, UNKNOWN
    }

    /**
     * Represents the Availability of a key
     * NOT_YET_AVAILABLE : startDate is in the future
     * EXPIRED : endDate is in the past
     */
    public enum Availability {
        AVAILABLE, NOT_YET_AVAILABLE, EXPIRED, UNKNOWN
    }

    private static String logTag = "MIBKey";

    private Date endDate;
    private Status status;
    private Date startDate;
    private String transceiverId;
    private String apiKeyId;
    private String apiVehicleId;
    private Date tsr;
    private Boolean authorizedForRemoteDiagnostic;

    /**
     * Instanciate a MIBKey Object
     *
     * @param key the virtual key provided by the inblue SDK
     */
    MIBKey(VirtualKey key) {
        MIBLog.logEnter(logTag);
        // The TSR is stored one day earlier than the value from the inblue SDK; -1440 minutes is
        // 24 hours. A null getTsr() throws here.
        this.tsr = MIBHelpers.addMinutesToDate(key.getTsr(), -1440);
        // Stored in upper case so that comparisons and the hash do not depend on letter case.
        this.transceiverId = key.getCidpu().toUpperCase();
        this.startDate = key.getStartDate();
        this.endDate = key.getEndDate();
        this.authorizedForRemoteDiagnostic = key.isAuthorizedForRemoteDiagnostic();
        this.status = Status.ACTIVE;
        this.apiVehicleId = null;
    }

    /**
     * Generate a hash code for a key.
     * This hash is used in the storage system
     * => Needed to update a key from the key list
     *
     * @param key The key object
     * @return String hash of the key.
     */
    static String getKeyHash(MIBKey key) {
        MIBLog.logEnter(logTag);
        // Uses Date.toString, which depends on the default time zone, so the same key can hash
        // differently when the zone changes.
        String keyHash = key.getTransceiverID() + "-" + key.getStartDate().toString() + "-" + key.getEndDate().toString();

        try {
            // If MD5 is not available, the unhashed text is used as the key.
            keyHash = MIBHelpers.md5(keyHash);
        } catch (NoSuchAlgorithmException e) {
            // do nothing
        }

        return keyHash;
    }

    /**
     * To convert a list of keys in a JSONArray.
     * @param keyList A list of {@link MIBKey}
     * @return JsonArray of all keys
     */
    public static JSONArray toJSONArray(List<MIBKey> keyList) {
        JSONArray result = new JSONArray();
        for (MIBKey key : keyList) {
            result.put(key.toJSON());
        }
        return result;
    }

    /**
     * Check if key is equal to another key.
     * Attrbutes such as id, status or apiVehicleId are not checked
     * at this level. All remaining attributes are checked.
     *
     * @param key The key to compare
     * @return true if both keys are same, false otherwise
     */
    boolean isSameKeyAs(MIBKey key) {

        // authorizedForRemoteDiagnostic is null for keys built from JSON, so it is compared
        // without unboxing.
        if ((authorizedForRemoteDiagnostic == null ? key.authorizedForRemoteDiagnostic == null
                : authorizedForRemoteDiagnostic.equals(key.authorizedForRemoteDiagnostic)) &&
                getEndDate().equals(key.getEndDate()) &&
                getStartDate().equals(key.getStartDate()) &&
                getTsr().equals(key.getTsr()) &&
                getTransceiverID().equals(key.getTransceiverID())) {
            return true;
        }
        return false;
    }

    /**
     * Set the Id of the API key
     * @param id the Id of the key
     */
    void setId (String id) {
        apiKeyId = id;
    }

    /**
     * Get the Id of the vehicle assigned to the key in the center back.
     * Can be null if the key is deleted in the center back, or if the
     * vehicle is not ready.
     * @return the Id of the vehicle stored in center back
     */
    public String getApiVehicleId() {
        return apiVehicleId;
    }

    /**
     * Get the availability of the key
     *
     * @return the availability, UNKNOWN if a date is missing
     */
    public Availability getAvailability() {

        if (startDate == null || endDate == null) {
            return Availability.UNKNOWN;
        }

        Date now = new Date();

        // Bounds are inclusive: a key whose start or end equals now counts as available.
        if (now.before(startDate)) {
            return Availability.NOT_YET_AVAILABLE;
        } else if (now.after(endDate)) {
            return Availability.EXPIRED;
        } else {
            return Availability.AVAILABLE;
        }

    }

    /**
     * Return the end date of the key
     * @return the end date of the key
     */
    public Date getEndDate(){
        return endDate;
    }

    /**
     * Get the id of the object in the API of inblueCloud.
     * Can be null if the key is not enrolled on inblueCloud.
     * @return the id of the key in inblue Cloud api
     */
    public String getId() {
        return apiKeyId;
    }

    /**
     * Get the start date of the key
     * @return a date or null if missing
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Get the status of the key
     *
     * @return The status.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Get the Id of the transceiver/dongle.
     * @return an id (like "LAK1234") or null if missing
     */
    public String getTransceiverID() {
        if (transceiverId == null) {
            return null;
        } else {
            return transceiverId.toUpperCase();
        }
    }

    /**
     * Get the TSR (Time Stamp Refreshment) of the key.
     * @return The date of the TSR, null if no TSR
     */
    public Date getTsr() {
        return tsr;
    }

    /**
     * Return an JSON representation of the instance data
     * @return a JSON representation of the instance data
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("cidpu", getTransceiverID());
            if (getTsr() != null) {
                result.put("tsr", MIBHelpers.convertDateToUTCString(getTsr(), null));
            }
            // Dates are written with the default pattern, with no milliseconds and a Z suffix,
            // which the JSON constructor cannot read back.
            result.put("startDate", MIBHelpers.convertDateToUTCString(getStartDate(), null));
            result.put("endDate", MIBHelpers.convertDateToUTCString(getEndDate(), null));
            result.put("availability", getAvailability());
            if (!MIBHelpers.isEmpty(getId())) {
                result.put("apiKeyId", getId());
            }
            if (!MIBHelpers.isEmpty(getApiVehicleId())) {
                result.put("apiVehicleId", getApiVehicleId());
            }
            // A null flag, as on keys built from JSON, leaves the field out.
            result.put("canRemoteDiagnostic", authorizedForRemoteDiagnostic);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Give a String representation of the instance data
     *
     * @return A String representation of the instance data
     */
    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * Parse the information from the API into the Status enum
     *
     * @param status status of the key, in lower case characters
     * @return the parsed status, UNKNOWN if unrecognized
     */
    private Status parseStatus(String status) {
        if (status.equals("deleted")) {
            return Status.DELETED;
        } else if (status.equals("active")) {
            return Status.ACTIVE;
        } else {
            MIBLog.logInfo(logTag, "Unknown key status: " + status);
            return Status.UNKNOWN;
        }

    }

    /**
     * Set the id of the vehicle assigned to the key in center back
     * @param apiVehicleId Id of the vehicle in the center back
     */
    void setApiVehicleId(String apiVehicleId) {
        this.apiVehicleId = apiVehicleId;
    }

    /**
     * Generate a MIBKey from it JSON representation
     * @param keyJson JSON representation
     * @throws JSONException Exception if attributes missing or bad formatted
     * @throws ParseException Exception if format of date is not the expected one
     */
    MIBKey(JSONObject keyJson) throws JSONException, ParseException {
        MIBLog.logEnter(logTag);
        // the tsr is not read from the JSON representation
        this.transceiverId = keyJson.getString("cidpu").toUpperCase();
        // The UTC parse pattern without a zone expects server dates with milliseconds.
        this.startDate = MIBHelpers.convertUTCDateStringToDate(keyJson.getString("startDate"), null);
        this.endDate = MIBHelpers.convertUTCDateStringToDate(keyJson.getString("endDate"), null);
        this.status = parseStatus(keyJson.getString("status"));
        // getString throws when "vehicle" or "id" is missing, so keys without them cannot be
        // built.
        this.apiVehicleId = keyJson.getString("vehicle");
        this.apiKeyId = keyJson.getString("id");
    }

    /**
     * Authorized for remote diagnostic
     * @return true if authorized, false otherwise
     */
    private boolean isAuthorizedForRemoteDiagnostic() {
        return authorizedForRemoteDiagnostic;
    }

    /**
     * Check if there's are keys in the ecosystem waiting for installation.
     * @param errorCallback Callback called if an error occurs.
     */
    static void checkKeysWaitingForInstallation(String vehicleId, String keyUserId,
                                                MIBVehicleTable vehicleTable,
                                                final ScheduledTask onKeysFound,
                                                final ScheduledTask onNothingFound,
                                                final ResponseCallback errorCallback) {

        MIBLog.logEnter(logTag);

        final MIBTa ta = MIBTa.getInstance();
        final Context context = MIBManager.getInstance().getContext();

        MIBLog.logInfo(logTag, "Asking MIB server for checking if keys are waiting for installation");
        new KeysRequest(context, keyUserId, vehicleId) {

            @Override
            protected void notifySuccess(ArrayList<MIBKey> keysOnServer) {
                // classifyKeys runs before the check, so hasAwaitedKeys reflects this server
                // answer.
                ta.classifyKeys(vehicleTable, keysOnServer);
                if (ta.hasAwaitedKeys()) {
                    if (onKeysFound != null) {
                        onKeysFound.run();
                    }
                } else {
                    if (onNothingFound != null) {
                        onNothingFound.run();
                    }
                }
            }

            @Override
            protected void notifyError(MIBException error) {
                if (errorCallback != null) {
                    errorCallback.onResult(error);
                }
            }

        }.launch();
    }

}
