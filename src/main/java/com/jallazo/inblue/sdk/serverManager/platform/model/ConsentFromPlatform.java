/*
 * Holds the consent reply read by getNewConsent: a wrapper around one SdkData that carries a
 * message and a taConsent string.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public final class ConsentFromPlatform {

    private final SdkData sdkData;

    public ConsentFromPlatform(SdkData data) {
        sdkData = data;
    }

    public SdkData getSdkData() {
        return sdkData;
    }

    /**
     * SdkData is an inner, non-static class, so the Java language requires an enclosing
     * ConsentFromPlatform instance to construct one directly.
     */
    public final class SdkData {

        private final String message;

        private final String taConsent;

        public SdkData(String message, String taConsent) {
            this.message = message;
            this.taConsent = taConsent;
        }

        public String getMessage() {
            return message;
        }

        public String getTaConsent() {
            return taConsent;
        }
    }
}
