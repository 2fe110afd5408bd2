package com.jallazo.inblue.sdk.serverManager.platform;

import java.util.Locale;

/**
 * Custom exception sent by WS.
 */

public class IBApiException extends Exception {

    /**
     * Fields are set once in the constructors and only read through the getters and toString.
     */
    private int mHttpCode;
    private String mApiCode;
    private String mApiMessage;
    private String mApiErrorDate;

    @SuppressWarnings("unused")
    public IBApiException(int httpCode, String apiCode, String message, String apiMessage) {
        super(message);
        mHttpCode = httpCode;
        mApiCode = apiCode;
        mApiMessage = message;
        mApiMessage = apiMessage;
    }

    /**
     * Chains to the four-argument constructor for the message, then assigns every field again
     * here, so the date field is set only when this constructor is used. The throwable becomes the
     * cause.
     */
    public IBApiException(int httpCode, String apiCode, String message, String dateTime, Throwable throwable) {
        this(httpCode, apiCode, message, dateTime);
        initCause(throwable);
        mHttpCode = httpCode;
        mApiCode = apiCode;
        mApiMessage = message;
        mApiErrorDate = dateTime;
    }

    public String getApiCode() {
        return mApiCode;
    }

    public String getApiErrorDate() {
        return mApiErrorDate;
    }

    public String getApiMessage() {
        return mApiMessage;
    }

    public int getHttpCode() {
        return mHttpCode;
    }

    /**
     * Locale.ENGLISH keeps the number format the same whatever the device locale is.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "http code: %d // api code: %s // api message: %s",
                getHttpCode(), getApiCode(), getApiMessage());
    }
}
