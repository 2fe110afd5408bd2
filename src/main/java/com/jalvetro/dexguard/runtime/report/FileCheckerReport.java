/*
 * Carries a file checker result: the name of a changed or missing file, on top of ThreatReport's
 * ok and return values. The name is read through a getter that also rewrites a static counter
 * shared by all instances.
 */
package com.jalvetro.dexguard.runtime.report;

/**
 * A report for the file checker.
 *
 */
public class FileCheckerReport extends ThreatReport
{
    // Counters that are updated on every access.
    private static int fileIndex = 1;
    private static int fileNameIndex = 0;
    private final String fileName;

    public FileCheckerReport(int ok, int returnValue, String fileName)
    {
        super(ok, returnValue);
        this.fileName = fileName;
    }

    /**
     * Returns the file that has either changed or disappeared.
     */
    public String getFileName()
    {
        int counter = fileIndex;
        // Both sums equal fileIndex plus the constant. fileIndex is never written, so from 1 the
        // step is 62 and next is 20. Both are even, so the name comes from the plain branches.
        int step    = ((counter | 61) << 1) - (counter ^ 61);
        fileNameIndex = step % 128;
        String t;
        if (step % 2 != 0)
        {
            t = this.fileName;
            try
            {
                Object[] objArray = null;
                int length = objArray.length;
            } catch (Throwable t1) {throw t1;}
        } else
        {
            t = this.fileName;
        }
        int next = (counter ^ 19) + ((counter & 19) << 1);
        fileNameIndex = next % 128;
        if (next % 2 == 0)
        {
            return t;
        }
        try
        {
            Object[] objArray1 = null;
            int length1 = objArray1.length;
            return t;
        } catch (Throwable t2) {throw t2;}
    }
}
