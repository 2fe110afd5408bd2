/*
 * Runs one user-initialization request for MIBTa and routes its outcome: success goes through
 * InitSuccessCallback to forceInstall, failure through InitFailureCallback back to installTA for
 * the next attempt. The request form depends on whether MIBManager holds an fs user id.
 */
package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * New user initialization task.
 */
class RetryInitTask implements Runnable {
    final MIBTa ta;
    final MIBManager manager;

    RetryInitTask(MIBTa ta, MIBManager manager) {
        this.ta = ta;
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            ResponseCallback<JSONObject> success = new InitSuccessCallback(this);
            ResponseCallback<MIBException> failure = new InitFailureCallback(this);
            if (manager.hasFsUserId())
                manager.requestAppInitialize(
                        null, success, failure);
            else
                manager.requestAppInitializeCustom(
                        null, null, null, success, failure);
        } catch (MIBException e) {
            // A synchronous exception is only logged; no further attempt is scheduled from here.
            MIBLog.logErrorThrowable("MIBTa", "Retry initialize user failed", e);
        }
    }

    final void onInitFailed(MIBException exception) {
        MIBLog.logError("MIBTa", "initializeUser: failed");
        ta.installTA(true);
    }
}
