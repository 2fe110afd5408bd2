/*
 * Passes a failed user-init result back to RetryInitTask, which starts the next installation
 * attempt through MIBTa.
 */
package com.obvobex.sdk;

class InitFailureCallback extends ResponseCallback<MIBException> {
    final RetryInitTask retryTask;

    InitFailureCallback(RetryInitTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void onResult(MIBException exception) {
        retryTask.onInitFailed(exception);
    }
}
