/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and passes ciphertext
 * around as uppercase hex. The public methods turn the key string into raw key bytes through
 * getKey, run the cipher, and convert between hex and bytes. They return null instead of throwing
 * when any step fails.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {

    /**
     * Returns null if getKey or the cipher throws. The value becomes bytes through the platform
     * default charset, which is also the charset decrypt uses to rebuild its result.
     */
    public static String encrypt(String localKey, String value) {
        String result = null;
        byte[] data = null;

        try {
            data = encryptBytes(getKey(localKey.getBytes()), value.getBytes());
        } catch (Exception e) {}

        if (data != null) {
            result = bytesToHex(data);
        }

        return result;
    }

    public static String decrypt(String localKey, String value) {
        String result = null;

        byte[] data = null;

        try {
            data = decryptBytes(getKey(localKey.getBytes()), hexToBytes(value));
            result = new String(data);
        } catch (Exception e) {
        }

        return result;
    }

    // the passed key is used; like the built-in one it is 32 hex characters
    private static byte[] getKey(byte[] aesKey) throws Exception {
        byte[] result = null;

        byte AES_KEY[] = aesKey;

        byte hexKey[] = new byte[32];
        // Only the first 32 bytes are read, so longer keys are cut short and shorter ones throw.
        // Decoding those 32 characters as hex gives 16 bytes, which is an AES-128 key.
        System.arraycopy(AES_KEY, 0, hexKey, 0, 32);
        String keystr = new String(hexKey);

        result = hexToBytes(keystr);

        return result;
    }

    private static byte[] encryptBytes(byte[] key, byte[] data) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));

        return cipher.doFinal(data);
    }

    private static byte[] decryptBytes(byte[] key, byte[] data) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Both directions build the IV from cipher.getBlockSize() in the same way, so decryption
        // only accepts what encryptBytes produced with the same key.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));

        return cipher.doFinal(data);
    }

    public static byte[] hexToBytes(String src) {
        byte[] tag = new byte[src.length() / 2];
        for (int i = 0; i < tag.length; i++) {
            // Each pair of hex digits, in either case, becomes one byte: "7F" gives 127, and "ff"
            // gives 255, which byteValue wraps to -1. An odd last character is ignored, and a
            // non-hex pair throws NumberFormatException.
            tag[i] = Integer.valueOf(src.substring(i * 2, i * 2 + 2), 16)
                .byteValue();
        }

        return tag;
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            appendHexByte(sb, data[i]);
        }

        return sb.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        // The mask undoes sign extension: for byte -1, -1 >> 4 is still -1, and & 0xf gives 15, so
        // the pair is "FF".
        sb.append("0123456789ABCDEF".charAt(b >> 4 & 0xf)).append(
            "0123456789ABCDEF".charAt(b & 0xf));
    }

    public static byte[] key = {48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48,
        48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48,
        48, 48, 48, 48};
}
