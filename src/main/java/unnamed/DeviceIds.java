/*
 * Supplies identifiers for the device and the subscriber, read from the telephony service. When
 * that value is unavailable, it falls back to a freshly generated token. The token packs the
 * clock, nanoTime and two random ints into 16 bytes through ByteUtils, then Base64-encodes them.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.Random;

public class DeviceIds {

    public static final String generateUuid() {
        int i1 = (int) (System.currentTimeMillis() / 1000L);
        int i2 = (int) System.nanoTime();
        int i3 = new Random().nextInt();
        int i4 = new Random().nextInt();
        byte[] bs1 = ByteUtils.toBytes(i1);
        byte[] bs2 = ByteUtils.toBytes(i2);
        byte[] bs3 = ByteUtils.toBytes(i3);
        byte[] bs4 = ByteUtils.toBytes(i4);
        byte[] bs = new byte[16];
        System.arraycopy(bs1, 0, bs, 0, 4);
        System.arraycopy(bs2, 0, bs, 4, 4);
        System.arraycopy(bs3, 0, bs, 8, 4);
        System.arraycopy(bs4, 0, bs, 12, 4);
        // Flag 2 is Base64.NO_WRAP. The 16 bytes always encode to 24 characters ending in "==",
        // not to the dashed UUID format.
        return Base64.encodeToString(bs, 2);
    }

    public static String getDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Any exception here, such as a SecurityException when the permission is
                    // missing, leaves deviceId null and so leads to the fallback.
                    deviceId = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
            }
        }

        if (CommonUtils.isEmpty(deviceId)) {
            // The fallback is not stored, so every call that gets no telephony value returns a
            // different token.
            deviceId = generateUuid();
        }

        return deviceId;
    }

    public static String getSubscriberId(Context context) {
        String subscriberId = null;

        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    subscriberId = telephonyManager.getSubscriberId();
                }
            } catch (Exception e) {
            }
        }

        if (CommonUtils.isEmpty(subscriberId)) {
            subscriberId = generateUuid();
        }

        return subscriberId;
    }
}
