package com.obvobex.sdk;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONObject;

/**
 * Helper class to process the Post Request
 */
public abstract class MIBRequestPost extends MIBRequestBase {

    protected MIBRequestPost(Context context, String endPoint) {
        super(context, Request.Method.POST, endPoint);
        MIBLog.logEnter(MIBRequestBase.TAG);
    }

    /**
     * Launches the request with the given body, traced in the remote log or not.
     *
     * @param data the information to attach of the request (if any)
     * @param traceWithRemoteLog whether the request line also goes to the remote log
     */
    public void launch(JSONObject data, boolean traceWithRemoteLog) {
        MIBLog.logEnter(MIBRequestBase.TAG);
        // The body must be set before sendRequest, which reads this field.
        this.body = data;
        // Goes through sendRequest with the trace flag, not launch(), so the caller picks it;
        // launch(data) always passes false.
        super.sendRequest(traceWithRemoteLog);
    }

    /**
     * Launches the request without tracing it in the remote log
     * @param data The Json data
     */
    public void launch(JSONObject data) {
        launch(data, false);
    }

    /**
     * Launches the request
     * @param data The Json data
     * @param timeout The timeout
     * @param numRetry The number of attempts
     */
    public void launch(JSONObject data, int timeout, int numRetry){
        MIBLog.logEnter(MIBRequestBase.TAG);
        MIBLog.logInfoRecorded(MIBRequestBase.TAG,"Call method MIBRequestPost.launch: , data=" + data.toString() + ", timeout="+ timeout + ", numRetry="+ numRetry, false);
        this.body = data;
        super.launch(timeout, numRetry);
    }

}
