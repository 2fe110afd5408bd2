/*
 * Builds the body for finalizeUpdate: a taDeployment code plus a MonitoringInfos timing record,
 * both fixed at construction.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * This class contains the parameters to send to the platform.
 * It holds the taDeploymentCode and the monitoring information.
 */
public class FinalizeUpdateParameters {

    private final String taDeploymentCode;

    private final MonitoringInfos monitoringInfos;

    public FinalizeUpdateParameters(String taDeploymentCode, MonitoringInfos monitoringInfos) {
        this.taDeploymentCode = taDeploymentCode;
        this.monitoringInfos = monitoringInfos;
    }

    public MonitoringInfos getMonitoringInfos() {
        return monitoringInfos;
    }

    public String getTaDeploymentCode() {
        return taDeploymentCode;
    }

    /**
     * A separate type from FinalizeDeploymentParameters.MonitoringInfos with the same four
     * timestamps but without the two push flags, so the two cannot be passed in place of each
     * other.
     */
    public static class MonitoringInfos {
        String consentRequestTimestamp;

        String taInstallationBeginTimestamp;

        String taDownloadEndTimestamp;

        String taInstallationEndTimestamp;

        /**
         * Same argument order as the deployment version; all four are Strings, so a swap is not
         * caught by the compiler.
         */
        public MonitoringInfos(String consentRequestTimestamp, String taInstallationBeginTimestamp, String taDownloadEndTimestamp, String taInstallationEndTimestamp) {
            this.consentRequestTimestamp = consentRequestTimestamp;
            this.taInstallationBeginTimestamp = taInstallationBeginTimestamp;
            this.taDownloadEndTimestamp = taDownloadEndTimestamp;
            this.taInstallationEndTimestamp = taInstallationEndTimestamp;
        }

        public String getConsentRequestTimestamp() {
            return consentRequestTimestamp;
        }

        public String getTaDownloadEndTimestamp() {
            return taDownloadEndTimestamp;
        }

        public String getTaInstallationBeginTimestamp() {
            return taInstallationBeginTimestamp;
        }

        public String getTaInstallationEndTimestamp() {
            return taInstallationEndTimestamp;
        }
    }
}
