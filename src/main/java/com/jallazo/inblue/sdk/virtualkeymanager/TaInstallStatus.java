/*
 * Two install states, each carrying the string YES or NO that getValue returns.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

public enum TaInstallStatus
{
    INSTALLED ("YES"),
    NOT_INSTALLED ("NO");


    private final String value;

    TaInstallStatus(String value)
    {
        this.value = value;
    }

    public String getValue(){return value;}
}
