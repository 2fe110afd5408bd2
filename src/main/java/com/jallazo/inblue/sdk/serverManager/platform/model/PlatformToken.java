/*
 * Wraps a single token string, fixed at construction.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public final class PlatformToken {

    private final String token;

    public PlatformToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
