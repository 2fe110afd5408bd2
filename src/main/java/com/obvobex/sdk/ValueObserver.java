/*
 * Polls a value supplied by the subclass at a fixed interval and reports the first change through
 * onChanged, or calls onExpired once the duration passes without a change. Polling stops after
 * either call. Running observers sit in a static table keyed by hash code so that cancelAll can
 * stop them. start works only once per instance, since action is never cleared.
 */
package com.obvobex.sdk;

import java.util.Date;
import java.util.Hashtable;

abstract class ValueObserver<T extends Comparable> {
    private T value;
    private Date startedAt, expiry;
    private int intervalMillis, durationMillis;
    private boolean notified;
    private DelayedAction action;
    static Hashtable<Integer, ValueObserver> active = new Hashtable<>();

    ValueObserver(int duration, int interval) {
        MIBLog.logEnter("MIBObserver");
        intervalMillis = interval;
        durationMillis = duration;
    }

    static synchronized void cancelAll() {
        if (active == null) return;
        for (Object oo : active.values().toArray()) {
            ((ValueObserver)oo).cancel();
        }
    }

    boolean start() {
        MIBLog.logEnter("MIBObserver");
        if (action != null) {
            MIBLog.logInfo("MIBObserver", "Already started");
            return false;
        }
        schedule();
        return true;
    }

    private void schedule() {
        active.put(hashCode(), this);
        startedAt = new Date();
        expiry = MIBHelpers.addMillisecondsToDate(startedAt, durationMillis);
        // The value read here is the baseline for the first poll, which runs one interval later.
        value = fetchValue();

        action = new DelayedAction(new ScheduledTask() {
            @Override
            public void run() {
                // With duration 10000 and interval 1000, polls run about every second, and the
                // first poll after ten seconds reports expiry instead of fetching.
                if ((new Date()).compareTo(expiry) > 0) {
                    onExpired();
                    action.cancel();
                    active.remove(ValueObserver.this.hashCode());
                }
                else {
                    T newValue = fetchValue();
                    T oldValue = value;
                    value = newValue;
                    // Two nulls count as unchanged; a null old value with a non-null new one, or
                    // unequal values, count as a change.
                    if ((oldValue == null && newValue == null)||(oldValue != null && oldValue.equals(newValue))){ // unchanged: poll again
                        action.restart();
                    }
                    else if ((oldValue == null && newValue != null)||(oldValue != null && !oldValue.equals(newValue))) {
                        onChanged(newValue);
                        notified = true;
                        action.cancel();
                        active.remove(ValueObserver.this.hashCode());
                    }
                }
            }
        }, intervalMillis);
    }

    void cancel() {
        MIBLog.logEnter("MIBObserver");
        active.remove(hashCode());

        if (action != null) action.cancel();
        else MIBLog.logError("MIBObserver", "_delayedAction is null, cannot cancel it.");
    }

    abstract void onExpired();
    abstract void onChanged(T newValue);
    abstract T fetchValue();
}
