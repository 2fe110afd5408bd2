/*
 * Wraps one Volley JSON request made of the root url plus the path, a JSON body, headers from
 * overridable methods and a retry policy. The request is sent on a queue that this object owns.
 * Subclasses set body, may override the root url, the headers and the trace flag, and receive
 * onResponse or onErrorResponse for each send. The queue is started on each send and stopped when
 * the reply or the error arrives.
 */
package com.obvobex.sdk;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class abstracts a rest call.<br/>
 * <br/>
 * Path and http method are given at construction; set the body before calling {@link #launch()} or
 * {@link #sendWithRetry(int, int, boolean)} to launch the request.
 */
abstract class MIBRequestBase {
    /**
     * Sent as the request's JSON payload; left null, the request carries no body.
     */
    JSONObject body;

    private Context context;
    /**
     * Owned by this request, with no cache and a HurlStack network, so a send never reuses a
     * cached reply.
     */
    private RequestQueue requestQueue;

    private int httpMethod;
    private String path;

    static String TAG = "MIBRequestAbstract";


    /**
     * Constructor
     *
     * @param context    The android context.
     * @param httpMethod The request http method.
     * @param path       The request path
     */
    MIBRequestBase(Context context, int httpMethod, String path) {
        MIBLog.logEnter(TAG);

        Cache cache = new NoCache();
        HttpStack stack = new HurlStack();
        Network network = new BasicNetwork(stack);
        requestQueue = new RequestQueue(cache, network);

        this.context = context;
        this.path = path;
        this.httpMethod = httpMethod;
    }

    protected String getClientId() {
        return MIBEnv.getInstance().getToken();
    }

    protected Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");
        params.put("X-IBM-Client-Id", getClientId());
        // The client secret is sent under two header names.
        params.put("X-IBM-Client-Secret", getSecretId());
        params.put("client-secret", getSecretId());
        params.put("tk_sdk_version", "4.10.1-store");
        // Built on each call, so every request reports the device info at send time.
        params.put("device_info", MIBHelpers.getDeviceInfoJson(context).toString());
        return params;
    }

    protected String getRootUrl() {
        String url = MIBEnv.getInstance().getEnvUrl();
        // A null url becomes empty so the address does not start with the text null.
        return url != null ? url : "";
    }

    protected String getSecretId() {
        return MIBEnv.getInstance().getClientSecret();
    }

    /**
     * Launch the request:
     *
     * <ul>
     * <li><code>timeout</code>: 60000 ms (60 secs)</li>
     * <li><code>maxRetry</code>: 0</li>
     * <li>Forward log to remotes: true.</li>
     * </ul>
     */
    void launch() {
        sendRequest(true);
    }

    /**
     * Labels the verbose request log line; an unknown constant is logged as an error.
     */
    String httpMethodName(int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                MIBLog.logErrorRecorded(TAG, "unknown http method: " + method, getTraceWithRemoteLog());
                return "UNKNOWN";
        }
    }

    /**
     * Launch the request with specific request policies
     *
     * @param timeout   Timeout for this request
     * @param maxRetry  Max retry for this request
     */
    void launch(int timeout, int maxRetry) {
        sendWithRetry(timeout, maxRetry, true);
    }

    void sendRequest(boolean traceWithRemoteLog) {
        MIBLog.logEnter(TAG);
        // One attempt with a 60-second timeout.
        sendWithRetry(60000, 0, traceWithRemoteLog);
    }

    void sendWithRetry(int timeout, int maxRetry, boolean traceWithRemoteLog) {
        MIBLog.logEnter(TAG);

        // The path is appended to the root as it is, with no separator inserted.
        String url = getRootUrl();
        url += path;

        if (traceWithRemoteLog) {
            // The request line is logged at info level only when verbose logging is on.
            if (MIBLog.getLevel() == MIBLog.Level.VERBOSE) {
                MIBLog.logInfoRecorded(
                TAG,
                httpMethodName(httpMethod) + " / " + url + ": " + body,
                getTraceWithRemoteLog());
            }
        }

        JsonObjectRequest objectRequest = new JsonObjectRequest(
          this.httpMethod,
          url,
          body,
          new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                  // A JSONException from the subclass is turned into an error, so a reply that
                  // fails to parse reaches onErrorResponse instead.
                  try {
                      MIBRequestBase.this.onResponse(response);
                  }
                  catch (JSONException ex) {
                      MIBException exc = new MIBException(MIBError.Name.MIB_API_JSON_PARSE_ERROR, ex);
                      MIBRequestBase.this.onErrorResponse(exc);
                  }
                  finally {
                      // Stopping the queue ends its worker threads once the single request is
                      // done.
                      if (MIBRequestBase.this.requestQueue != null) {
                          MIBRequestBase.this.requestQueue.stop();
                      }
                  }
              }
          },
          new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                  try {
                      // Volley errors, timeouts included, are wrapped in MIBExceptionApi.
                      MIBRequestBase.this.onErrorResponse(new MIBExceptionApi(error));
                  }
                  finally {
                      if (MIBRequestBase.this.requestQueue != null) {
                          MIBRequestBase.this.requestQueue.stop();
                      }
                  }
              }
          }) {
            // Routes Volley's header lookup to this class's overridable getHeaders.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return MIBRequestBase.this.getHeaders();
            }
        };

        // DefaultRetryPolicy grows the timeout by the backoff multiplier, which is 1 by default,
        // on each retry; timeout 10000 with maxRetry 2 waits 10, 20 and then 40 seconds.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetry, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        objectRequest.setShouldCache(false);

        // Starting the queue here lets the same object send again after an earlier send stopped
        // it.
        requestQueue.start();
        requestQueue.add(objectRequest);
    }

    /**
     * Passed as the remote flag to the request log call and the unknown-method log call.
     */
    protected boolean getTraceWithRemoteLog() {
        return true;
    }

    protected abstract void onErrorResponse(MIBException error);

    protected abstract void onResponse(JSONObject response) throws JSONException;

}
