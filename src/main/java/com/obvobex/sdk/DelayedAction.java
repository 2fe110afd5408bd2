/*
 * Runs a Runnable once on the main thread after a fixed delay, posting it as soon as the object is
 * built, and keeps every live instance in a static table keyed by its Handler's hash code so
 * cancelAll can reach them all. cancel removes the callback and the table entry, while restart
 * drops any pending post and posts again with the same delay.
 */
package com.obvobex.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;

class DelayedAction {
  private final long delayMillis;
  private final Handler handler;
  private final Runnable action;
  private static Hashtable<Integer, DelayedAction> pending;

  DelayedAction(Runnable action, long delayMillis) {
    MIBLog.logEnter("MIBDelayedAction");
    if (pending == null) pending = new Hashtable<>();
    handler = new Handler(Looper.getMainLooper());
    this.action = action;
    this.delayMillis = delayMillis;
    handler.postDelayed(action, delayMillis);
    pending.put(handler.hashCode(), this);
  }

  static synchronized void cancelAll() {
    if (pending == null) return;
    // Iterates over a copy because each cancel removes its own entry from the table.
    for (DelayedAction action : new ArrayList<>(pending.values())) {
      if (action != null) action.cancel();
    }
  }

  void cancel() {
    MIBLog.logEnter("MIBDelayedAction");
    if (handler == null || action == null) {
      MIBLog.logVerbose("MIBDelayedAction", "_handler or _runnable null");
    }
    else {
      handler.removeCallbacks(action);
      pending.remove(handler.hashCode());
    }
  }

  void reschedule() {
    MIBLog.logEnter("MIBDelayedAction");
    handler.postDelayed(action, delayMillis);
    if (!pending.contains(handler.hashCode())) pending.put(handler.hashCode(), this);
  }

  void restart() {
    MIBLog.logEnter("MIBDelayedAction");
    if (handler != null && action != null) handler.removeCallbacks(action);
    reschedule();
  }
}
