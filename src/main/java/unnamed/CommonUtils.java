/*
 * Stateless static helpers. Most reach resources and system services through the application
 * instance from AppContext, so they need it to exist; dpToPxDefault and the Context-taking
 * overloads do not. File helpers take plain paths or uri strings, resolving uris through
 * parseUriToFile. All stream copying goes through copyStream, which closes both streams.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Process;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.netease.bluebox.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Unit, text, keyboard and file helpers shared by the whole app.
 */
public class CommonUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    // ---- units ----

    public static int dpToPx(float dp) {
        return dpToPx(AppContext.getInstance(), dp);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel, e.g. 10dp at density 2.75 is 27.5, which becomes 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Uses the system display metrics, so it works before the application object exists.
     */
    public static int dpToPxDefault(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    public static int spToPx(float sp) {
        // Scales by the user's font size setting as well as density, unlike dpToPx.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                AppContext.getInstance().getResources().getDisplayMetrics()));
    }

    public static float getScreenDensity() {
        return AppContext.getInstance().getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth() {
        return AppContext.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return AppContext.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    // ---- keyboard ----

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Posted, so it also works for a view that is not laid out yet (called from onCreate).
     */
    public static void showSoftInput(final View view) {
        if (view == null) {
            return;
        }
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(view);
            }
        }, 200);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Works through the window token, so any view attached to the same window will do.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ---- text ----

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isListEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmail(String s) {
        // Surrounding spaces are trimmed before matching, and null is never an email.
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    public static String stripLineBreaks(String s) {
        // Removes CR and LF separately, so both "\r\n" and lone breaks vanish, e.g. "a\r\nb"
        // becomes "ab".
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }

    /**
     * Counts from a thousand up in one decimal with a unit: 1234 -> "1.2k", 12345 -> "1.2w" (万);
     * smaller counts as they are.
     */
    public static String formatCount(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 10000) {
            // For example, 1234 / 1000f = 1.234, which formats to "1.2" and gives "1.2k"; 2000
            // gives "2.0", trimmed to "2k".
            return trimZero(String.format(Locale.US, "%.1f", count / 1000f)) + "k";
        }
        // Rounding can carry over, e.g. 99999 / 10000f = 9.9999 formats to "10.0" and gives "10w".
        // Millions stay in this unit too: 1234567 gives "123.5w".
        return trimZero(String.format(Locale.US, "%.1f", count / 10000f)) + "w";
    }

    private static String trimZero(String s) {
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Seconds left as the largest whole unit: "2天", "5小时", "12分钟", "30秒".
     */
    public static String formatDuration(long seconds) {
        if (seconds >= 86400) {
            // Integer division floors each unit, e.g. 100000 seconds is about 1.16 days and shows
            // "1天".
            return seconds / 86400 + "天";
        }
        if (seconds >= 3600) {
            return seconds / 3600 + "小时";
        }
        if (seconds >= 60) {
            return seconds / 60 + "分钟";
        }
        // Negative input is clamped to "0秒".
        return Math.max(seconds, 0) + "秒";
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe; it uses
        // the device locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * "刚刚", "5分钟前", "3小时前", "昨天 HH:mm", then "MM-dd" in this year, else "yyyy-MM-dd".
     */
    public static String formatRelativeTime(Date date) {
        // Elapsed milliseconds decide the first two bands, e.g. 150000 / 60000 = 2 gives "2分钟前".
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff < 3600 * 1000L) {
            return diff / (60 * 1000L) + "分钟前";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Hours are shown only for times under 24 hours old that fall on today's day of year. For
        // example, 23:00 seen at 01:00 is two hours old but goes to the yesterday branch and shows
        // "昨天 23:00".
        if (diff < 24 * 3600 * 1000L && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return diff / (3600 * 1000L) + "小时前";
        }
        Calendar yesterday = Calendar.getInstance();
        // Yesterday is found by calendar arithmetic, so it also works across a month or year
        // boundary.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return "昨天 " + formatDate(date, "HH:mm");
        }
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            return formatDate(date, "MM-dd");
        }
        return formatDate(date, "yyyy-MM-dd");
    }

    /**
     * Bytes as "512B", "1.5K", "23.4M", "1.2G".
     */
    public static String formatFileSize(long size) {
        // Each step divides by its unit, e.g. 1536 / 1024f = 1.5 gives "1.5K". Unlike formatCount,
        // a trailing ".0" is kept.
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fK", size / 1024f);
        }
        if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", size / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.1fG", size / (1024f * 1024f * 1024f));
    }

    public static String md5Hex(String s) {
        try {
            // Hashes the text's UTF-8 bytes; the IOException catch covers an unsupported encoding,
            // which yields an empty string.
            return md5HexBytes(s.getBytes("UTF-8"));
        } catch (IOException e) {
            return "";
        }
    }

    public static String md5HexBytes(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 32
                // characters for the 16-byte digest.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static List<String> getStackTraceLines(Throwable error, int max) {
        List<String> lines = new ArrayList<>();
        lines.add(error.toString());
        StackTraceElement[] trace = error.getStackTrace();
        // The first line is error.toString(), so at most max - 1 frames follow: max 5 gives the
        // message and four frames, and a max below 2 gives the message alone.
        for (int i = 0; i < trace.length && lines.size() < max; i++) {
            lines.add(trace[i].toString());
        }
        return lines;
    }

    // ---- app ----

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 stands for package info that could not be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // A missing package and a null versionName both give an empty string.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        Context context = AppContext.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getCurrentProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process's pid among the running processes. If none matches or the list is
        // unavailable, it falls back to the package name, which is the main process name by
        // default.
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    // ---- files ----

    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        // True when the folder already exists or was created with any missing parents. False when
        // the path is a file or creation failed.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void makeDirs(String path) {
        ensureDirectory(path);
    }

    public static File parseUriToFile(String uri) {
        if (isEmpty(uri)) {
            return null;
        }
        String path = Uri.parse(uri).getPath();
        return path == null ? null : new File(path);
    }

    public static File getFile(String uri) {
        return parseUriToFile(uri);
    }

    public static File uriToFile(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A uri with no scheme is treated like a plain path.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath() == null ? null : new File(uri.getPath());
        }
        // A content uri is copied into the cache folder, so callers get a real file.
        Context context = AppContext.getInstance();
        // The copy is named from the uri string's hash, so the same uri lands on the same cache
        // file and overwrites the previous copy.
        File out = new File(context.getCacheDir(), "uri_" + Math.abs(uri.toString().hashCode()));
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // copyStream closes both streams itself; the finally covers the case where the output
            // file cannot be opened and copyStream never runs.
            copyStream(in, new FileOutputStream(out));
            return out;
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean fileExists(String uri) {
        File file = parseUriToFile(uri);
        return file != null && file.exists();
    }

    public static long getFileSize(String uri) {
        File file = parseUriToFile(uri);
        // Returns 0 both when there is no uri and, through File.length, when the file is missing.
        return file == null ? 0 : file.length();
    }

    public static boolean deleteFileUri(String uri) {
        File file = parseUriToFile(uri);
        // True when there is nothing to delete, so false means only that an existing file could
        // not be removed.
        return file == null || !file.exists() || file.delete();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public static String getFileName(String path) {
        int i = path.lastIndexOf(File.separatorChar);
        // Returns everything after the last separator, or the whole string when there is none;
        // "/a/b/" gives an empty name.
        return i < 0 ? path : path.substring(i + 1);
    }

    /**
     * The parent folder with a trailing separator, e.g. "/a/b/c.apk" -> "/a/b/".
     */
    public static String getParentDirPath(String path) {
        int i = path.lastIndexOf(File.separatorChar);
        return i < 0 ? "" : path.substring(0, i + 1);
    }

    public static void copyFile(File src, File dst) throws IOException {
        copyStream(new FileInputStream(src), new FileOutputStream(dst));
    }

    public static byte[] uriToJpegBytes(Uri uri) {
        InputStream in = null;
        try {
            in = AppContext.getInstance().getContentResolver().openInputStream(uri);
            // Any decodable image is re-encoded as JPEG at quality 90, whatever its original
            // format. Returns null when the stream cannot be decoded.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The app's download folder on every mounted storage volume.
     */
    public static List<String> getAvailableDownloadDirs(Context context) {
        List<String> dirs = new ArrayList<>();
        // getExternalFilesDirs returns a null entry for a volume that is not available, hence the
        // skip.
        for (File f : context.getExternalFilesDirs(null)) {
            if (f == null) {
                continue;
            }
            String p = f.getAbsolutePath();
            int i = p.indexOf("/Android/");
            // The storage root is the part before "/Android/", e.g.
            // "/storage/emulated/0/Android/data/..." gives "/storage/emulated/0". A path without
            // that part is used whole.
            String root = i > 0 ? p.substring(0, i) : p;
            String dir = root + ConfigManager.downloadPath;
            // Duplicates are skipped, so entries that resolve to the same root yield one folder.
            if (!dirs.contains(dir)) {
                dirs.add(dir);
            }
        }
        return dirs;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            // Both streams are closed here even when reading or writing throws, so callers must
            // not reuse them.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
