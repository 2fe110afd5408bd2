package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Adds timeOperation and timeValue to the sync body. timeValue is a primitive, so it is always
 * sent, as 0 if not set.
 */
public class ValidationSyncRequestData extends PlatformSyncRequestData {

    String timeOperation;
    int timeValue;


    /**
     * Create the object to query the platform
     *
     * @param appInstallationId the unique id that identifies the app installation
     */
    public ValidationSyncRequestData(String appInstallationId, String sync, String timeOperation, int timeValue) {
        super(appInstallationId, sync);
        this.timeOperation = timeOperation;
        this.timeValue = timeValue;
    }

    public String getTimeOperation() {
        return timeOperation;
    }

    public int getTimeValue() {
        return timeValue;
    }
}
