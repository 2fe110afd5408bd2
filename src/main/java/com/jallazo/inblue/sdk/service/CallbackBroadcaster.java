/*
 * Delivers service events to registered ServiceCallback listeners on one background thread. Each
 * notify method wraps its event in a task that walks the shared listener list, catches any
 * exception a listener throws and logs how long a call took. Separately, enqueue keeps arbitrary
 * Runnables in a pending queue and runs them one at a time. The idle flag is switched off when a
 * task is handed to the executor and switched back on by that task's completion hook, which then
 * starts the next task. Both kinds of task share the same single-thread executor, so they never
 * run at the same time.
 */
package com.jallazo.inblue.sdk.service;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.keys.PairingStatus;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link CallbackBroadcaster} notifies the list of {@link ServiceCallback}s about the
 * InBlue Lib service's events such as init success and error. Client asks the callback broadcaster
 * to notify the callbacks by calling notify[event name] methods.
 */
public class CallbackBroadcaster {
    private static final String TAG = "InBlue.Service";

    /**
     * Broadcasts whose measured call time exceeds this many milliseconds log a warning about
     * blocking callbacks.
     */
    private static final long SLOW_CALLBACK_THRESHOLD_MS = 1000;

    /**
     * List of callbacks where the Callback Broadcaster should broadcast to each one of them
     */
    final ArrayList<ServiceCallback> listeners;

    /**
     * FIFO queue for enqueue; every access synchronizes on the list itself, because LinkedList is
     * not thread-safe.
     */
    private final List<Runnable> pendingTasks = new LinkedList<>();

    /**
     * True when no enqueued task is running or waiting on the executor; drainPendingTasks flips it
     * to false and the completion hook in wrapTask flips it back to true.
     */
    private final AtomicBoolean idle = new AtomicBoolean(true);

    /**
     * One worker thread runs every notify task and every enqueued task, in the order they were
     * handed to it.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    CallbackBroadcaster(ArrayList<ServiceCallback> listeners) {
        // The list reference is stored as given, so later changes the caller makes to it are seen
        // by the next broadcast.
        this.listeners = listeners;
    }

    /**
     * The completion hook expects idle to be false while the task ran; it sets it back to true and
     * immediately drains the next pending task.
     */
    private CallbackRunner wrapTask(Runnable task) {
        return new CallbackRunner(task, new Runnable() {
            @Override
            public void run() {
                // A failed swap means idle was already true; this is only logged, and draining
                // still continues.
                if (!idle.compareAndSet(false, true)) {
                    LogManager.e(TAG, "programming error, the callback should always run in execute state.");
                }
                drainPendingTasks();
            }
        });
    }

    private Runnable createInitSuccessTask() {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onInitSuccess(): beginBroadcast()");
                // Listeners are visited from the last index down to 0, so the most recently added
                // one is notified first; an exception from one is logged and the rest still run.
                int N = listeners.size();
                long before = 0;
                long after = 0;
                while (N > 0) {
                    N--;
                    try {
                        before = System.nanoTime();
                        listeners.get(N).onInitSuccess();
                        after = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                // before and after are reset for each listener, so when the final call returns
                // normally this is that one call's duration, not the whole loop's: 1,500,000,000
                // ns converts to 1500 ms and triggers the warning, 999,999 ns truncates to 0 ms,
                // and an empty list gives 0.
                long time = TimeUnit.MILLISECONDS.convert(after - before, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onInitSuccess(): finishBroadcast(): " + time + "ms");
                if (time > SLOW_CALLBACK_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    private Runnable createErrorTask(final InBlueLibError error) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onError(): beginBroadcast()");
                // Same reverse-order loop, with each listener isolated from the others'
                // exceptions, as in the init-success task, here passing the error to each
                // listener.
                int N = listeners.size();
                long before = 0;
                long after = 0;
                while (N > 0) {
                    N--;
                    try {
                        before = System.nanoTime();
                        listeners.get(N).onError(error);
                        after = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long time = TimeUnit.MILLISECONDS.convert(after - before, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onError(): finishBroadcast(): " + time + "ms");
                if (time > SLOW_CALLBACK_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    private Runnable createKeyLoadingTask(final InBlueLib.KeyStatus status) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onKeyLoading(): beginBroadcast()");
                // Same reverse-order loop as above, passing the key status to each listener.
                int N = listeners.size();
                long before = 0;
                long after = 0;
                while (N > 0) {
                    N--;
                    try {
                        before = System.nanoTime();
                        listeners.get(N).onKeyLoading(status);
                        after = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long time = TimeUnit.MILLISECONDS.convert(after - before, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onKeyLoading(): finishBroadcast(): " + time + "ms");
                if (time > SLOW_CALLBACK_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    private Runnable createStateChangedTask(final InBlueState state) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onStateHasChanged(): beginBroadcast()");
                // Same reverse-order loop as above, passing the new state to each listener.
                int N = listeners.size();
                long before = 0;
                long after = 0;
                while (N > 0) {
                    N--;
                    try {
                        before = System.nanoTime();
                        listeners.get(N).onStateChanged(state);
                        after = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long time = TimeUnit.MILLISECONDS.convert(after - before, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onStateHasChanged(): finishBroadcast(): " + time + "ms");
                if (time > SLOW_CALLBACK_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    private Runnable createPinCodeRequestedTask(final VehicleView vehicle) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onPinCodeRequested(): beginBroadcast()");
                // Same reverse-order loop as above, passing the vehicle that needs a pin code.
                int N = listeners.size();
                long before = 0;
                long after = 0;
                while (N > 0) {
                    N--;
                    try {
                        before = System.nanoTime();
                        listeners.get(N).onPinCodeRequested(vehicle);
                        after = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long time = TimeUnit.MILLISECONDS.convert(after - before, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onPinCodeRequested(): finishBroadcast(): " + time + "ms");
                if (time > SLOW_CALLBACK_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    private Runnable createPairingEventTask(final PairingStatus event) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onPairingEvent(): beginBroadcast()");
                // Same reverse-order loop as above, passing the pairing status.
                int N = listeners.size();
                long before = 0;
                long after = 0;
                while (N > 0) {
                    N--;
                    try {
                        before = System.nanoTime();
                        listeners.get(N).onPairingEvent(event);
                        after = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long time = TimeUnit.MILLISECONDS.convert(after - before, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onPairingEvent(): finishBroadcast(): " + time + "ms");
                if (time > SLOW_CALLBACK_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    private Runnable createUpdateTask(final List<VehicleView> vehicles) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onUpdate(): beginBroadcast()");
                // Same reverse-order loop as above; every listener receives the same list
                // instance.
                int N = listeners.size();
                long before = 0;
                long after = 0;
                while (N > 0) {
                    N--;
                    try {
                        before = System.nanoTime();
                        listeners.get(N).onUpdate(vehicles);
                        after = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long time = TimeUnit.MILLISECONDS.convert(after - before, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onUpdate(): finishBroadcast(): " + time + "ms");
                if (time > SLOW_CALLBACK_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    /**
     * Runs inside the queue lock so the emptiness check and removal cannot interleave with
     * enqueue; the compare-and-set lets only one enqueued task through at a time, and if one is
     * already running this call does nothing, because that task's completion drains again.
     */
    private void drainPendingTasks() {
        synchronized (pendingTasks) {
            if (!pendingTasks.isEmpty()) {
                if (idle.compareAndSet(true, false)) {
                    executor.execute(wrapTask(pendingTasks.remove(0)));
                }
            }
        }
    }

    void notifyInitSuccess() {
        // submit bypasses the pending queue and the idle flag; the task only waits its turn for
        // the single worker thread.
        executor.submit(createInitSuccessTask());
    }

    void notifyKeyLoading(InBlueLib.KeyStatus status) {
        executor.submit(createKeyLoadingTask(status));
    }

    void notifyError(InBlueLibError error) {
        executor.submit(createErrorTask(error));
    }

    void notifyStateChanged(InBlueState state) {
        executor.submit(createStateChangedTask(state));
    }

    void notifyPinCodeRequested(VehicleView vehicle) {
        executor.submit(createPinCodeRequestedTask(vehicle));
    }

    void notifyPairingEvent(PairingStatus event) {
        executor.submit(createPairingEventTask(event));
    }

    /**
     * Enqueuing A then B quickly: A flips idle to false and runs, B waits in the queue, and A's
     * completion sets idle to true and starts B.
     */
    public void enqueue(Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.add(runnable);
        }
        drainPendingTasks();
    }

    void notifyUpdate(List<VehicleView> vehicles) {
        executor.submit(createUpdateTask(vehicles));
    }

    /**
     * Runs a task and then its completion hook even if the task throws, so the hook that resets
     * idle and starts the next task still runs.
     */
    static class CallbackRunner implements Runnable {

        private final Runnable task;
        private final Runnable onComplete;

        public CallbackRunner(Runnable task, Runnable onComplete) {
            this.task = task;
            this.onComplete = onComplete;
        }

        @Override
        public void run() {
            try {
                try {
                    task.run();
                } catch (Exception e) {
                    // Exceptions from the task are printed and swallowed rather than passed on to
                    // the executor.
                    e.printStackTrace();
                }
            } finally {
                try {
                    onComplete.run();
                } catch (Exception e) {
                    // Exceptions from the completion hook are caught as well, so they do not
                    // escape run either.
                    e.printStackTrace();
                }
            }
        }
    }

}
