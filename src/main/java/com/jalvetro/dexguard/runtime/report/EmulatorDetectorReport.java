/*
 * Carries an emulator detection result on top of ThreatReport's ok and return values. It holds two
 * lists of strings given at construction: one of files or properties and one of telephony checks.
 * Each getter returns its stored list and rewrites the static counters, which all instances share,
 * modulo 128.
 */
package com.jalvetro.dexguard.runtime.report;

import java.util.List;

/**
 * A report for the emulator detector.
 *
 */
public class EmulatorDetectorReport extends ThreatReport
{
    // Counters that are updated on every access.
    private static int propertiesIndex = 0;
    private static int checksIndex = 1;
    private final List<String> properties;
    private final List<String> telephonyChecks;

    public EmulatorDetectorReport(int ok,
                                  int returnValue,
                                  List<String> properties,
                                  List<String> telephonyChecks)
    {
        super(ok, returnValue);
        this.properties      = properties;
        this.telephonyChecks = telephonyChecks;
    }

    /**
     * Returns a list of files or properties that suggest running on an emulator.
     */
    public List<String> getProperties()
    {
        int step  = checksIndex + 33;
        int index = propertiesIndex = step % 128;
        int parity = step % 2;
        List<String> result = this.properties;
        // checksIndex comes back unchanged, because (c + 33) % 128 + 95 is either c + 128 or c. So
        // from its start of 1 it stays 1, next stays odd, and the list is returned at the end.
        int next  = index + 96 - 1;
        checksIndex = next % 128;
        if (next % 2 == 0)
        {
            try
            {
                Object[] objArray = null;
                int length = objArray.length;
                return result;
            } catch (Throwable t) {throw t;}
        }
        return result;
    }

    /**
     * Returns a list of telephony checks that suggest running on an emulator.
     */
    public List<String> getTelephonyChecks()
    {
        int counter = checksIndex;
        int step    = (counter & 25) + (counter | 25);
        propertiesIndex = step % 128;
        int parity  = step % 2;
        List<String> result = this.telephonyChecks;
        // Both sums equal counter plus the constant. With checksIndex fixed at 1, next is 126,
        // which is even, so the list is returned at the end.
        int next    = (counter & 125) + (counter | 125);
        propertiesIndex = next % 128;
        if (next % 2 != 0)
        {
            try
            {
                ((EmulatorDetectorReport) null).superHashCode();
                return result;
            } catch (Throwable t) {throw t;}
        }
        return result;
    }

    private int superHashCode()
    {
        return super.hashCode();
    }
}
