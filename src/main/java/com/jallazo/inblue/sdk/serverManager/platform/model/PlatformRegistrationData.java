/*
 * Builds the body for exchangeRegistrationForConsent through a Builder, so an instance exists only
 * once all five identifiers are set. The constructor is private and rejects any null field, so
 * every built object has non-null values, though empty strings still pass.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public final class PlatformRegistrationData {

    private final String token;
    private final String deviceFingerPrint;
    private final String serviceId;
    private final String teeId;
    private final String taId;

    /**
     * Mutable and chainable: each setter stores one value and returns the same Builder, so one
     * builder can be changed and built again to make further instances.
     */
    public static final class Builder {
        private String token;
        private String deviceFingerPrint;
        private String serviceId;
        private String teeId;
        private String taId;

        /**
         * Throws IllegalStateException when a field is missing; checks run in the order token,
         * deviceFingerPrint, serviceId, teeId, taId, so with only token and taId set the message
         * names deviceFingerPrint.
         */
        public PlatformRegistrationData build() {
            return new PlatformRegistrationData(this);
        }

        public Builder setDeviceFingerPrint(String deviceFingerPrint) {
            this.deviceFingerPrint = deviceFingerPrint;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder setTaId(String taId) {
            this.taId = taId;
            return this;
        }

        public Builder setTeeId(String teeId) {
            this.teeId = teeId;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }
    }

    private PlatformRegistrationData(Builder builder) {
        if (builder.token == null) {
            throw new IllegalStateException("Token can't be null");
        }
        if (builder.deviceFingerPrint == null) {
            throw new IllegalStateException("deviceFingerPrint can't be null");
        }
        if (builder.serviceId == null) {
            throw new IllegalStateException("serviceId can't be null");
        }
        if (builder.teeId == null) {
            throw new IllegalStateException("teeId can't be null");
        }
        if (builder.taId == null) {
            throw new IllegalStateException("taId can't be null");
        }
        // Copies happen only after every check passes, so a failed build leaves no partly filled
        // object.
        token = builder.token;
        deviceFingerPrint = builder.deviceFingerPrint;
        serviceId = builder.serviceId;
        teeId = builder.teeId;
        taId = builder.taId;
    }

    public String getDeviceFingerPrint() {
        return deviceFingerPrint;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getTaId() {
        return taId;
    }

    public String getTeeId() {
        return teeId;
    }

    public String getToken() {
        return token;
    }

}
