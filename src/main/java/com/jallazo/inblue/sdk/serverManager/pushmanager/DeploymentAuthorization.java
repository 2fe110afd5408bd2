/*
 * Immutable pair of consent and platform token for one deployment-authorization push; PushEventBus
 * builds it only after checking both fields, and PushManager emits a fixed instance when the
 * platform is not connected.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

public class DeploymentAuthorization {
    private final String consent;
    private final String platformToken;

    DeploymentAuthorization(String consent, String platformToken) {
        if (consent == null) {
            throw new IllegalStateException("Consent can't be null");
        } else if (platformToken == null) {
            throw new IllegalStateException("Platform token can't be null");
        }
        this.consent = consent;
        this.platformToken = platformToken;
    }

    public String getConsent() {
        return consent;
    }

    public String getPlatformToken() {
        return platformToken;
    }
}
