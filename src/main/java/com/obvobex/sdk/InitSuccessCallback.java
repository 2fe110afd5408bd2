/*
 * Feeds a successful user-init response into MIBTa.forceInstall; an exception from it is handled
 * like a failed init and starts another attempt.
 */
package com.obvobex.sdk;

import org.json.JSONObject;

class InitSuccessCallback extends ResponseCallback<JSONObject> {
    final RetryInitTask retryTask;

    InitSuccessCallback(RetryInitTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void onResult(JSONObject callbackParam) {
        MIBLog.logInfo("MIBTa", "InitializeUser: success");
        try {
            // Cleared first because forceInstall ignores calls while installing is true.
            retryTask.ta.installing = false;
            retryTask.ta.forceInstall(callbackParam);
        } catch (MIBException e) {
            retryTask.onInitFailed(e);
        }
    }
}
