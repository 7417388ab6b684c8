/*
 * Gathers device facts for reporting: build constants, ABIs, display metrics, telephony
 * identifiers, system features, GL ES limits and total memory, each read through a static getter.
 * The text getters pass every value through orUnknown, so callers always get a non-empty string.
 * Most of them also wrap their probe in try/catch, so a failing system call yields "Unknown" too.
 * System services come from the AppContext singleton, which must exist before any getter that is
 * not Build-only runs. The only shared state is the lazily created instance and the cached maximum
 * texture size.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES10;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.netease.bluebox.AppContext;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.microedition.khronos.opengles.GL10;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceInfo {

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static DeviceInfo instance = null;
    /**
     * Cached GL_MAX_TEXTURE_SIZE. 0 means not yet queried, so a query that returns 0 is repeated
     * on the next call.
     */
    private static int maxTextureSize = 0;

    /**
     * Maps null and empty strings to "Unknown" and returns anything else unchanged.
     */
    public static String orUnknown(String value) {
        if (CommonUtils.isEmpty(value)) {
            return "Unknown";
        } else {
            return value;
        }
    }

    // BOARD
    public static String getBoard() {
        return orUnknown(Build.BOARD);
    }

    // CPU_ABI
    public static String getCpuAbi() {
        return orUnknown(Build.CPU_ABI);
    }

    // CPU_ABI2
    public static String getCpuAbi2() {
        return orUnknown(Build.CPU_ABI2);
    }

    // SUPPORTED_ABIS
    public static String getSupportedAbis() {
        // Joins the ABI list with commas; e.g. arm64-v8a and armeabi-v7a give
        // "arm64-v8a,armeabi-v7a". Before Lollipop it joins the two older ABI fields, each already
        // defaulted to Unknown, so that branch never ends empty. An empty array or a thrown
        // exception leaves "", which becomes Unknown.
        String result = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String SUPPORTED_ABIS[] = Build.SUPPORTED_ABIS;
                if (null != SUPPORTED_ABIS) {
                    for (int i = 0; i < SUPPORTED_ABIS.length; i++) {
                        result += SUPPORTED_ABIS[i];
                        if (i < SUPPORTED_ABIS.length - 1) {
                            result += ",";
                        }
                    }
                }
            } else {
                result = getCpuAbi() + "," + getCpuAbi2();
            }
        } catch (Exception e) {
        }
        return orUnknown(result);
    }

    // MANUFACTURER
    public static String getManufacturer() {
        return orUnknown(Build.MANUFACTURER);
    }

    public static String getDevice() {
        return orUnknown(Build.DEVICE);
    }

    // DISPLAY
    public static String getDisplayId() {
        return orUnknown(Build.DISPLAY);
    }

    // FINGERPRINT
    public static String getFingerprint() {
        return orUnknown(Build.FINGERPRINT);
    }

    // HARDWARE
    public static String getHardware() {
        return orUnknown(Build.HARDWARE);
    }

    // ID
    public static String getBuildId() {
        return orUnknown(Build.ID);
    }

    // ANDROID_ID
    public static String getAndroidId() {
        String value = null;
        try {
            // Any exception from the resolver lookup leaves value null, which becomes Unknown.
            value = Settings.Secure.getString(AppContext.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return orUnknown(value);
    }

    public void noOp() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    // System Environment
    public static String getVmName() {
        String value = null;
        try {
            value = System.getProperty("java.vm.name");
        } catch (Exception e) {
        }
        return orUnknown(value);
    }

    public static String getOsArch() {
        String value = null;
        try {
            value = System.getProperty("os.arch");
        } catch (Exception e) {
        }
        return orUnknown(value);
    }

    public static String getModel() {
        return orUnknown(Build.MODEL);
    }

    /**
     * Has no try/catch, so a failure here reaches the caller. reqGlEsVersion packs the major
     * version into the upper 16 bits and the minor into the lower 16, e.g. 0x00030001 for 3.1.
     */
    public static int getGlEsVersionCode() {
        final ActivityManager activityManager = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        return configurationInfo.reqGlEsVersion;
    }

    /**
     * Returns the same version as getGlEsVersionCode in text form, such as "3.1", and maps
     * failures to Unknown.
     */
    public static String getGlEsVersion() {
        String value = null;
        try {
            final ActivityManager activityManager = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            value = configurationInfo.getGlEsVersion();
        } catch (Exception e) {
        }
        return orUnknown(value);
    }

    public static String getProduct() {
        return orUnknown(Build.PRODUCT);
    }

    // screen
    public static int getDensityDpi() {
        // Reads the default display's metrics afresh on every call; getDensityDpiText catches any
        // failure.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }

    public static String getDensityDpiText() {
        String value = null;
        try {
            value = Integer.toString(getDensityDpi());
        } catch (Exception e) {
        }
        return orUnknown(value);
    }

    /**
     * Diagonal size from pixel dimensions and physical dpi, divided in float because dpi is a
     * PointF. For 1080x1920 pixels at 440 dpi on both axes, the sides are 2.45 and 4.36 inches,
     * and sqrt(6.02 + 19.04) is about 5.01. It uses getScreenSize, so on newer releases the
     * navigation bar area is counted.
     */
    public static double getScreenInches() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        Point sizePixels = getScreenSize();
        PointF dpi = DeviceInfo.getPhysicalDpi();

        double xInches = sizePixels.x / dpi.x;
        double yInches = sizePixels.y / dpi.y;
        return Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2));
    }

    public static String getScreenInchesText() {
        String value = null;
        try {
            value = Double.toString(getScreenInches());
        } catch (Exception e) {
        }
        return orUnknown(value);
    }

    public static float getDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    public static String getDensityText() {
        String value = null;
        try {
            value = Float.toString(getDensity());
        } catch (Exception e) {
        }
        return orUnknown(value);
    }

    /**
     * xdpi and ydpi are the physical pixels per inch along each axis as the display reports them,
     * and can differ from densityDpi.
     */
    public static PointF getPhysicalDpi() {
        PointF dpi = new PointF();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        dpi.x = metrics.xdpi;
        dpi.y = metrics.ydpi;
        return dpi;
    }

    public static Point getScreenSize() {
        Point result = new Point();
        WindowManager wm = (WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(result); // Includes navigation bar
        } else {
            display.getSize(result); // Doesn't include navigation bar
        }
        return result;
    }

    public static int getScreenLayout() {
        // Keeps only the size bits of screenLayout, which gives one of the Configuration
        // SCREENLAYOUT_SIZE values such as SCREENLAYOUT_SIZE_NORMAL, or
        // SCREENLAYOUT_SIZE_UNDEFINED.
        return AppContext.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static String getScreenLayoutText() {
        String value = null;
        try {
            value = Integer.toString(getScreenLayout());
        } catch (Exception e) {
        }
        return orUnknown(value);
    }

    public static String getScreenSizeText() {
        String value = null;
        try {
            Point screenSize = getScreenSize();
            // Formats width*height, e.g. "1080*1920".
            value = screenSize.x + "*" + screenSize.y;
        } catch (Exception e) {
        }
        return orUnknown(value);
    }

    // SDK_INT
    public static String getSdkVersion() {
        // Integer.toString never yields an empty string, so the Unknown fallback never applies
        // here.
        return orUnknown(Integer.toString(Build.VERSION.SDK_INT));
    }

    public static String getDeviceId() {
        String deviceId = "";

        try {
            // Any exception, such as one thrown when the phone-state permission is missing, leaves
            // the empty default, which becomes Unknown.
            TelephonyManager tm = (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                if (tm.getDeviceId() != null) {
                    deviceId = tm.getDeviceId();
                }
            }
        } catch (Exception e) {
        }
        return orUnknown(deviceId);
    }

    public static String getSubscriberId() {
        String subscriberId = "";

        try {
            TelephonyManager tm = (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // The subscriber id is read only when getDeviceId returns non-null; otherwise the
                // result is Unknown.
                if (tm.getDeviceId() != null) {
                    subscriberId = tm.getSubscriberId();
                }
            }
        } catch (Exception e) {
        }
        return orUnknown(subscriberId);
    }

    // SYSTEM_FEATURES
    public static String getSystemFeatures() {
        // Builds a space-separated list with a trailing space, e.g. "a b " for two features.
        // Entries with a null or empty name are skipped, and a list that ends up empty becomes
        // Unknown.
        String result = "";
        try {
            FeatureInfo[] featureInfos = AppContext.getInstance().getPackageManager().getSystemAvailableFeatures();
            if (null != featureInfos) {
                for (FeatureInfo info : featureInfos) {
                    if (null != info && null != info.name && !info.name.isEmpty()) {
                        result += info.name;
                        result += " "; // use space as separator
                    }
                }
            }
        } catch (Exception e) {
        }
        return orUnknown(result);
    }

    // SERIAL
    public static String getSerial() {
        return orUnknown(Build.SERIAL);
    }

    // MemTotal
    public static String getMemTotal() {
        String value = null;
        RandomAccessFile reader = null;
        try {
            String load = null;
            // Relies on MemTotal being the first line of /proc/meminfo. The label and all
            // whitespace are removed, so "MemTotal:  3882748 kB" becomes "3882748kB". Only
            // IOException is caught.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            load = load.replace("MemTotal:", "");
            load = load.replaceAll("\\s+", "");
            value = load;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return orUnknown(value);
    }

    /**
     * Queries through the GL10 handle the caller passes, which must belong to a current context.
     * It fills the cache only while it is still 0, so it never replaces an earlier non-zero value.
     */
    public static void cacheMaxTextureSize(GL10 gl) {
        // GL_MAX_TEXTURE_SIZE
        final int GL_MAX_TEXTURE_SIZE = 3379;

        if (maxTextureSize == 0) {
            final int[] buffer = new int[1];
            gl.glGetIntegerv(GL_MAX_TEXTURE_SIZE, buffer, 0);
            maxTextureSize = buffer[0];
        }
    }

    public static int getMaxTextureSize() {
        // GL_MAX_TEXTURE_SIZE
        final int GL_MAX_TEXTURE_SIZE = 3379;

        // Falls back to the static GLES10 binding, which reads from whatever GL context is current
        // on the calling thread.
        if (maxTextureSize == 0) {
            // Not cached yet, query it through GLES10
            final int[] buffer = new int[1];
            GLES10.glGetIntegerv(GL_MAX_TEXTURE_SIZE, buffer, 0);
            maxTextureSize = buffer[0];
        }
        return maxTextureSize;
    }

    public static String getMaxTextureSizeText() {
        return orUnknown(Integer.toString(getMaxTextureSize()));
    }
}
