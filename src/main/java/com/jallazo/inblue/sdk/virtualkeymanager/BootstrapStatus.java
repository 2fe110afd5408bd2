/*
 * Three bootstrap states, each tied to a fixed integer code from 0 to 2 that getCode returns.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

public enum BootstrapStatus
{

    BOOTSTRAP_NOT_YET_DONE (0),
    KEY_ROTATION_NEEDED (1),
    NO_NEED_FOR_BOOTSTRAP (2);

    private int code;

    BootstrapStatus(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
