/*
 * Holds a token and a taConsent string; the fields are not final, but with no setters they stay as
 * constructed.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class IdentificationDataPlatform {

    private String token;

    private String taConsent;

    public IdentificationDataPlatform(String token, String taConsent) {
        this.token = token;
        this.taConsent = taConsent;
    }

    /*
       To get the taConsent code
     */
    public String getTaConsent() {
        return taConsent;
    }

    /*
        To get the token
    */
    public String getToken() {
        return token;
    }
}
