package com.obvobex.sdk;

import android.content.Context;

import com.android.volley.Request;

/**
 * Helper class to process the Get Request
 */
public abstract class MIBRequestGet extends MIBRequestBase {

    protected MIBRequestGet(Context context, String endPoint) {
        super(context, Request.Method.GET, endPoint);
        MIBLog.logEnter(MIBRequestBase.TAG);
    }

    /**
     * Launches the request
     */
    @Override
    public void launch() {
        MIBLog.logEnter(MIBRequestBase.TAG);
        MIBLog.logInfo(MIBRequestBase.TAG,"call method MIBRequestGet.launch");
        super.launch();
    }

    /**
     * @param timeout Request timeout
     * @param numRetry Number of attempts
     */
    @Override
    public void launch(int timeout, int numRetry){
        MIBLog.logEnter(MIBRequestBase.TAG);
        // Only logs the values; all timeout and retry handling happens in MIBRequestBase.
        MIBLog.logInfo(MIBRequestBase.TAG,"call method MIBRequestGet.launch: , timeout=" + timeout + ", numRetry="+ numRetry);
        super.launch(timeout, numRetry);
    }
}
