/*
 * Decides whether the running process matches a decoded marker. It first asks a reflectively
 * loaded class for a name, and if that yields null or no match it reads a per-process file whose
 * path is built around the pid. Every class name, method name, path part and marker comes from
 * decodeString, which maps codes through cipherChars minus cipherKey. Static sequence and counter
 * are updated with sums written in bitwise forms, and their parity chooses between alternative
 * decodes. A reflection or file failure yields null, so the check falls through and finally
 * reports false.
 */
package com.jalvetro.dexguard.runtime.detection;

import android.media.AudioTrack;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

/**
 * Identifies whether the current process is the root detection process.
 */
public class DexGuardServiceIdentifier
{

    /**
     * Selects char mode in decodeString when decodeEnabled is false.
     */
    static private boolean decodeFlag      = true;
    static private int     sequence        = 0;
    static private boolean decodeEnabled = true;
    static private int     counter         = 0x1;
    private static char[] cipherChars = {};
    /**
     * Subtracted from every looked-up table char, so a table char of 340 decodes to 100.
     */
    private static int     cipherKey   = 0xf0;

    /**
     * Loads a class by a decoded name and calls one of its static no-argument methods, whose name
     * depends on the SDK level and, from SDK 18 up, on the parity of sequence + 13; any exception,
     * including a non-String result, leaves the return value null.
     */
    private static String loadDetectionName() {
        int start = counter;
        int step = (start & 0x7b) + (start | 0x7b);
        sequence = step % 128;
        int parity = step % 2;
        String str = null;
        try {
            Class<?> heuristicDetectorClass = Class.forName(decodeString(128 - ~TextUtils.indexOf("", '0', 0) - 1, null, null, ""));
            String methodName;
            if (Build.VERSION.SDK_INT < 18) {
                methodName = decodeString(127 - ~-TextUtils.indexOf("", "") - 1, null, null, "");
                int current = counter;
                int updated = (current ^ 0x53) + ((current & 0x53) << 1);
                sequence = updated % 128;
                int updatedParity = updated % 2;
            } else {
                int updated = sequence + 13;
                counter = updated % 128;
                int updatedParity = updated % 2;
                if (updatedParity != 0) {
                    int length = -TextUtils.lastIndexOf("", '0', 0, 0);
                    // (x ^ k) + ((x & k) << 1) equals x + k, so the length is length + 126.
                    methodName = decodeString((length ^ 0x7e) + ((length & 0x7e) << 1), null, null, "");
                } else {
                    methodName = decodeString(10 << TextUtils.lastIndexOf("", '5', 1, 1), null, null, "");
                }
            }
            str = (String) heuristicDetectorClass.getDeclaredMethod(methodName).invoke(null);
            int current = counter;
            int updated = ((current | 1) << 1) - (current ^ 1);
            sequence = updated % 128;
            int updatedParity = updated % 2;
        } catch (Exception e) {
            // The name stays null when it cannot be loaded.
        }
        int last = sequence;
        int next = ((last | 9) << 1) - (last ^ 9);
        counter = next % 128;
        int nextParity = next % 2;
        return str;
    }

    /**
     * Reads the file at decoded prefix + pid + decoded suffix and returns all its lines joined;
     * null if opening or reading fails.
     */
    private static String readProcFile() {
        String str = null;
        try {
            int myPid = android.os.Process.myPid();
            // (d & 0x7f) + (d | 0x7f) equals d + 127, so a dead char of 0 gives length 127;
            // getPackedPositionGroup(0L) is 0, giving the suffix length 127 too.
            int deadChar = -(-KeyEvent.getDeadChar(0, 0));
            File file = new File(new StringBuilder()
                    .append(decodeString((deadChar & 0x7f) + (deadChar | 0x7f), null, null, ""))
                    .append(myPid)
                    .append(decodeString(ExpandableListView.getPackedPositionGroup(0L) + 127, null, null, ""))
                    .toString());
            Scanner localObject = new Scanner(file);
            int current = sequence;
            int updated = ((current | 0x73) << 1) - (current ^ 0x73);
            counter = updated % 128;
            int updatedParity = updated % 2;
            String text = "";
            // Lines are joined with no separator, so a marker split across two lines still
            // matches.
            while (localObject.hasNextLine())
            {
                text = text + localObject.nextLine();
            }
            localObject.close();
            int latest = sequence;
            int next = (latest ^ 0x27) + ((latest & 0x27) << 1);
            counter = next % 128;
            int nextParity = next % 2;
            str = text;
        }
        catch (Exception ex) {
            // The content stays null when the file cannot be read.
        }
        int last = counter;
        int step = ((last | 0x3d) << 1) - (last ^ 0x3d);
        sequence = step % 128;
        int parity = step % 2;
        return str;

    }

    /**
     * Returns whether the current process is the root detection process.
     */
    public static boolean isRootDetectionProcess() throws UnsupportedEncodingException
    {
        int start = counter;
        int step = (start & 0xf) + (start | 0xf);
        sequence = step % 128;
        int parity = step % 2;
        // A null name skips straight to the file check.
        String str = loadDetectionName();
        boolean checkdone = false;
        if (str != null)
        {
            int previous = sequence;
            int updated = (previous & 0x2f) + (previous | 0x2f);
            counter = updated % 128;
            int updatedParity = updated % 2;
            // getDefaultSize(0, 0) returns the given size 0 for an unspecified spec, so the marker
            // is decoded with length 127.
            checkdone = str.contains(decodeString(127 - View.getDefaultSize(0, 0), null, null, "").intern());
            int next = counter + 114 - 1;
            sequence = next % 128;
            int nextParity = next % 2;
        }
        // The file is read only when the first check found no match.
        if (!checkdone)
        {
            int previous = sequence;
            int updated = ((previous | 1) << 1) - (previous ^ 1);
            counter = updated % 128;
            int updatedParity = updated % 2;
            str = readProcFile();
            if(str != null) {
                int latest = counter;
                int next = (latest ^ 0x5f) + ((latest & 0x5f) << 1);
                sequence = next % 128;
                int nextParity = next % 2;
                float minVolume = AudioTrack.getMinVolume();
                // volumeSign is the sign of getMinVolume; at 0 the length is 127 - ~0 - 1 = 127,
                // the same as the first marker.
                int volumeSign = minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1;
                checkdone = str.contains(decodeString(127 - ~-(-volumeSign) - 1, null, null, "").intern());
            }
        }
        return checkdone;
    }

    /**
     * Decodes a string through the cipher table, using the bytes of the given text,
     * its characters or the given codes, each shifted by the given offset.
     */
    private static String decodeString(int cipherLen, int[] codes, String str, String charsetName) throws UnsupportedEncodingException
    {
        byte[] bytes = null;
        // Byte mode reads these bytes, so charsetName must be non-null whenever decodeEnabled is
        // true.
        if(charsetName != null)
        {
            bytes = charsetName.getBytes("");
            int step = counter + 29;
            sequence = step % 128;
            int parity = step % 2;
        }
        char[] chars = str != null ? str.toCharArray() : null;
        final char[] cipherChars = DexGuardServiceIdentifier.cipherChars;
        final int cipherKey = DexGuardServiceIdentifier.cipherKey;
        int i = 0;
        // decodeEnabled starts true and is not reassigned in this class, so calls take the byte
        // branch; the later branches need str or codes respectively.
        if (decodeEnabled)
        {
            int step = sequence + 29;
            counter = step % 128;
            int parity = step % 2;
            int byteLen = bytes.length;
            char[] decoded = new char[byteLen];
            while (i < byteLen)
            {
                int next = counter + 103;
                sequence = next % 128;
                if (next % 2 != 0)
                {
                    // On an odd step the index and divisions differ and i advances by 15, leaving
                    // skipped slots as zero chars.
                    decoded[i] = (char)(cipherChars[bytes[(byteLen << 1) * i] / cipherLen] / cipherKey);
                    i += 15;
                    continue;
                }
                // Bytes are read from last to first, so output char i comes from byte len-1-i;
                // each byte plus cipherLen indexes cipherChars, and cipherKey is subtracted.
                decoded[i] = (char)(cipherChars[bytes[byteLen - 1 - i] + cipherLen] - cipherKey);
                i++;
            }
            return new String(decoded);
        }
        if(decodeFlag)
        {
            int cipherBytesLen = chars.length;
            char[] decoded = new char[cipherBytesLen];
            while (i < cipherBytesLen)
            {
                // Same reversed mapping as the byte branch, but subtracting cipherLen from each
                // source char.
                decoded[i] = (char)(cipherChars[chars[cipherBytesLen - 1 - i] - cipherLen] - cipherKey);
                i++;
                int next = sequence + 125;
                counter = next % 128;
                int parity = next % 2;
            }
            return new String(decoded);
        }
        // Last mode: maps codes with the same reversed lookup, without counter updates.
        int offsetIndex = codes.length;
        char[] decoded = new char[offsetIndex];
        for (; i < offsetIndex; i++)
        {
            decoded[i] = (char)(cipherChars[codes[offsetIndex - 1 - i] - cipherLen] - cipherKey);
        }
        return new String(decoded);
    }
}
