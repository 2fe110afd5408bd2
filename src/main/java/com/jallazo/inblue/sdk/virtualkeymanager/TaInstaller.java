package com.jallazo.inblue.sdk.virtualkeymanager;

import io.reactivex.Observable;

import java.util.Date;

/**
 * App Installation interface. It provides all the APIs available for CV2 app installation
 */
public interface TaInstaller
{
    /**
     * Shared constants for implementations and callers. Their meaning is not defined here.
     */
    final static int RESULT_CODE = 1107;
    final static int DEFAULT_STATUS = 0;
    final static int DEFAULT_VALUE= 0;

    /**
     * Install CV2 application using the provided card ID
     *
     * @param cardId Card ID to install
     *
     * @return <code>Observable</code> that emits the status during installation.
     */
    Observable<InstallResult> install(HexValue cardId);

    /**
     * Checks if a CV2 application is installed.
     * @return true if CV2 is already installed, false if it's not.
     */
    boolean isInstalled();

    /**
     * The Observable will trigger installation, or check if CV2 is installed using a consent.
     * @param cardId Card ID to install
     * @return <code>Observable</code> that emits the installation state.
     */
    Observable<InstallResult> installViaConsent(HexValue cardId);

    /**
     * Get CV2 version
     * @return Version of the CV2 application installed.
     */
    String getTaVersion() throws Exception;

    /**
     * Get Bootstrap Status
     * @return Status of the bootstrap process, i.e. if key rotation is needed.
     */
    BootstrapStatus getBootstrapStatus();

    /**
     * Get CV2 device Id
     * @return Card's device Id
     */
    String getDeviceId() throws Exception;

    /**
     * Get ISO SDK version
     * @return ISO SDK Version
     */
    String getPlatformId() throws Exception;

    /**
     * Get TA serial number
     * @return TA serial number
     */
    String getTaSerial() throws Exception;

    /**
     * Reset the trusted app by clearing all the CV2 files.
     */
    void clearFiles();

    /**
     * Request the platform certificate to sign the 3 parameters.
     * @param requestParams SigningRequest object containing the 3 parameters of the request.
     * @return Observable emitting the status of the request.
     */
    Observable<Integer> signPlatformRequest(SigningRequest requestParams);

    /**
     * Observe the CV2 installation Status. Emits a result upon installation/uninstallation completion
     * @return Observable of installation status
     */
    Observable<InstallResult> observeInstallState();

    /**
     * Observe the TA Identifier. Emits a result upon installation completion
     * @return Observable of TA Identifier
     */
    Observable<String> observeTaIdentifier();

    enum InstallState{INSTALLING, UPDATING, TA_DOWNLOADED, INSTALLATION_SUCCESS, INSTALLATION_ERROR, UNINSTALLING, UNINSTALLATION_SUCCESS, UNINSTALLATION_ERROR}

    /**
     * The value field holds a status or an error code depending on state. The dates are null
     * unless the four-argument constructor was used.
     */
    final class InstallResult
    {
        private final InstallState state;
        private final Integer value;
        private Date startDate;
        private Date endDate;

        InstallResult(InstallState state, Integer statusOrError)
        {
            this.state = state;
            this.value = statusOrError;
        }

        InstallResult(InstallState state, Integer statusOrError, Date startDate, Date endDate)
        {
            this.state = state;
            this.value = statusOrError;
            this.endDate = endDate;
            this.startDate = startDate;
        }

        public Date getStartDate()
        {
            return startDate;
        }

        public Date getEndDate()
        {
            return endDate;
        }

        public InstallState getState()
        {
            return state;
        }

        public Integer getValue()
        {
            return value;
        }
    }

}
