/*
 * Frees storage by deleting folder contents, and measures folders by summing their sizes. delete
 * and deleteContents call each other to walk a folder tree depth-first, removing children before
 * their parent.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Deletes and measures the app's cache folders and downloaded packages (settings' clear rows).
 */
public class FileDeleter {

    /**
     * Empties the app's internal cache folder; the folder itself stays.
     */
    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /**
     * Empties the app's cache folders on external storage; the folders themselves stay.
     */
    public static void clearCacheDirs(Context context) {
        // getExternalCacheDirs gives one folder per storage volume; a null entry is passed on and
        // skipped by deleteContents.
        File[] dirs = context.getExternalCacheDirs();
        if (dirs != null) {
            for (File dir : dirs) {
                deleteContents(dir);
            }
        }
    }

    /**
     * Deletes the folder at path with all it holds; a missing folder is left as it is.
     */
    public static void deleteFolder(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    /**
     * Deletes the downloaded installation packages (.apk) in the download folder.
     */
    public static void deleteApkFiles() {
        // Only the top level of the download folder is scanned, and the name test ignores case, so
        // .APK files are deleted too.
        File[] files = new File(AppSettings.getInstance().getDownloadPath()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".apk")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Bytes held by a file, or by a folder and everything under it; 0 for null or a missing file.
     */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null when a folder can't be listed, and such a folder then counts as 0
        // bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    private static void delete(File file) {
        // A folder is emptied first because File.delete removes only empty folders. Failures are
        // ignored, so part of a tree can remain.
        if (file.isDirectory()) {
            deleteContents(file);
        }
        file.delete();
    }
}
