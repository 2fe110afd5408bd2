/*
 * Builds the body for finalizeDeployment: a token, the taDeployment code, a mibData string and a
 * MonitoringInfos record of timing and push flags. All values are set once in the constructor and
 * exposed through getters only.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class FinalizeDeploymentParameters {
    private final String token;

    private final String taDeploymentCode;

    private final MonitoringInfos monitoringInfos;

    private final String mibData;


    /**
     * The parameter order (token, code, mibData, monitoringInfos) differs from the field order;
     * the last two have different types, so swapping them will not compile, but swapping the first
     * three Strings will.
     */
    public FinalizeDeploymentParameters(String token, String taDeploymentCode, String mibData, MonitoringInfos monitoringInfos) {
        this.token = token;
        this.taDeploymentCode = taDeploymentCode;
        this.monitoringInfos = monitoringInfos;
        this.mibData = mibData;
    }

    public String getMibData() {
        return mibData;
    }

    public MonitoringInfos getMonitoringInfos() {
        return monitoringInfos;
    }

    public String getTaDeploymentCode() {
        return taDeploymentCode;
    }

    public String getToken() {
        return token;
    }

    /**
     * Timing record for a deployment; its timestamps are plain Strings with no format check, and
     * the two flags say whether push was used for the request and for the authorization.
     */
    public static class MonitoringInfos {
        String consentRequestTimestamp;

        String taInstallationBeginTimestamp;

        String taDownloadEndTimestamp;

        String taInstallationEndTimestamp;

        boolean taDeploymentRequestPushUsed;

        boolean taDeploymentAuthorizationPushUsed;


        /**
         * The four timestamp arguments are adjacent Strings, so passing them out of order compiles
         * silently; keep the order consent request, installation begin, download end, installation
         * end.
         */
        public MonitoringInfos(String consentRequestTimestamp, String taInstallationBeginTimestamp, String taDownloadEndTimestamp, String taInstallationEndTimestamp, boolean taDeploymentRequestPushUsed, boolean taDeploymentAuthorizationPushUsed) {
            this.consentRequestTimestamp = consentRequestTimestamp;
            this.taInstallationBeginTimestamp = taInstallationBeginTimestamp;
            this.taDownloadEndTimestamp = taDownloadEndTimestamp;
            this.taInstallationEndTimestamp = taInstallationEndTimestamp;
            this.taDeploymentRequestPushUsed = taDeploymentRequestPushUsed;
            this.taDeploymentAuthorizationPushUsed = taDeploymentAuthorizationPushUsed;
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

        public boolean isTaDeploymentAuthorizationPushUsed() {
            return taDeploymentAuthorizationPushUsed;
        }

        public boolean isTaDeploymentRequestPushUsed() {
            return taDeploymentRequestPushUsed;
        }
    }
}
