package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

final class ZipUtil {
    /*
     * 计算压缩文件中央目录的校验和（CRC32）。
     *
     * @param file 要获校验和的压缩文件
     * @return 校验和
     */
    static long computeCrc32(File file) throws IOException {
        // Closed in finally, even when no end record is found.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            ZipEndRecord endRecord = ZipUtil.findEndRecord(raf);
            return ZipUtil.computeCrc(raf, endRecord);
        } finally {
            raf.close();
        }
    }

    /*
     * 中央目录的位置与大小。
     */
    static class ZipEndRecord {
        long centralDirOffset;
        long centralDirSize;
    }

    /*
     * 从 Zip 中读取 END 部分。
     *
     * @param raf 将要读取的压缩文件
     * @return END 部分描述对象
     */
    static ZipEndRecord findEndRecord(RandomAccessFile raf) throws IOException, ZipException {

        // Scan back, looking for the End Of Central Directory field.
        long scanOffset = raf.length() - ENDHDR;
        // ENDHDR is the fixed 22-byte size of the end record, so a shorter file cannot hold one.
        if (scanOffset < 0) {
            throw new ZipException("File too short to be a zip file: " + raf.length());
        }

        // Scan backwards from the start of the end record:
        // at most 64k comment length plus the length of the end record (ENDHDR).
        long stopOffset = scanOffset - 65536;
        if (stopOffset < 0) {
            stopOffset = 0;
        }

        // ZIP fields are little-endian but readInt is big-endian, so the signature and both fields
        // are byte-reversed.
        final int headerMagic = Integer.reverseBytes(ENDSIG);
        do {
            raf.seek(scanOffset);
            if (raf.readInt() == headerMagic) {
                // Skips four 2-byte fields between the signature and the central directory size.
                raf.skipBytes(2);
                raf.skipBytes(2);
                raf.skipBytes(2);
                raf.skipBytes(2);
                ZipEndRecord result = new ZipEndRecord();
                // Masking keeps the unsigned 32-bit value, so sizes above 2 GB do not turn
                // negative.
                result.centralDirSize = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
                result.centralDirOffset = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
                return result;
            }
            scanOffset--;
        } while (scanOffset >= stopOffset);
        throw new ZipException("End Of Central Directory signature not found");
    }


    private final static int ENDHDR = 22;

    private final static int ENDSIG = 101010256;

    /*
     * 计算中央目录的 CRC。
     *
     * @param raf 压缩文件描述对象
     * @param endRecord 中央目录描述对象
     * @return 得到的 CRC
     */
    static long computeCrc(RandomAccessFile raf, ZipEndRecord endRecord) throws IOException {
        CRC32 crc = new CRC32();
        long bytesLeft = endRecord.centralDirSize;
        raf.seek(endRecord.centralDirOffset);
        // Reads in 16 KB chunks and never past centralDirSize.
        int readCount = (int) Math.min(16384L, bytesLeft);
        byte[] buffer = new byte[16384];
        readCount = raf.read(buffer, 0, readCount);
        // Also stops at end of file; a truncated file yields the CRC of the bytes actually read.
        while (readCount != -1) {
            crc.update(buffer, 0, readCount);
            bytesLeft -= readCount;
            // A size of 0 reads nothing and returns the CRC of empty input.
            if (bytesLeft == 0) {
                break;
            }
            readCount = (int) Math.min(16384, bytesLeft);
            readCount = raf.read(buffer, 0, readCount);
        }
        return crc.getValue();
    }
}
