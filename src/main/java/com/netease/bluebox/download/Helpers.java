/*
 * Answers free-space queries for paths that may not exist yet by first walking up to the nearest
 * existing directory.
 */
package com.netease.bluebox.download;

import android.os.StatFs;

import java.io.File;

/**
 * Free-space helpers for the download code.
 */
public class Helpers {

    /**
     * StatFs for the nearest existing directory of the path (the path itself may not exist yet).
     */
    public static StatFs createStatFs(String path) {
        return new StatFs(existingDir(new File(path)).getAbsolutePath());
    }

    public static long getAvailableBytes(StatFs stat) {
        // Both factors are long, so large volumes do not overflow the product.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * Bytes free for this app on the volume that holds the file or directory, or that would hold
     * it once created.
     */
    public static long getAvailableBytes(File file) {
        return existingDir(file).getUsableSpace();
    }

    private static File existingDir(File file) {
        File dir = file.getAbsoluteFile();
        // Walks up parents until one is a directory; the path is made absolute first so the walk
        // can reach the root, and the filesystem root is used when no parent exists.
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        return dir == null ? new File("/") : dir;
    }
}
