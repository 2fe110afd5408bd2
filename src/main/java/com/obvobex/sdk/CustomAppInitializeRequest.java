/*
 * Sends a POST to an address the caller gives, with a body and headers the caller builds, then
 * hands the JSON reply or the error to callbacks. Callers set the body, and optionally the
 * headers, then call launchWithCallbacks. That call stores the callbacks and adds identification
 * fields to the body before sending.
 */
package com.obvobex.sdk;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CustomAppInitializeRequest extends MIBRequestPost {
    private int timeout;
    private boolean includeIds;
    private JSONObject customBody;
    private Map<String, String> customHeaders;

    private ResponseCallback<JSONObject> successCallback;
    private ResponseCallback<MIBException> errorCallback;

    CustomAppInitializeRequest(Context context, String url, boolean includeIds, int timeout) {
        super(context, url);

        this.timeout = timeout;
        this.includeIds = includeIds;
    }

    void setHeaders(Map<String, String> headers) {
        this.customHeaders = headers;
    }

    @Override
    protected Map<String, String> getHeaders() {
        // Replaces the base headers entirely, so none of the base client headers are sent; with no
        // headers set, an empty map is used.
        return this.customHeaders != null ? this.customHeaders : new Hashtable<String, String>();
    }

    @Override
    protected void onErrorResponse(MIBException error) {
        MIBLog.logEnter("MIBRequestAppInitializeCustom");

        if (errorCallback != null)
            errorCallback.onResult(error);
    }

    @Override
    protected void onResponse(JSONObject response) throws JSONException {
        MIBLog.logEnter("MIBRequestAppInitializeCustom");

        if (successCallback != null)
            successCallback.onResult(response);
    }

    void setBody(JSONObject body) {
        this.customBody = body;
    }

    /**
     * setBody must run first, because the fields are put into that same object; a null body fails
     * with a NullPointerException, which is not turned into an MIBException.
     */
    void launchWithCallbacks(ResponseCallback<JSONObject> success, ResponseCallback<MIBException> error) throws MIBException {
        MIBLog.logEnter("MIBRequestAppInitializeCustom");

        this.successCallback = success;
        this.errorCallback = error;

        try {
            if (includeIds) {
                MIBManager manager = MIBManager.getInstance();
                JSONObject ctx = manager.getContextInfo();

                // The concatenation gives the key MIB_IB_APP_INSTALLATION_ID. A missing context
                // value makes getString throw JSONException, which is reported as
                // JSON_PARSE_ERROR.
                customBody.put("MIB_" + "IB_APP_INSTALLATION_ID", ctx.getString("IB_APP_INSTALLATION_ID"));
                customBody.put("MIB_APP_ON_DEVICE_ID", ctx.getString("MIB_APP_ON_DEVICE_ID"));
                customBody.put("MIB_" + "SESSION_ID", ctx.getString("SESSION_ID"));
            }

            //  Add sdk identification data
            JSONObject sdkData = new JSONObject(MIBManager.getInstance().getIdentificationData());
            customBody.put("sdkIdentification", sdkData);
            MIBEnv env = MIBEnv.getInstance();
            customBody.put("appName", env.getAppPushName());

            super.launch(customBody, timeout, 3);
        } catch (JSONException e) {
            throw new MIBException(MIBError.Name.JSON_PARSE_ERROR, e);
        }
    }

    /**
     * With an empty root, the url passed to the constructor becomes the whole address when the
     * base request prepends the root to the path.
     */
    @Override
    protected String getRootUrl() {
        return "";
    }
}
