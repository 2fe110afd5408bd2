/*
 * Carries a debug detection result: the tracer string given at construction, on top of
 * ThreatReport's ok and return values. Reading the tracer also advances two static counters, kept
 * modulo 128, that all instances share.
 */
package com.jalvetro.dexguard.runtime.report;

/**
 * A report for the debug detector.
 *
 */
public class DebugDetectorReport extends ThreatReport
{
    // Counters that are updated on every access.
    private static int callCounter = 0;
    private static int tracerIndex = 1;
    private final String currentTracer;

    public DebugDetectorReport(int     ok,
                               int    returnValue,
                               String currentTracer)
    {
        super(ok, returnValue);
        this.currentTracer = currentTracer;
    }

    /**
     * Returns the current tracer.
     */
    public String getCurrentTracer()
    {
        int counter = callCounter;
        // Same as counter + 55. Starting from callCounter 0, each call adds 55 then 51, which is
        // 106 in total. So callCounter stays even, next is even, and the early return is taken.
        int step    = ((counter | 55) << 1) - (counter ^ 55);
        int index   = step % 128;
        tracerIndex = index;
        int parity  = step % 2;
        String tracer = this.currentTracer;
        int next    = (index ^ 51) + ((index & 51) << 1);
        callCounter = next % 128;
        if (next % 2 == 0)
        {
            return tracer;
        }
        try
        {
            Object[] objArray = null;
            int length = objArray.length;
            return tracer;
        } catch (Throwable t) {throw t;}
    }
}
