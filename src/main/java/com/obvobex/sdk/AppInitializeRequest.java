/*
 * Builds the POST body for an app initialize call from the SDK identification data, the push app
 * name and the caller's key user. It also adds the stored user token as the Authorization header
 * when there is one. Subclasses supply the response handling.
 */
package com.obvobex.sdk;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

abstract class AppInitializeRequest extends MIBRequestPost {

    AppInitializeRequest(Context context, String keyUser) {
        super(context, "/v2/apps/initialize");

        MIBLog.logEnter("MIBRequestMIBAppInitialize");
        //  Initialize the base body
        body = new JSONObject();
        // A failure in any step is only logged, so the body keeps whatever fields were put before
        // it.
        try {
            MIBManager manager = MIBManager.getInstance();
            MIBEnv env = MIBEnv.getInstance();
            //  Add sdk identification data
            JSONObject sdkData = new JSONObject(manager.getIdentificationData());
            body.put("sdkIdentification", sdkData);
            body.put("appName", env.getAppPushName());
            body.put("keyUser", keyUser);
        } catch (Exception ex) {
            MIBLog.logErrorThrowable("MIBRequestMIBAppInitialize", "Bad data", ex);
        }
    }

    @Override
    protected Map<String, String> getHeaders() {
        MIBLog.logEnter("MIBRequestMIBAppInitialize");
        Map<String, String> params = super.getHeaders();

        String fsToken = MIBManager.getFsUserToken();
        // With an empty token only the base headers are sent.
        if (!MIBHelpers.isEmpty(fsToken)) {
            MIBLog.logInfo("MIBRequestMIBAppInitialize", "Add fs token");
            params.put("Authorization", fsToken);
        }

        return params;
    }
}
