/*
 * Splits an int into four big-endian bytes, most significant first: 0x01020304 gives {1, 2, 3, 4}.
 */
package unnamed;

public class ByteUtils {

    public static byte[] toBytes(int num) {
        int base = 0x100; // 256;
        int d1, d2, d3, d4;
        d4 = num % base;
        d3 = (num >> (8 * 1)) % base;
        d2 = (num >> (8 * 2)) % base;
        d1 = (num >> (8 * 3)) % base;
        byte b1, b2, b3, b4;
        // A negative remainder still casts to the right low byte: -1 % 256 is -1, and (byte) -1 is
        // 0xFF.
        b1 = (byte) d1;
        b2 = (byte) d2;
        b3 = (byte) d3;
        b4 = (byte) d4;
        byte[] oz = new byte[4];
        oz[3] = b4;
        oz[2] = b3;
        oz[1] = b2;
        oz[0] = b1;
        return oz;
    }
}
