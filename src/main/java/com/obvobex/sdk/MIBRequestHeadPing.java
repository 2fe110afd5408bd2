package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONException;

/**
 * MIBRequestHeadPing
 *
 * This class is used for checking the Internet access.
 * It pings google.com to see if the internet is available
 */
public class MIBRequestHeadPing extends MIBRequestHead {

    /**
     * A null callback is allowed; both response handlers check for it before running.
     */
    public MIBRequestHeadPing(final Context context, MIBRunnableWithParam<Boolean> callback) {
        super(context, "/");
        this.callback = callback;
    }

    @Override
    protected String getRootUrl() {
        // Overrides the root so the "/" path targets this host rather than the SDK's server.
        return "https://www.google.com";
    }

    @Override
    protected boolean isJsonRequest() {
        // The reply is not parsed as JSON; any response counts as reachable.
        return false;
    }

    @Override
    protected void onErrorResponse(MIBException err) {
        if (callback!=null) callback.run(false);
    }

    @Override
    protected void onResponse(Object jsonResponse) throws JSONException {
        if (callback!=null) callback.run(true);
    }

    MIBRunnableWithParam<Boolean> callback;
}
