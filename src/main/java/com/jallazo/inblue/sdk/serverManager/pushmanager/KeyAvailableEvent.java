/*
 * Immutable holder of the platform token from a key-available push; a null token is rejected at
 * construction, so every instance carries one.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

public class KeyAvailableEvent {
    private final String platformToken;

    KeyAvailableEvent(String platformToken) {
        if (platformToken == null) {
            throw new IllegalStateException("Platform token can't be null");
        }
        this.platformToken = platformToken;
    }

    public String getPlatformToken() {
        return platformToken;
    }
}
