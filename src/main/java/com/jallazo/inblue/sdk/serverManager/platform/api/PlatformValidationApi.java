package com.jallazo.inblue.sdk.serverManager.platform.api;

/**
 * Retrofit service for the validation platform. No call is made through it yet.
 */
public interface PlatformValidationApi {
}
