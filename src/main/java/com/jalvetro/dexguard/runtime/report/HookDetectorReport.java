/*
 * Carries a hook detection result: the hooked and target library and function names plus original
 * and patched code strings. All six are null when the two-argument constructor is used. Each
 * getter returns one field and rewrites the static opIndex and opState counters modulo 128; every
 * instance shares these counters. Each write keeps opIndex odd and opState even, starting from 1
 * and 0, and that parity decides the branch each getter takes.
 */
package com.jalvetro.dexguard.runtime.report;

/**
 * A report for the hook detector.
 *
 */
public class HookDetectorReport extends ThreatReport
{
    // Counters that are updated on every access.
    private static int opIndex = 1;
    private static int opState = 0;
    private final String hookedLibrary;
    private final String hookedFunction;
    private final String targetLibrary;
    private final String targetFunction;
    private final String originalCode;
    private final String patchedCode;

    /**
     * Constructs a report without hook details.
     */
    public HookDetectorReport(int ok,
                              int returnValue)
    {
        super(ok, returnValue);
        this.hookedLibrary  = null;
        this.hookedFunction = null;
        this.targetLibrary  = null;
        this.targetFunction = null;
        this.originalCode   = null;
        this.patchedCode    = null;
    }

    public HookDetectorReport(int    ok,
                              int    returnValue,
                              String hookedLibrary,
                              String hookedFunction,
                              String targetLibrary,
                              String targetFunction,
                              String originalCode,
                              String patchedCode)
    {
        super(ok, returnValue);
        this.hookedLibrary  = hookedLibrary;
        this.hookedFunction = hookedFunction;
        this.targetLibrary  = targetLibrary;
        this.targetFunction = targetFunction;
        this.originalCode   = originalCode;
        this.patchedCode    = patchedCode;
    }

    /**
     * Returns the hooked library.
     */
    public String getHookedLibrary()
    {
        // From opIndex 1, step is 112 and opState becomes 112. Then next is 217 and opIndex
        // becomes 89, so the odd/even split is kept.
        int step  = opIndex + 111;
        int state = step % 128;
        opState   = state;
        int parity = step % 2;
        String library = this.hookedLibrary;
        int next  = ((state | 105) << 1) - (state ^ 105);
        opIndex   = next % 128;
        int nextParity = next % 2;
        return library;
    }

    /**
     * Returns the hooked function.
     */
    public String getHookedFunction()
    {
        // opState is even, so step is odd and the plain branch is taken. From opState 0, opIndex
        // becomes 79 and opState becomes (79 + 85) % 128, which is 36.
        int step  = opState + 79;
        int index = step % 128;
        opIndex   = index;
        String function;
        if (step % 2 == 0)
        {
            function = this.hookedFunction;
            try
            {
                Object[] objArray = null;
                int length = objArray.length;
            } catch (Throwable t) {throw t;}
        } else
        {
            function = this.hookedFunction;
        }
        index += 86;
        int next = index - 1;
        opState  = next % 128;
        int nextParity = next % 2;
        return function;
    }

    /**
     * Returns the target library.
     */
    public String getTargetLibrary()
    {
        int counter = opIndex;
        // opIndex is odd, so step is even and the plain branch is taken. opState ends as (opIndex
        // + 67) % 128, for example 68 from opIndex 1, and opIndex is left untouched.
        int step    = counter + 73;
        opState     = step % 128;
        String library;
        if (step % 2 != 0)
        {
            library = this.targetLibrary;
            try
            {
                Object[] objArray = null;
                int length = objArray.length;
            } catch (Throwable t) {throw t;}
        } else
        {
            library = this.targetLibrary;
        }
        counter += 68;
        int next = counter - 1;
        opState  = next % 128;
        int nextParity = next % 2;
        return library;
    }

    /**
     * Returns the target function.
     */
    public String getTargetFunction()
    {
        // Adding 69 to the odd opIndex gives an even step, so the first branch is taken. From
        // opIndex 1, opState becomes 70.
        int step = opIndex + 70 - 1;
        opState  = step % 128;
        String function;
        if (step % 2 == 0)
        {
            function = this.targetFunction;
        } else
        {
            function = this.targetFunction;
            try
            {
                int x = 7/0;
            } catch (Throwable t) {throw t;}
        }
        return function;
    }

    /**
     * Returns the original code.
     */
    public String getOriginalCode()
    {
        int step  = opIndex + 29;
        int state = opState = step % 128;
        int parity = step % 2;
        String code = this.originalCode;
        // state is even, so next is odd and the return at the end is taken. From opIndex 1,
        // opState becomes 30 and opIndex becomes 111.
        int next  = state + 81;
        opIndex   = next % 128;
        if (next % 2 == 0)
        {
            try
            {
                ((HookDetectorReport) null).superHashCode();
                return code;
            } catch (Throwable t) {throw t;}
        }
        return code;
    }

    /**
     * Returns the patched code.
     */
    public String getPatchedCode()
    {
        int counter = opState;
        // Both sums equal opState plus the constant. With an even opState, next is odd and opIndex
        // ends odd, for example 75 from opState 0, so the return at the end is taken.
        int step    = (counter ^ 19) + ((counter & 19) << 1);
        opIndex     = step % 128;
        int parity  = step % 2;
        String code = this.patchedCode;
        int next    = (counter & 75) + (counter | 75);
        opIndex     = next % 128;
        if (next % 2 == 0)
        {
            try
            {
                Object[] objArray = null;
                int length = objArray.length;
                return code;
            } catch (Throwable t) {throw t;}
        }
        return code;
    }

    private int superHashCode()
    {
        return super.hashCode();
    }
}
