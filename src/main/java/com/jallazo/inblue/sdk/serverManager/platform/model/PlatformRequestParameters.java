package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * This Class is the base class to query the platform, it contains only the appInstallationId.
 */
public class PlatformRequestParameters {

    String appInstallationId;

    /**
     * Create the object to query the platform
     * @param appInstallationId the unique id that identifies the app installation
     */
    public PlatformRequestParameters(String appInstallationId) {
        this.appInstallationId = appInstallationId;
    }

    /**
     * Get the appInstallationId
     *
     * @return the appInstallationId
     */
    public String getAppInstallationId() {
        return appInstallationId;
    }
}
