/*
 * Holds the token and taConsent strings that exchangeRegistrationForConsent returns, fixed at
 * construction.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public final class ConsentFromSmartphone {
    private final String token;

    private final String taConsent;

    public ConsentFromSmartphone(String token, String taConsent) {
        this.token = token;
        this.taConsent = taConsent;
    }

    public String getTaConsent() {
        return taConsent;
    }

    public String getToken() {
        return token;
    }
}
