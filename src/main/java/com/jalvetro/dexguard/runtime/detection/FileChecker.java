/*
 * Checks that the APK's own JAR manifest agrees with a copy of MANIFEST.MF bundled in the assets,
 * either for one entry path or for every entry. The public checkFile and checkAllFiles wrappers
 * pass a base code to the matching Internal method and return the resulting FileCheckerReport's
 * return value. The Internal methods get both manifests' per-entry attribute maps from
 * loadJarEntries and loadAssetEntries, which read lazily and cache per instance. They then compare
 * attribute values and build a report whose second argument is the base code XORed with a small
 * outcome number. Every method also advances two static counters, flowState and flowShadow, each
 * kept within 0 to 127 by reducing modulo 128.
 */
package com.jalvetro.dexguard.runtime.detection;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.jalvetro.dexguard.runtime.report.FileCheckerReport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

/**
 * Compares the entries of the APK's JAR manifest with the entries of the
 * MANIFEST.MF copy stored in the assets.
 */
public class FileChecker
{
    // Control flow state counters.
    private static int flowState = 1;
    /**
     * Second counter alongside flowState. Both are static, so all instances and the static helpers
     * update the same pair without synchronization, and each update stores some sum reduced modulo
     * 128.
     */
    private static int flowShadow;

    // Encoded string tables used by decodeString.
    private static short[] shortValues;
    /**
     * Byte table read by decodeString at indexes made from valuesOffset plus the caller's offset.
     * decodeString walks backward through it, one entry for each produced character after the
     * first.
     */
    private static byte[] values = {-4, 19, -15, 6, -1, 44, 21, -70, 6, 9, -15, 6, -1, 12, 53, -54, -5, -6, -3, 14, -10,
            13, -12, 19, 17, -21, 1, -11, 44, -34, -2, 6, -10, 8, 2, 17, -36, 15, -2, 0, 0};
    /**
     * Added to decodeString's firstChar argument to form the first character; the char cast keeps
     * only the low 16 bits of the sum.
     */
    private static int charBase = 1100858043;
    /**
     * Added to every table index in decodeString, so callers pass offsets relative to this base.
     */
    private static int valuesOffset = -1756368268;
    /**
     * Added to decodeString's encodedLength to get the character count; a sum of exactly -1 means
     * the count is read from the table instead.
     */
    private static int lengthBias = 112;

    // this is initialized only when needed.
    private Map<String,Attributes> jarEntries;
    /**
     * Like jarEntries, this is a per-instance cache filled on the first successful read. It stays
     * null while the manifest can't be read, so each later call retries the read rather than
     * remembering the failure.
     */
    private Map<String,Attributes> assetEntries;

    /**
     * Used both to find the APK location through a reflectively invoked method and to open
     * MANIFEST.MF from the assets.
     */
    private final Context context;

    /**
     * Nothing is read here; both manifests load on the first check call.
     */
    public FileChecker(Context context)
    {
        this.context = context;
    }

    //
    // Implementation part.
    //

    public int checkFile(String path)
    {
        int state = flowState;
        // The expression equals state + 0x49, because (a | b) * 2 - (a ^ b) = a + b; for example,
        // state 1 gives 146 - 72 = 74. The other counter updates use the same
        // add-by-bit-operations identities.
        int next = ((state | 0x49) << 1) - (state ^ 0x49);
        flowShadow = next % 128;
        if (next % 2 != 0) {}
        // Checks with base code 0, so the report gets the bare outcome number, for example 4 when
        // a JAR attribute is missing from the asset entry.
        int returnValue = checkFileInternal(path, 0).getReturnValue();
        int after = flowShadow;
        int afterNext = ((after | 0x7b) << 1) - (after ^ 0x7b);
        flowState = afterNext % 128;
        int afterParity = afterNext % 2;
        return returnValue;
    }

    /**
     * Same check as above, but every outcome number is XORed into originalInXAPK, so the caller
     * chooses the base value; on a full match the report receives originalInXAPK unchanged.
     */
    public int checkFile(String pathOInXAPK, int originalInXAPK)
    {
        int step = flowState + 10 - 1;
        flowShadow = step % 128;
        int parity = step % 2;
        int returnValue = checkFileInternal(pathOInXAPK, originalInXAPK).getReturnValue();
        int after = flowShadow + 96 - 1;
        flowState = after % 128;
        int afterParity = after % 2;
        return returnValue;
    }

    /**
     * Compares one entry path: each attribute of the JAR manifest's entry must appear with an
     * equal string value in the asset manifest's entry, and attributes found only in the asset
     * entry are ignored. Outcomes, XORed with originalInXAPK, are 5 if the JAR manifest has no
     * entries, 6 if the asset manifest has none, 2 if the asset entry is missing or empty, 1 if
     * the JAR entry is missing or empty, 4 if an attribute is absent, 3 if a value differs, and 0
     * on a match.
     */
    public FileCheckerReport checkFileInternal(String pathOInXAPK, int originalInXAPK)
    {
        // Does the JAR file contain the Manifest?
        Map<String,Attributes> jarManifestEntries = loadJarEntries();
        // A null map means the APK manifest couldn't be read, and an empty map is handled the same
        // way; both give the code XOR 5, so base 0 becomes 5 with no path.
        if ((jarManifestEntries != null ? 1 : 0) != 0 && jarManifestEntries.size() != 0)
        {
            // Is the entry apk Manifest consistent with the asset one?
            Map<String,Attributes> assetManifestEntries = loadAssetEntries();
            // Null here, and an empty map at the size check below, both fall through to the code
            // XOR 6 report with no path.
            if ((assetManifestEntries != null ? 40 : 3) == 40)
            {
                int assetState = flowState;
                int assetStep = ((assetState | 0x77) << 1) - (assetState ^ 0x77);
                flowShadow = assetStep % 128;
                int assetParity = assetStep % 2;
                if (assetManifestEntries.size() != 0)
                {
                    // The asset entry is looked up before the JAR entry, so when both are missing
                    // the outcome is XOR 2, not XOR 1.
                    Attributes assetAttr = assetManifestEntries.get(pathOInXAPK);
                    if ((assetAttr != null ? 1 : 0) != 0)
                    {
                        int entryState = flowState;
                        int entryStep = ((entryState | 0xd) << 1) - (entryState ^ 0xd);
                        flowShadow = entryStep % 128;
                        int entryParity = entryStep % 2;
                        if (assetAttr.size() != 0)
                        {
                            // Reached only with a non-empty asset entry; a missing or empty JAR
                            // entry gives XOR 1, so base 0 becomes 1.
                            Attributes jarAttr = jarManifestEntries.get(pathOInXAPK);
                            if ((jarAttr != null ? 89 : 46) != 46)
                            {
                                int jarStep = flowState + 88 - 1;
                                flowShadow = jarStep % 128;
                                int jarParity = jarStep % 2;
                                if (jarAttr.size() != 0)
                                {
                                    // Check if all the given keys and values are
                                    // contained in the manifest entry.
                                    Iterator<Map.Entry<Object,Object>> iterator = jarAttr.entrySet().iterator();
                                    // Runs while attributes remain. The first failing attribute
                                    // ends the check, so later attributes are not examined.
                                    while ((iterator.hasNext() ? 0 : 1) != 1)
                                    {
                                        int keyState = flowState;
                                        int keyStep = ((keyState | 0x79) << 1) - (keyState ^ 0x79);
                                        flowShadow = keyStep % 128;
                                        int keyParity = keyStep % 2;
                                        Map.Entry<Object,Object> aSet = iterator.next();
                                        Object key = aSet.getKey();
                                        Object expectedValue = aSet.getValue();
                                        // Attributes parsed by Manifest use Attributes.Name keys,
                                        // so the cast holds for these maps; the lookup returns the
                                        // asset's string value or null.
                                        String actualValue = assetAttr.getValue((Attributes.Name) key);
                                        if (actualValue == null)
                                        {
                                            // ~(x & 4) & (x | 4) equals x ^ 4, so base 0 gives 4
                                            // and base 4 gives 0.
                                            FileCheckerReport report = new FileCheckerReport(
                                                originalInXAPK,
                                                ~(originalInXAPK & 4) & (originalInXAPK | 4),
                                                pathOInXAPK);
                                            int missingState = flowState;
                                            int missingStep = (missingState & 0x1f) + (missingState | 0x1f);
                                            flowShadow = missingStep % 128;
                                            int missingParity = missingStep % 2;
                                            return report;
                                        }
                                        if (!actualValue.equals(expectedValue))
                                        {
                                            // x & ~3 | ~x & 3 equals x ^ 3; with base 1 the report
                                            // gets 2.
                                            FileCheckerReport report = new FileCheckerReport(
                                                originalInXAPK,
                                                originalInXAPK & ~3 | ~originalInXAPK & 3,
                                                pathOInXAPK);
                                            int changedState = flowShadow;
                                            int changedStep = ((changedState | 0x2b) << 1) - (changedState ^ 0x2b);
                                            flowState = changedStep % 128;
                                            int changedParity = changedStep % 2;
                                            return report;
                                        }
                                    }
                                    // Every JAR attribute matched, so the code stays unchanged and
                                    // no path is reported.
                                    return new FileCheckerReport(
                                        originalInXAPK,
                                        originalInXAPK,
                                        null);
                                }
                            }
                            // The JAR manifest has no usable entry for this path.
                            return new FileCheckerReport(
                                originalInXAPK,
                                originalInXAPK ^ 1,
                                pathOInXAPK);
                        }
                    }
                    // The asset manifest has no usable entry for this path.
                    return new FileCheckerReport(
                        originalInXAPK,
                        originalInXAPK & ~2 | ~originalInXAPK & 2,
                        pathOInXAPK);
                }
            }
            // Asset Manifest reading failed, this is a global failure.
            return new FileCheckerReport(
                originalInXAPK,
                ~(originalInXAPK & 6) & (originalInXAPK | 6),
                null);
        }
        // APK Manifest reading failed, this is a global failure.
        return new FileCheckerReport(
            originalInXAPK,
            originalInXAPK & ~5 | ~originalInXAPK & 5,
            null);
    }

    public int checkAllFiles()
    {
        int state = flowState;
        int next = ((state | 0x41) << 1) - (state ^ 0x41);
        flowShadow = next % 128;
        int parity = next % 2;
        // Runs the whole-manifest comparison with base code 0, so the report carries the bare
        // outcome number.
        int returnValue = checkAllFilesInternal(0).getReturnValue();
        int after = flowShadow;
        int afterNext = (after ^ 1) + ((after & 1) << 1);
        flowState = afterNext % 128;
        if ((afterNext % 2 != 0 ? 0 : 1) != 0)
        {
            try
            {
                int trap = 5 / 0;
                return returnValue;
            }
            catch (Throwable throwable)
            {
                throw throwable;
            }
        }
        return returnValue;
    }

    /**
     * Whole-manifest variant of checkFile(String, int); the outcome numbers are XORed into
     * originalInXAPK the same way.
     */
    public int checkAllFiles(int originalInXAPK)
    {
        int state = flowShadow;
        int next = (state & 0x51) + (state | 0x51);
        flowState = next % 128;
        int parity = next % 2;
        int returnValue = checkAllFilesInternal(originalInXAPK).getReturnValue();
        int after = flowShadow;
        int afterNext = ((after | 0x65) << 1) - (after ^ 0x65);
        flowState = afterNext % 128;
        if ((afterNext % 2 == 0 ? 0 : 1) != 0)
        {
            return returnValue;
        }
        try
        {
            int trap = 61 / 0;
            return returnValue;
        }
        catch (Throwable throwable)
        {
            throw throwable;
        }
    }

    /**
     * Walks every entry of the JAR manifest, compares its attributes with the asset entry of the
     * same path and stops at the first mismatch. Unlike checkFileInternal, a JAR entry with no
     * asset counterpart is skipped rather than reported, and empty entries are not rejected.
     * Outcomes, XORed with originalInXAPK, are 5 for an unreadable or empty JAR manifest, 6 for
     * the same with the asset manifest, 4 for a missing attribute, 3 for a differing value, and 0
     * when everything matches.
     */
    public FileCheckerReport checkAllFilesInternal(int originalInXAPK)
    {
        int step = flowState + 21;
        flowShadow = step % 128;
        int parity = step % 2;
        int zero = 0;
        // Breaking out of this block jumps to the XOR 5 report at the end. An empty JAR map also
        // lands there when the size check below fails.
        loaded:
        {
            // Does the JAR file contain the Manifest?
            Map<String,Attributes> jarManifestEntries;
            if (parity != 0)
            {
                jarManifestEntries = loadJarEntries();
                try
                {
                    int trap = 57 / 0;
                }
                catch (Throwable throwable)
                {
                    throw throwable;
                }
                if (jarManifestEntries == null)
                {
                    break loaded;
                }
            }
            else
            {
                jarManifestEntries = loadJarEntries();
                // 96 is produced only for a non-null map, so a null map breaks out to the XOR 5
                // report.
                if ((jarManifestEntries != null ? 96 : 30) != 96)
                {
                    break loaded;
                }
            }
            if (jarManifestEntries.size() != 0)
            {
                // Is the entry apk Manifest consistent with the asset one?
                Map<String,Attributes> assetManifestEntries = loadAssetEntries();
                // A null or empty asset map skips this block and reaches the XOR 6 report with no
                // path.
                if ((assetManifestEntries != null ? 88 : 34) != 34)
                {
                    int assetState = flowShadow;
                    int assetStep = (assetState ^ 0x45) + ((assetState & 0x45) << 1);
                    flowState = assetStep % 128;
                    int assetParity = assetStep % 2;
                    if (assetManifestEntries.size() != 0)
                    {
                        // Now check for consistency between the two files
                        for (Map.Entry<String,Attributes> e : jarManifestEntries.entrySet())
                        {
                            String pathOInXAPK = e.getKey();
                            Attributes jarManifestAttribute = e.getValue();
                            Attributes assetManifestAttribute = assetManifestEntries.get(pathOInXAPK);
                            // A path absent from the asset manifest is skipped silently, so the
                            // loop moves on to the next JAR entry without reporting it.
                            if (assetManifestAttribute != null)
                            {
                                int entryState = flowShadow;
                                int entryStep = (entryState ^ 0x45) + ((entryState & 0x45) << 1);
                                flowState = entryStep % 128;
                                Iterator<Map.Entry<Object,Object>> iterator;
                                if ((entryStep % 2 == 0 ? 46 : 84) != 46)
                                {
                                    iterator = jarManifestAttribute.entrySet().iterator();
                                }
                                else
                                {
                                    iterator = jarManifestAttribute.entrySet().iterator();
                                    try
                                    {
                                        ((FileChecker) null).superHashCode();
                                    }
                                    catch (Throwable throwable)
                                    {
                                        throw throwable;
                                    }
                                }
                                // Iterates over the JAR entry's attributes while any remain.
                                while ((iterator.hasNext() ? 1 : 0) != 0)
                                {
                                    int keyState = flowState;
                                    int keyStep = (keyState & 0xf) + (keyState | 0xf);
                                    flowShadow = keyStep % 128;
                                    Object expectedValue;
                                    String actualValue;
                                    // Leaving this block by break means the asset entry holds the
                                    // attribute; falling through to the return reports the
                                    // attribute as missing with the code XOR 4.
                                    found:
                                    {
                                        if (keyStep % 2 != 0)
                                        {
                                            Map.Entry<Object,Object> aSet = iterator.next();
                                            Object key = aSet.getKey();
                                            expectedValue = aSet.getValue();
                                            actualValue = assetManifestAttribute.getValue((Attributes.Name) key);
                                            try
                                            {
                                                int trap = 45 / 0;
                                            }
                                            catch (Throwable throwable)
                                            {
                                                throw throwable;
                                            }
                                            if (actualValue != null)
                                            {
                                                break found;
                                            }
                                        }
                                        else
                                        {
                                            Map.Entry<Object,Object> aSet = iterator.next();
                                            Object key = aSet.getKey();
                                            expectedValue = aSet.getValue();
                                            actualValue = assetManifestAttribute.getValue((Attributes.Name) key);
                                            if (actualValue != null)
                                            {
                                                break found;
                                            }
                                        }
                                        return new FileCheckerReport(
                                            originalInXAPK,
                                            ~(originalInXAPK & 4) & (originalInXAPK | 4),
                                            pathOInXAPK);
                                    }
                                    // A value that is present but different gives x ^ 3, so base 0
                                    // becomes 3, and the failing path is included.
                                    if (!actualValue.equals(expectedValue))
                                    {
                                        FileCheckerReport checkerReport = new FileCheckerReport(
                                            originalInXAPK,
                                            originalInXAPK ^ 3,
                                            pathOInXAPK);
                                        int changedStep = flowShadow + 19;
                                        flowState = changedStep % 128;
                                        if ((changedStep % 2 == 0 ? 1 : zero) != 1)
                                        {
                                            return checkerReport;
                                        }
                                        try
                                        {
                                            int length = ((Object[]) null).length;
                                            return checkerReport;
                                        }
                                        catch (Throwable throwable)
                                        {
                                            throw throwable;
                                        }
                                    }
                                    int matchState = flowState;
                                    int matchStep = (matchState ^ 0x63) + ((matchState & 0x63) << 1);
                                    flowShadow = matchStep % 128;
                                    int matchParity = matchStep % 2;
                                }
                            }
                            int nextEntryState = flowState;
                            int nextEntryStep = (nextEntryState & 0x11) + (nextEntryState | 0x11);
                            flowShadow = nextEntryStep % 128;
                            int nextEntryParity = nextEntryStep % 2;
                        }
                        // Reached after every JAR entry passed or was skipped; the base code is
                        // unchanged and no path is given.
                        return new FileCheckerReport(
                            originalInXAPK,
                            originalInXAPK,
                            null);
                    }
                }
                // Asset Manifest reading failed, this is a global failure.
                FileCheckerReport checkerReport = new FileCheckerReport(
                    originalInXAPK,
                    ~(originalInXAPK & 6) & (originalInXAPK | 6),
                    null);
                int assetFailStep = flowState + 105;
                flowShadow = assetFailStep % 128;
                int assetFailParity = assetFailStep % 2;
                return checkerReport;
            }
        }
        // JAR Manifest reading failed, this is also a global failure.
        FileCheckerReport checkerReport = new FileCheckerReport(
            originalInXAPK,
            originalInXAPK & ~5 | ~originalInXAPK & 5,
            null);
        int jarFailStep = flowState + 7;
        flowShadow = jarFailStep % 128;
        if ((jarFailStep % 2 == 0 ? 1 : zero) != 0)
        {
            return checkerReport;
        }
        try
        {
            ((FileChecker) null).superHashCode();
            return checkerReport;
        }
        catch (Throwable throwable)
        {
            throw throwable;
        }
    }

    //
    // Manifest loading part.
    //

    /**
     * finds MANIFEST.MF in the APK files and returns its entries.
     * entries are cached in this.jarEntries.
     */
    private Map<String,Attributes> loadJarEntries()
    {
        // Reads lazily: the APK manifest is parsed only while jarEntries is null, and a successful
        // result is kept for the life of the instance.
        int state = flowShadow;
        int next = state + 26 - 1;
        flowState = next % 128;
        int parity = next % 2;
        // 78 is chosen only when nothing is cached, so this branch performs the load.
        if ((jarEntries == null ? 78 : 90) != 90)
        {
            state += 99;
            flowState = state % 128;
            int stateParity = state % 2;
            try
            {
                // An IOException from opening or parsing the APK leaves jarEntries null, so the
                // caller gets null and reports XOR 5; other throwables propagate out of this
                // method.
                jarEntries = loadApkManifest(context).getEntries();
            }
            catch (IOException ignored)
            {
                // The entries stay unset when the manifest can't be read.
            }
        }
        Map<String,Attributes> entries = jarEntries;
        int after = flowShadow;
        int afterNext = (after & 0x7b) + (after | 0x7b);
        flowState = afterNext % 128;
        int afterParity = afterNext % 2;
        return entries;
    }

    /**
     * translates the JAR file resource to actual location
     * and reads the manifest.
     */
    private static Manifest loadApkManifest(Context context)
        throws IOException
    {
        // Gets the APK path through a reflective call on the context, opens that path as a JarFile
        // and returns its manifest. The jar is closed on the success path and when reading the
        // manifest fails. The outer catch rethrows any throwable, checked or not, through
        // sneakyThrow without wrapping it.
        try
        {
            int state = flowState;
            int next = ((state | 0x17) << 1) - (state ^ 0x17);
            flowShadow = next % 128;
            int marker = next % 2 != 0 ? 79 : 37;
            ZipFile openedFile = null;
            if (marker != 37)
            {
                try
                {
                    ((FileChecker) null).superHashCode();
                }
                catch (Throwable throwable)
                {
                    throw throwable;
                }
            }
            String apkPath;
            try
            {
                int argbOffset = -Color.argb(0, 0, 0, 0);
                int pressOffset = -(ViewConfiguration.getLongPressTimeout() >> 16);
                int alphaOffset = -(-Color.alpha(0));
                char mirror = AndroidCharacter.getMirror('0');
                // The class name comes from decodeString. Each argument combines a
                // framework-derived value with a constant using the same add-by-bit-operations
                // identities as the counters.
                Class<?> targetClass = Class.forName(decodeString((argbOffset ^ 0xbe623da6) + ((0xbe623da6 & argbOffset) << 1),
                        (pressOffset & ~0x58) + (pressOffset | 0xffffffa7), ((alphaOffset | 0x68b00d8c) << 1) - (0x68b00d8c ^ alphaOffset),
                        (short) ((mirror & ~0x2f) + (mirror | 0xffffffd0)), (byte) TextUtils.indexOf("", "")));
                long elapsedRealTime = SystemClock.elapsedRealtime();
                int timeSign = -(elapsedRealTime < 0L ? -1 : elapsedRealTime == 0L ? 0 : 1);
                long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
                int zoomSign = -(-(zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1));
                int slopOffset = -(ViewConfiguration.getTouchSlop() >> 8);
                // The method named by decodeString is looked up with no parameter types and
                // invoked on context with no arguments. Its result is cast to String and used as
                // the archive path.
                apkPath = (String) targetClass.getMethod(decodeString(((timeSign | 0xbe623dad) << 1) - (0xbe623dad ^ timeSign),
                        ((zoomSign | 0xffffffa1) << 1) - (zoomSign ^ 0xffffffa1), (slopOffset ^ 0x68b00da2) + ((0x68b00da2 & slopOffset) << 1),
                        (short) Color.blue(0), (byte) Color.alpha(0)), null).invoke(context, null);
            }
            catch (Throwable reason)
            {
                // Unwrapping getCause surfaces the exception thrown inside the invoked method
                // instead of the reflective wrapper; a throwable with no cause is rethrown as it
                // is.
                Throwable cause = reason.getCause();
                if (cause != null)
                {
                    throw cause;
                }
                throw reason;
            }
            Throwable failure;
            // Breaking out of this block means opening or reading failed. failure holds the
            // throwable, and openedFile is set only when the jar had already been opened.
            opened:
            {
                JarFile jar;
                try
                {
                    // If the constructor throws, no file was opened, so there is nothing to close.
                    jar = new JarFile(apkPath);
                }
                catch (Throwable throwable)
                {
                    failure = throwable;
                    break opened;
                }
                Manifest manifest;
                try
                {
                    manifest = jar.getManifest();
                }
                catch (Throwable throwable)
                {
                    failure = throwable;
                    // Recorded so the jar is closed below before the failure is rethrown.
                    openedFile = jar;
                    break opened;
                }
                // getManifest has already read the manifest fully, so the jar can be closed before
                // the manifest is returned.
                jar.close();
                int closeStep = flowShadow + 59;
                flowState = closeStep % 128;
                int closeParity = closeStep % 2;
                return manifest;
            }
            if (openedFile != null)
            {
                openedFile.close();
            }
            throw failure;
        }
        catch (Throwable undeclared)
        {
            // The type variable of sneakyThrow is inferred as an unchecked type here, so checked
            // throwables leave this method unwrapped; an IOException still reaches the catch in
            // loadJarEntries.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * finds MANIFEST.MF in the assets and returns its entries.
     * entries are cached in this.assetEntries.
     */
    private Map<String,Attributes> loadAssetEntries()
    {
        // Follows the same lazy pattern as loadJarEntries: a cached map is returned directly, and
        // otherwise the asset copy is parsed and cached. On IOException assetEntries stays null,
        // and the next call tries again.
        int state = flowShadow;
        int next = (state & 0x53) + (state | 0x53);
        flowState = next % 128;
        cached:
        {
            if ((next % 2 == 0 ? 43 : 29) != 29)
            {
                Map<String,Attributes> current = assetEntries;
                int zero = 0;
                int missing;
                try
                {
                    int trap = 68 / 0;
                    missing = current == null ? 1 : zero;
                }
                catch (Throwable throwable)
                {
                    throw throwable;
                }
                if (missing != 1)
                {
                    break cached;
                }
            }
            else if ((assetEntries == null ? 92 : 56) == 56)
            {
                // An existing cache skips the read entirely.
                break cached;
            }
            try
            {
                // IOException from readAssetManifest, for example when the asset is absent, is
                // caught below and leaves the cache empty.
                assetEntries = readAssetManifest(context).getEntries();
            }
            catch (IOException ignored)
            {
                break cached;
            }
            int loadedStep = flowState + 49;
            flowShadow = loadedStep % 128;
            int loadedParity = loadedStep % 2;
        }
        Map<String,Attributes> entries = assetEntries;
        int endStep = flowShadow + 39;
        flowState = endStep % 128;
        int endParity = endStep % 2;
        return entries;
    }

    /**
     * Opens MANIFEST.MF from the app's assets and parses it. The finally block closes the stream
     * even when parsing throws.
     */
    private static Manifest readAssetManifest(Context context)
        throws IOException
    {
        // AssetManager.open throws IOException when no asset has this name.
        InputStream stream = context.getAssets().open("MANIFEST.MF");
        Manifest manifest;
        try
        {
            manifest = new Manifest(stream);
        }
        finally
        {
            stream.close();
        }
        int step = flowState + 55;
        flowShadow = step % 128;
        int parity = step % 2;
        return manifest;
    }

    /**
     * Builds a string from the table. The character count is encodedLength plus lengthBias, or a
     * table value when that sum is -1. The first character is firstChar plus charBase, and each
     * later one adds (table entry + delta) XOR xorKey to the previous character. A count of zero
     * or less produces an empty string.
     */
    private static String decodeString(int firstChar, int encodedLength, int offset, short delta, byte xorKey)
    {
        StringBuilder builder = new StringBuilder();
        int bias = lengthBias;
        int length = encodedLength + bias;
        int lengthFromTable;
        if (length == -1)
        {
            lengthFromTable = 1;
        }
        else
        {
            lengthFromTable = 0;
        }
        // When the count comes from the table, the slot at valuesOffset + offset holds it, and the
        // start position computed below moves one index higher to account for it.
        if (lengthFromTable != 0)
        {
            int tableStep = flowState + 21;
            flowShadow = tableStep % 128;
            int tableParity = tableStep % 2;
            byte[] table = values;
            // The byte table is used whenever values is non-null; shortValues is read only when
            // values is null.
            if ((table != null ? 0 : 1) != 1)
            {
                // The byte cast keeps the count within -128 to 127, so a larger sum wraps and may
                // become non-positive, which yields an empty string.
                length = (byte) (table[valuesOffset + offset] + bias);
            }
            else
            {
                length = (short) (shortValues[valuesOffset + offset] + bias);
            }
        }
        if (length > 0)
        {
            // Starts at offset + length - 2 + valuesOffset and reads length - 1 entries, moving
            // down one index for each character after the first.
            int position = offset + length - 2 + valuesOffset + (lengthFromTable != 0 ? 1 : 0);
            char current = (char) (firstChar + charBase);
            builder.append(current);
            for (int index = 1; index < length; index++)
            {
                byte[] byteTable = values;
                int nextPosition;
                short increment;
                if ((byteTable != null ? 1 : 0) != 1)
                {
                    short[] shortTable = shortValues;
                    nextPosition = position - 1;
                    increment = (short) (shortTable[position] + delta);
                }
                else
                {
                    nextPosition = position - 1;
                    increment = (byte) (byteTable[position] + delta);
                }
                // The compound assignment narrows back to char, so the running value wraps modulo
                // 65536.
                current += increment ^ xorKey;
                position = nextPosition;
                builder.append(current);
            }
        }
        String result = builder.toString();
        int endStep = flowState + 51;
        flowShadow = endStep % 128;
        if (endStep % 2 != 0)
        {
            try
            {
                int trap = ((Object[]) null).length;
                return result;
            }
            catch (Throwable throwable)
            {
                throw throwable;
            }
        }
        return result;
    }

    /**
     * The cast to the type variable is unchecked, so nothing is checked at runtime and the
     * original throwable is thrown as it is. The RuntimeException return type only lets callers
     * write throw at the call site; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Returns the identity-based hash code from Object, ignoring any override.
     */
    private int superHashCode()
    {
        return super.hashCode();
    }
}
