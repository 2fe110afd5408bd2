/*
 * Pairs a sidpu and an spCode string, set once and read only through package-visible fields.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class GetTaOperationParameters {

    final String sidpu;
    final String spCode;

    public GetTaOperationParameters(String sidpu, String spCode) {
        this.sidpu = sidpu;
        this.spCode = spCode;
    }
}
