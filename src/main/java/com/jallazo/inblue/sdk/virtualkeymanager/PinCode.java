/*
 * Holds a PIN string. isValid accepts only a non-empty code of exactly six characters, and
 * getBytes encodes it with the platform default charset.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import android.text.TextUtils;

public class PinCode
{
    public static final int PIN_LENGTH = 6;

    private final String code;


    public PinCode(String code)
    {
        this.code = code;
    }


    public byte[] getBytes()
    {
        return code.getBytes();
    }


    public String getCode()
    {
        return code;
    }


    public boolean isValid()
    {
        return !TextUtils.isEmpty(code) && code.length() == PIN_LENGTH;
    }
}
