/*
 * Carries a virtual environment detection result: a process name and a data directory, on top of
 * ThreatReport's ok and return values. The two getters rewrite each other's static counters modulo
 * 128, and all instances share these counters. Together they keep processNameIndex odd and
 * dataDirIndex even, starting from 1 and 0.
 */
package com.jalvetro.dexguard.runtime.report;

/**
 * A report for the virtual environment detector.
 *
 */
public class VirtualEnvironmentDetectorReport extends ThreatReport
{
    // Counters that are updated on every access.
    private static int dataDirIndex = 0;
    private static int processNameIndex = 1;
    private final String processName;
    private final String dataDir;

    public VirtualEnvironmentDetectorReport(int ok, int returnValue, String processName, String dataDir)
    {
        super(ok, returnValue);
        this.processName = processName;
        this.dataDir     = dataDir;
    }

    /**
     * Returns the current process name.
     */
    public String getProcessName()
    {
        // An odd processNameIndex makes step even, so the first branch is taken. From 1,
        // dataDirIndex becomes 48 and processNameIndex becomes (48 + 119) % 128, which is 39.
        int step  = processNameIndex + 47;
        int index = step % 128;
        dataDirIndex = index;
        String name;
        if (step % 2 == 0)
        {
            name = this.processName;
        } else
        {
            name = this.processName;
            try
            {
                Object[] objArray = null;
                int length = objArray.length;
            } catch (Throwable t) {throw t;}
        }

        int next = (index ^ 119) + ((index & 119) << 1);
        processNameIndex = next % 128;
        int nextParity = next % 2;

        return name;
    }

    /**
     * Returns the data directory.
     */
    public String getDataDir()
    {
        int counter = dataDirIndex;
        // Same as counter + 61. From dataDirIndex 0, processNameIndex becomes 61 and next is 64,
        // which is even, so the early return is taken.
        int step    = ((counter | 61) << 1) - (counter ^ 61);
        int index   = processNameIndex = step % 128;
        int parity  = step % 2;
        String dir  = this.dataDir;
        int next    = index + 3;
        dataDirIndex = next % 128;
        if (next % 2 == 0)
        {
            return dir;
        }

        try
        {
            ((VirtualEnvironmentDetectorReport) null).superHashCode();
            return dir;
        } catch (Throwable t) {throw t;}
    }

    private int superHashCode()
    {
        return super.hashCode();
    }
}
