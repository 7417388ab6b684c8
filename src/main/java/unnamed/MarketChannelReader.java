/*
 * Reads a distribution channel string and a version number from data appended after the ZIP
 * comment bytes of the app's own package file. The package path is found by reflection on an
 * Android Context passed as Object. readZipComment checks a trailing marker, reads a 2-byte length
 * and returns the payload. findChannelEntry then walks the payload's length table to find the
 * entry whose value starts with a given key. getMarketChannel caches the channel in a static field
 * under the class lock, while getMarketVersion reads the file on every call.
 */
package unnamed;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * util - read apk's market info
 * 
 */

public final class MarketChannelReader {
	/**
	 * Set on the first call whose result is non-null, whether that comes from the file or from the
	 * default; after that it is never read again.
	 */
	private static String channel;

	/**
	 * Synchronized so that threads calling together on the first use do not read the package file
	 * twice.
	 */
	public static synchronized String getMarketChannel(Object context, String defaultChannel) {
		if (channel == null) {
			MarketInfo info = resolveMarketInfo(context, defaultChannel);
			channel = info.channel;

		}

		return channel;
	}

	/**
	 * get apk's market info
	 * 
	 * @param context
	 *            {@link android.content.Context}
	 * @param defaultChannel
	 *            if market can not found in apk, defaultChannel will be used.
	 * @return {@link MarketInfo}
	 */
	private static MarketInfo resolveMarketInfo(Object context, String defaultChannel) {
		String channel = null;
		// A failure is kept in MarketInfo, but getMarketChannel reads only the channel.
		Exception exception = null;

		try {
			String apkPath = ZipCommentReader.getApkPath(context);
			channel = ZipCommentReader.readChannel(new File(apkPath));
		} catch (Exception e) {
			exception = e;
		}

		if (channel == null) {
			channel = defaultChannel;
		}

		return new MarketInfo(channel, exception);
	}

	/**
	 * Any exception returns defVersion. A readable comment with no version entry returns 0
	 * instead.
	 */
	public static int getMarketVersion(Object context, int defVersion) {
		try {
			String apkPath = ZipCommentReader.getApkPath(context);
			return ZipCommentReader.readVersion(new File(apkPath));
		} catch (Exception e) {
		}

		return defVersion;
	}

	/**
	 * apk file can specify market info in zip comment section, read and parse the market info.
	 * 
	 */
	public static class ZipCommentReader {

		/**
		 * Seven-byte markers: commentMagic must be the last bytes of the file, and channelKey and
		 * versionKey are the prefixes of the entry values.
		 */
		static final byte[] commentMagic = { 35, 33, 75, 90, 67, 33, 35 };     /*#!KZC!#*/
		static final byte[] altMagic = { 35, 33, 75, 90, 86, 33, 35 };         /*#!KZV!#*/
		static final byte[] channelKey = { 35, 33, 75, 90, 77, 33, 35 };       /*#!KZM!#*/
		static final byte[] versionKey = { 35, 33, 75, 90, 65, 33, 35 };       /*#!KZA!#*/

		/**
		 * Tries ApplicationInfo.publicSourceDir first, then sourceDir, then
		 * Context.getPackageCodePath(), moving on only when the previous one is null.
		 */
		private static String getApkPath(Object context) throws ClassNotFoundException, InvocationTargetException,
				IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
			Class<?> contextClass = Class.forName("android.content.Context");
			Class<?> applicationInfoClass = Class.forName("android.content.pm.ApplicationInfo");

			Method getApplicationInfoMethod = contextClass.getMethod("getApplicationInfo");
			Object applicationInfo = getApplicationInfoMethod.invoke(context);

			Field publicSourceDirField = applicationInfoClass.getField("publicSourceDir");
			String apkPath = (String) publicSourceDirField.get(applicationInfo);

			if (apkPath == null) {
				Field sourceDirField = applicationInfoClass.getField("sourceDir");
				apkPath = (String) sourceDirField.get(applicationInfo);
			}

			if (apkPath == null) {
				Method getPackageCodePathMethod = contextClass.getMethod("getPackageCodePath");
				apkPath = (String) getPackageCodePathMethod.invoke(context);
			}

			return apkPath;
		}

		/**
		 * Returns false when sub would run past the end of buf; for example, a 7-byte key at
		 * position 10 of a 15-byte buffer has only 5 bytes of room.
		 */
		private static boolean matchesAt(byte[] sub, byte[] buf, int pos) {
			if (buf.length - pos < sub.length) {
				return false;
			}
			for (int i = 0; i < sub.length; i++) {
				if (buf[pos + i] != sub[i]) {
					return false;
				}
			}
			return true;
		}

		private static int readUnsignedByte(byte[] buf, int pos) {
			// The mask turns a signed byte into 0 to 255, so 0xFF reads as 255 and not -1.
			return ((int) buf[pos]) & 0xFF;
		}

		private static short readShortLE(byte buf[], int offset) {
			ByteBuffer bb = ByteBuffer.wrap(buf, offset, 2);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// getShort(offset) is an absolute index into the whole array, so it reads buf[offset]
			// and buf[offset+1]; for example, the bytes 0x10 0x00 give 16.
			return bb.getShort(offset);
		}

		private static int readIntLE(byte buf[], int offset) {
			ByteBuffer bb = ByteBuffer.wrap(buf, offset, 4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			return bb.getInt(offset);
		}

		/**
		 * Reads two bytes at the file's current position as a little-endian short.
		 */
		private static short readShortFrom(DataInput raf) throws IOException {
			byte[] buf = new byte[2];
			raf.readFully(buf);

			ByteBuffer bb = ByteBuffer.wrap(buf);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			return bb.getShort(0);
		}

		/**
		 * For a 1000-byte file, the marker is at 993 to 999 and the length is at 991 to 992. A
		 * length of 50 then means the payload fills 941 to 990.
		 */
		private static byte[] readZipComment(File file) throws IOException {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, "r");
				long fileLength = raf.length();

				byte[] magicBuf = new byte[commentMagic.length];

				long magicPos = fileLength - magicBuf.length;
				raf.seek(magicPos);
				raf.readFully(magicBuf);

				if (!matchesAt(commentMagic, magicBuf, 0)) {
					throw new IOException("zip comment magic bytes not found");
				}

				long commentLenPos = magicPos - 2;
				raf.seek(commentLenPos);

				// The short is signed, so a stored length above 32767 comes out negative and is
				// rejected by the check below.
				int commentLen = (int) readShortFrom(raf);

				if (commentLen <= 0) {
					throw new IOException("zip comment content not found");
				}

				raf.seek(commentLenPos - commentLen);

				byte[] buf = new byte[commentLen];
				raf.readFully(buf);

				return buf;
			} finally {
				if (null != raf) {
					raf.close();
				}
			}
		}

		/**
		 * The payload layout is a 1-byte entry count, then one 2-byte little-endian length per
		 * entry, then the values back to back. For example, with a count of 2 and a first length
		 * of 12, the values start at 5 and 17. A matching 12-byte value with a 7-byte key returns
		 * 5 bytes. If no entry matches, the result is null.
		 */
		private static byte[] findChannelEntry(byte[] buffer, byte[] key) {
			int entryCount = readUnsignedByte(buffer, 0);

			int currentPos = 0 + 1;
			int valuePos = currentPos + 2 * entryCount;

			for (int i = 0; i < entryCount; i++) {
				int valueLen = (int) readShortLE(buffer, currentPos);

				if (matchesAt(key, buffer, valuePos)) {
					byte[] value = new byte[valueLen - key.length];
					System.arraycopy(buffer, valuePos + key.length, value, 0, valueLen - key.length);
					return value;
				}

				currentPos += 2;
				valuePos += valueLen;
			}

			return null;
		}

		static public String readChannel(File file) throws IOException {
			byte[] buffer = readZipComment(file);
			byte[] valueBuffer = findChannelEntry(buffer, channelKey);

			if (valueBuffer == null) {
				return null;
			}

			// The bytes after the key are decoded as UTF-8; a missing entry gives null.
			return new String(valueBuffer, "UTF-8");
		}

		static public int readVersion(File file) throws IOException {
			byte[] buffer = readZipComment(file);
			byte[] valueBuffer = findChannelEntry(buffer, versionKey);

			if (valueBuffer == null) {
				return 0;
			}

			// The first four bytes after the key are read as a little-endian int; a missing entry
			// gives 0.
			return readIntLE(valueBuffer, 0);
		}
	}

	/**
	 * Immutable pair of the resolved channel and the exception seen while reading it, which may be
	 * null.
	 */
	public static class MarketInfo {

		final public String channel;
		final public Exception error;

		public MarketInfo(String channel, Exception error) {
			this.channel = channel;
			this.error = error;
		}

		@Override
		public String toString() {
			return "MarketInfo{" + "market='" + channel + '\'' + ", error=" + error + '}';
		}
	}

}
