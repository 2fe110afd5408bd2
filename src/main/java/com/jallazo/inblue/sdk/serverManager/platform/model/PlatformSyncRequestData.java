package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Serializes as appInstallationId plus sync.
 */
public class PlatformSyncRequestData extends PlatformRequestParameters {


    String sync;


    /**
     * Create the object to query the platform
     *
     * @param appInstallationId the unique id that identifies the app installation
     */
    public PlatformSyncRequestData(String appInstallationId, String sync) {
        super(appInstallationId);

        this.sync = sync;
    }

    public String getSync() {
        return sync;
    }
}
