/*
 * Runs a task once on the main thread after a delay that starts at construction; cancel drops the
 * task if it has not yet run.
 */
package com.jallazo.inblue.sdk.support;

import android.os.Handler;
import android.os.Looper;

public class DelayedAction {
    private Handler handler;
    private Runnable task;

    public DelayedAction(Runnable task, long delay_ms) {
        handler = new Handler(Looper.getMainLooper());

        this.task = task;
        this.handler.postDelayed(task, delay_ms);
    }

    public void cancel() {
        if (handler != null && task != null) {
            handler.removeCallbacks(task);
        }
    }
}
