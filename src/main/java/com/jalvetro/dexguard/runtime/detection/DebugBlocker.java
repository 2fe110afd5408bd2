/*
 * Checks for a debugger, stores a listener and records results in lastResult. blockDebugger
 * returns DEBUGGER_CONNECTED when DebugDetector.b reports a hit for a new c.b and
 * DebugDetector.c_3 differs from lastResult. Otherwise it xors a time-based seed with a value from
 * the native method d, passed through HookDetector.c and HookDetector.e. The static sequence and
 * counter advance between steps, and their parity picks branches here and in decodeString;
 * reportAttack only calls a listener once blockDebugger has stored one.
 */
package com.jalvetro.dexguard.runtime.detection;

import android.text.TextUtils;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;

/**
 * {@link DebugBlocker} is used to detect if an attempt is made to debug the application's
 * process.
 */
public class DebugBlocker extends d {
    /** Indicate that a debugger is connected. */
    public static final int DEBUGGER_CONNECTED = 16;

    private static long decodeKey = 5290073026872994950L;
    // Control-flow counters, updated on every step.
    private static int sequence;
    private static OnAttackListener attackListener;
    static int lastResult;
    private static int counter = 1;
    private static char[] cipherChars = {};

    /**
     * Records the result of a detected attack and notifies the registered listener.
     */
    static synchronized void reportAttack() {
        int current = counter;
        // (x & k) + (x | k) equals x + k, so with counter 1 the step is 40, which is even and sets
        // lastResult to 0; either parity still calls the listener.
        int step = (current & 0x27) + (current | 0x27);
        sequence = step % 128;
        if (step % 2 == 0) {
            lastResult = 0;
            if (attackListener != null) {
                attackListener.onAttack();
            }
        } else {
            lastResult = 1;
            if (attackListener != null) {
                attackListener.onAttack();
            }
        }
        int next = counter + 102 - 1;
        sequence = next % 128;
        int parity = next % 2;
    }

    /**
     * Registers the listener and checks whether a debugger is attached.
     * Returns {@link #DEBUGGER_CONNECTED} when one is detected.
     */
    public static synchronized int blockDebugger(OnAttackListener onAttackListener) {
        attackListener = onAttackListener;

        if (DebugDetector.b(new c.b())) {
            int current = counter;
            // (x ^ k) + ((x & k) << 1) is another form of x + k.
            int step = (current ^ 0x1b) + ((current & 0x1b) << 1);
            sequence = step % 128;
            int parity = step % 2;
            // lastResult is only ever 0, 1 or a value of at least 15, and a mismatch with c_3 is
            // reported as a connected debugger.
            if (DebugDetector.c_3 != lastResult) {
                int next = counter + 29;
                sequence = next % 128;
                int nextParity = next % 2;
                return DEBUGGER_CONNECTED;
            }
            int previous = sequence;
            // ((x | k) << 1) - (x ^ k) also equals x + k; an odd sum returns 0, while an even one
            // leaves through the exception from the division below.
            int next = ((previous | 0x5b) << 1) - (previous ^ 0x5b);
            counter = next % 128;
            if (next % 2 != 0) {
                return 0;
            }
            try {
                int quotient = 10 / 0;
                return 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        lastResult = 0;
        int time = (int) System.currentTimeMillis();
        // The two masks are bitwise complements, so seed is time ^ 0x1476e95c.
        int seed = ~time & 0x1476e95c | 0xeb8916a3 & time;
        // The decoded text is discarded; only the call's updates to the counters remain.
        decodeString(20 - ~TextUtils.getTrimmedLength("") - 1, (char) (ViewConfiguration.getTouchSlop() >> 8),
                ViewConfiguration.getTapTimeout() >> 16);
        int int_result;
        // Any exception from the method lookup, the native call, the HookDetector steps or the
        // second decode makes the method return 10.
        try {
            Method m = Class.forName("com.jalvetro.dexguard.runtime.detection.DebugBlocker")
                    .getDeclaredMethod("", null);
            m.setAccessible(true);
            int_result = seed ^ HookDetector.e(HookDetector.c(d(seed, m)));
            decodeString(16 - ~-TextUtils.indexOf("", "", 0) - 1, (char) TextUtils.indexOf("", "", 0, 0),
                    19 - TextUtils.indexOf("", '0', 0));
        } catch (Exception ex) {
            return 10;
        }
        // A result of 15 or more is kept in lastResult for the c_3 comparison on the next call,
        // and 0 is returned; smaller results are returned as they are.
        if (int_result >= 15) {
            lastResult = int_result;
            int previous = sequence;
            int step = (previous & 0x7b) + (previous | 0x7b);
            counter = step % 128;
            int parity = step % 2;
            int next = previous + 12 - 1;
            counter = next % 128;
            if (next % 2 == 0) {
                try {
                    ((DebugBlocker) null).superHashCode();
                    return 0;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return 0;
        }
        int step = sequence + 113;
        int updated = step % 128;
        counter = updated;
        int parity = step % 2;
        int next = (updated ^ 0x7b) + ((updated & 0x7b) << 1);
        sequence = next % 128;
        int nextParity = next % 2;
        return int_result;
    }

    private static String decodeString(int int_length, char char_xor_rand, int int_offset) {
        int step = sequence + 45;
        counter = step % 128;
        int parity = step % 2;
        char[] chars_t = new char[int_length];
        int int_i = 0;
        while (int_i < int_length) {
            int next = sequence + 91;
            int updated = next % 128;
            counter = updated;
            if (next % 2 != 0) {
                // Odd steps xor the table char at offset + i with i * decodeKey and the given char
                // and advance by one; even steps use another formula and skip 83 positions,
                // leaving the skipped slots as zero chars.
                chars_t[int_i] = (char) (int) (cipherChars[int_offset + int_i] ^ int_i * decodeKey ^ char_xor_rand);
                int_i++;
            } else {
                chars_t[int_i] = (char) (int) ((cipherChars[int_offset * int_i] | int_i - decodeKey) * char_xor_rand);
                int_i += 83;
            }
            updated += 39;
            sequence = updated % 128;
            int nextParity = updated % 2;
        }
        return new String(chars_t);
    }

    /**
     * Implemented natively; receives the seed and the reflected Method.
     */
    private static native long d(int seed, Method method);

    public interface OnAttackListener {
        void onAttack();
    }

    /**
     * Returns the superclass's hashCode.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
