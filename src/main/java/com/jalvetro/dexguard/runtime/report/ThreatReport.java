package com.jalvetro.dexguard.runtime.report;

/**
 * A base report for callbacks containing information about a detected threat.
 *
 */
public class ThreatReport
{
    // Counters that are updated on every access.
    private static int okIndex = 1;
    private static int returnIndex = 0;
    private final int ok;
    private final int returnValue;

    /**
     * Constructs a base report.
     */
    public ThreatReport(int ok, int returnValue)
    {
        this.ok          = ok;
        this.returnValue = returnValue;
    }

    /**
     * Returns the OK identifier of this report.
     */
    public int getOK()
    {
        int counter = okIndex;
        // Equals counter + 105, so the initial okIndex of 1 gives 106.
        int step    = (counter ^ 105) + ((counter & 105) << 1);
        returnIndex = step % 128;
        int parity  = step % 2;
        // The counters never affect the returned value. ok and returnValue are final and returned
        // as given to the constructor.
        int result  = this.ok;
        // This overwrites returnIndex with counter + 11, so 1 gives 12. okIndex is not changed
        // here.
        int next    = counter + 11;
        returnIndex = next % 128;
        int nextParity = next % 2;
        return result;
    }

    /**
     * Returns the return value of this report.
     */
    public int getReturnValue()
    {
        int counter = returnIndex;
        // This adds 109, so the initial returnIndex of 0 gives 109.
        int step    = counter + 110 - 1;
        okIndex     = step % 128;
        int parity  = step % 2;
        int result  = this.returnValue;
        // This overwrites okIndex with counter + 119, so 0 gives 119.
        int next    = counter + 119;
        okIndex     = next % 128;
        int nextParity = next % 2;
        return result;
    }
}
