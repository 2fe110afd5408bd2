/*
 * Reads the platform's reply to patchTaOperation; hasNext returns the nextTaOperation flag, which
 * is false unless populated.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class PatchTaOperationReturn {

    boolean nextTaOperation;

    public boolean hasNext() {
        return nextTaOperation;
    }
}
