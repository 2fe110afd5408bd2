package com.jalvetro.dexguard.runtime.detection;

import java.io.File;
import java.io.FileFilter;

/**
 * This filter will accept only directories.
 */
final class DirectoryFilter implements FileFilter {

    private static int flowShadow;
    private static int flowState = 1;

    /**
     * If the given file is a directory, this function will return true.
     * @param file Either a {@link File} object denoting a directory
     *            (containing directories or other files) or a regular file.
     * @return {@code true} if the given file is a directory, otherwise
     *         {@code false}.
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public final boolean accept(File file) {
        int step = flowShadow + 117;
        flowState = step % 128;
        int parity = step % 2;
        // A null file fails here with NullPointerException, because the method does not guard
        // against it.
        boolean directory = file.isDirectory();
        int after = flowShadow + 60 - 1;
        flowState = after % 128;
        if ((after % 2 == 0 ? 47 : 90) != 47) {
            return directory;
        }
        try {
            ((DirectoryFilter) null).superHashCode();
            return directory;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
