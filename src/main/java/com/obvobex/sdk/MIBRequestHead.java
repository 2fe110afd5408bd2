/*
 * Base for HEAD requests: the constructor fixes the HTTP method to HEAD, and both launch variants
 * add debug and verbose logging before delegating to MIBRequest unchanged.
 */
package com.obvobex.sdk;

import android.content.Context;

import com.android.volley.Request;

/**
 * MIBRequestHead
 *
 * This class is used for making a HEAD request
 *
 */
public abstract class MIBRequestHead extends MIBRequest {

	protected MIBRequestHead(Context context, String urlPath) {
		super(context, Request.Method.HEAD, urlPath);
        MIBLog.logDebug(TAG);
	}


	@Override
	public void launch() {
		MIBLog.logDebug(TAG);
		MIBLog.logVerbose(TAG, "call method MIBRequestHead.launch");
		super.launch();
	}

	@Override
	public void launch(int timeOut, int numRetry) {
		MIBLog.logDebug(TAG);
		MIBLog.logVerbose(TAG, "call method MIBRequestHead.launch: "
				+ ", timeout=" + timeOut + ", numRetry=" + numRetry);
		super.launch(timeOut, numRetry);
	}
}
