/*
 * Reads the sync value returned by synchronizeEcus; getSyncVal returns the field named sync.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class PlatformSyncVal {

    String sync;

    public String getSyncVal() {
        return sync;
    }
}
