/*
 * Holds one TA operation from the platform: a dgiMessage payload plus the id and eTag that
 * patchTaOperation needs as path segment and If-Match value.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class TaOperationFromPlatform {

    String dgiMessage;

    String eTag;
    String id;

    public String getDgiMessage() {
        return dgiMessage;
    }

    public String getEtag() {
        return eTag;
    }

    public String getId() {
        return id;
    }
}
