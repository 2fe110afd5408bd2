/*
 * Exposes the runtime detection checks as static methods grouped by detector: certificate,
 * debugging, emulator, hooking, root, APK integrity and virtual environment. Each method passes
 * its arguments straight to the detector method of the same name and returns that int unchanged,
 * so the meaning of results and flags lies with the detectors. No method here reads any state of
 * this class; the public flag fields are never consulted by these methods and serve only callers
 * building flag arguments.
 */
import android.content.Context;

import com.jalvetro.dexguard.runtime.detection.CertificateChecker;
import com.jalvetro.dexguard.runtime.detection.DebugDetector;
import com.jalvetro.dexguard.runtime.detection.EmulatorDetector;
import com.jalvetro.dexguard.runtime.detection.HookDetector;
import com.jalvetro.dexguard.runtime.detection.RootDetector;
import com.jalvetro.dexguard.runtime.detection.TamperDetector;
import com.jalvetro.dexguard.runtime.detection.VirtualEnvironmentDetector;

/**
 * SecurityChecks forwards to the checks of the DexGuard runtime detection API.
 */
public class SecurityChecks
{
    /**
     * Each flag is a single power of two, so flags combine with bitwise OR without clashing:
     * FLAG_CHECK_2 | FLAG_CHECK_8 | FLAG_CHECK_64 gives 74. The fields are public, static and not
     * final, so any code can reassign them at runtime.
     */
    public static int FLAG_CHECK_2 = 2;
    public static int FLAG_CHECK_4 = 4;
    public static int FLAG_CHECK_1 = 1;
    public static int FLAG_CHECK_512 = 512;
    public static int FLAG_CHECK_64 = 64;
    public static int FLAG_CHECK_8 = 8;
    public static int FLAG_CHECK_32 = 32;
    public static int FLAG_CHECK_256 = 256;
    /**
     * Same value as FLAG_CHECK_4, and FLAG_CHECK_1_ALT equals FLAG_CHECK_1, so ORing a flag with
     * its ALT twin adds no bit: 4 | 4 is still 4.
     */
    public static int FLAG_CHECK_4_ALT = 4;
    public static int FLAG_CHECK_1_ALT = 1;


    /**
     * The certificate overloads differ only in parameter count and types, and Java chooses among
     * them by the static argument types at the call site; the int-only forms take flags and
     * limits, the long forms checksums, and the String forms a checksum as text.
     */
    public static int checkCertificate(Context context)
    {
        return CertificateChecker.checkCertificate(context);
    }

    public static int checkCertificate(Context context,
                                       int flags)
    {
        return CertificateChecker.checkCertificate(context, flags);
    }

    public static int checkCertificate(Context context,
                                       int flags,
                                       int minimumVersion,
                                       int maximumVersion,
                                       int maximumWarnings)
    {
        return CertificateChecker.checkCertificate(context, flags, minimumVersion, maximumVersion, maximumWarnings);
    }

    public static int checkCertificate(Context context,
                                       int flags,
                                       int minimumVersion,
                                       int maximumVersion,
                                       int maximumWarnings,
                                       int maximumGroupFlags)
    {
        return CertificateChecker.checkCertificate(context, flags, minimumVersion, maximumVersion, maximumWarnings, maximumGroupFlags);
    }

    public static int checkCertificate(Context context,
                                       int flags,
                                       int minimumVersion,
                                       int maximumVersion,
                                       int maximumWarnings,
                                       int maximumGroupFlags,
                                       int minimumPermitted,
                                       int maximumPermitted,
                                       int maximumPermittedWarnings)
    {
        return CertificateChecker.checkCertificate(context, flags, minimumVersion, maximumVersion, maximumWarnings, maximumGroupFlags, minimumPermitted, maximumPermitted, maximumPermittedWarnings);
    }

    public static int checkCertificate(Context context,
                                       int flags,
                                       int minimumVersion,
                                       int maximumVersion,
                                       int maximumWarnings,
                                       int maximumGroupFlags,
                                       int minimumPermitted,
                                       int maximumPermitted,
                                       int maximumPermittedWarnings,
                                       int maximumGroupWarnings)
    {
        return CertificateChecker.checkCertificate(context, flags, minimumVersion, maximumVersion, maximumWarnings, maximumGroupFlags, minimumPermitted, maximumPermitted, maximumPermittedWarnings, maximumGroupWarnings);
    }

    /**
     * Int arguments widen to long here: checkCertificate(context, 5, 6) has no (Context, int, int)
     * overload, so it resolves to this method with 5L and 6L rather than to the String form.
     */
    public static int checkCertificate(Context context,
                                       long checksum,
                                       long totalChecksum)
    {
        return CertificateChecker.checkCertificate(context, checksum, totalChecksum);
    }

    public static int checkCertificate(Context context,
                                       long checksum1,
                                       long checksum2,
                                       int flags)
    {
        return CertificateChecker.checkCertificate(context, checksum1, checksum2, flags);
    }

    /**
     * With five int arguments the (Context, int, int, int, int) overload is more specific and
     * wins, so checksums passed as int values land in the flag and version parameters; suffix them
     * with L to reach this method.
     */
    public static int checkCertificate(Context context,
                                       long checksum1,
                                       long checksum2,
                                       long checksum3,
                                       long checksum4)
    {
        return CertificateChecker.checkCertificate(context, checksum1, checksum2, checksum3, checksum4);
    }

    public static int checkCertificate(Context context,
                                       long checksum1,
                                       long checksum2,
                                       long checksum3,
                                       long checksum4,
                                       int flags)
    {
        return CertificateChecker.checkCertificate(context, checksum1, checksum2, checksum3, checksum4, flags);
    }

    /**
     * Takes the checksum as a String instead of numbers; this method passes the text on without
     * parsing it.
     */
    public static int checkCertificate(Context context,
                                       String checksum)
    {
        return CertificateChecker.checkCertificate(context, checksum);
    }

    public static int checkCertificate(Context context,
                                       String checksum,
                                       int flags)
    {
        return CertificateChecker.checkCertificate(context, checksum, flags);
    }


    /**
     * The debug checks come in pairs, with and without a flags argument; the one-argument forms
     * pass no flags at all rather than any default value from this class.
     */
    public static int isDebuggable(Context context)
    {
        return DebugDetector.isDebuggable(context);
    }

    public static int isDebuggable(Context context,
                                   int flags)
    {
        return DebugDetector.isDebuggable(context, flags);
    }

    /**
     * Needs no Context, so it can be called where no Context is at hand.
     */
    public static int isDebuggerConnected()
    {
        return DebugDetector.isDebuggerConnected();
    }

    public static int isDebuggerConnected(int flags)
    {
        return DebugDetector.isDebuggerConnected(flags);
    }

    public static int isSignedWithDebugKey(Context context)
    {
        return DebugDetector.isSignedWithDebugKey(context);
    }

    public static int isSignedWithDebugKey(Context context,
                                           int flags)
    {
        return DebugDetector.isSignedWithDebugKey(context, flags);
    }


    /**
     * Emulator, hook and root checks each offer forms with zero, one or two int arguments; the
     * two-int forms pass flags1 and flags2 in that order, so swapping them changes what the
     * detector receives.
     */
    public static int isRunningInEmulator(Context context)
    {
        return EmulatorDetector.isRunningInEmulator(context);
    }

    public static int isRunningInEmulator(Context context,
                                          int flags)
    {
        return EmulatorDetector.isRunningInEmulator(context, flags);
    }

    public static int isRunningInEmulator(Context context,
                                          int flags1,
                                          int flags2)
    {
        return EmulatorDetector.isRunningInEmulator(context, flags1, flags2);
    }


    public static int isApplicationHooked(Context context)
    {
        return HookDetector.isApplicationHooked(context);
    }

    public static int isApplicationHooked(Context context,
                                          int flags)
    {
        return HookDetector.isApplicationHooked(context, flags);
    }

    public static int isApplicationHooked(Context context,
                                          int flags1,
                                          int flags2)
    {
        return HookDetector.isApplicationHooked(context, flags1, flags2);
    }


    public static int isDeviceRooted(Context context)
    {
        return RootDetector.isDeviceRooted(context);
    }

    public static int isDeviceRooted(Context context,
                                     int flags)
    {
        return RootDetector.isDeviceRooted(context, flags);
    }

    public static int isDeviceRooted(Context context,
                                     int flags1,
                                     int flags2)
    {
        return RootDetector.isDeviceRooted(context, flags1, flags2);
    }


    /**
     * The APK check takes at most one flags argument; unlike checkCertificate, no variant here
     * accepts checksums.
     */
    public static int checkApk(Context context)
    {
        return TamperDetector.checkApk(context);
    }

    public static int checkApk(Context context,
                               int flags)
    {
        return TamperDetector.checkApk(context, flags);
    }


    /**
     * Like every other method here it forwards and returns the detector's int unchanged; this
     * class adds no caching, so each call reaches the detector again.
     */
    public static int isRunningInVirtualEnvironment(Context context)
    {
        return VirtualEnvironmentDetector.isRunningInVirtualEnvironment(context);
    }

    public static int isRunningInVirtualEnvironment(Context context,
                                                    int flags)
    {
        return VirtualEnvironmentDetector.isRunningInVirtualEnvironment(context, flags);
    }
}
