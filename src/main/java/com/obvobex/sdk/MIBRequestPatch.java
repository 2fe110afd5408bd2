/*
 * Base for PATCH requests with a JSON body. Each launch overload stores the body in the inherited
 * field, then delegates to the base launch, optionally with a timeout and retry count. A null data
 * argument throws NullPointerException at toString before the body is set.
 */
package com.obvobex.sdk;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONObject;

public abstract class MIBRequestPatch extends MIBRequestBase {

    protected MIBRequestPatch(Context context, String endPoint) {
        super(context, Request.Method.PATCH, endPoint);
        MIBLog.logEnter(MIBRequestBase.TAG);
    }

    /**
     * @param data Json data
     */
    public void launch(JSONObject data) {
        MIBLog.logEnter(MIBRequestBase.TAG);
        MIBLog.logInfo(MIBRequestBase.TAG,"call method MIBRequestPatch.launch: , data=" + data.toString());
        this.body = data;
        super.launch();
    }

    /**
     * @param data Json data
     * @param timeout Request timeout
     * @param numRetry Number of attempts
     */
    public void launch(JSONObject data, int timeout, int numRetry){
        MIBLog.logEnter(MIBRequestBase.TAG);
        MIBLog.logInfo(MIBRequestBase.TAG,"call method MIBRequestPatch.launch: , data=" + data.toString()+ ", numRetry="+ numRetry);
        this.body = data;
        super.launch(timeout, numRetry);
    }
}
