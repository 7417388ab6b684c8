/*
 * Small stream and text helpers: a quote-aware splitter, a stream copier, a helper that opens the
 * first zip entry, and a whole-stream reader.
 */
package unnamed;

import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IoUtils {

    /**
     * Log lines from this class appear under the SQLiteAssetHelper tag.
     */
    private static final String TAG = SQLiteAssetHelper.class.getSimpleName();

    /**
     * splits the string by given delimiter, doesn't split if the delimiter is in quotes (")
     * example: split("Hello \"my great\" friend!", ' ') --> output: [Hello] ["my great"] [friend!]
     * @return a list of splitted strings
     */
    public static List<String> splitQuoted(String input, char delimiter) {
        List<String> parts = new ArrayList<String>();

        StringBuilder part = new StringBuilder();
        boolean quotes = false;
        char[] c = input.toCharArray();
        for (int i = 0; i < input.length(); i++) {
            if(c[i] == '"') {
                // Quote characters stay in the part, and an unmatched quote turns the rest of the
                // input into one part.
                quotes = quotes ? false : true;
            }
            if(c[i] == delimiter && !quotes) {
                // Empty parts are skipped and each part is trimmed, so "a,,b" split on ',' gives
                // [a, b].
                if(part.length() > 0) {
                    parts.add(part.toString().trim());
                    part = new StringBuilder();
                }
            } else {
                part.append(c[i]);
            }
        }
        if(part.length() > 0) {
            parts.add(part.toString().trim());
        }

        return parts;
    }

    /**
     * copies the input stream to the output stream, flushes and closes both streams
     * @throws IOException
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        // The loop ends when read returns -1 at the end of the stream, and also on a read that
        // returns 0.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        // The output is closed before the input, and both are closed even though the caller
        // supplied them.
        out.flush();
        out.close();
        in.close();
    }

    /**
     * get the next zip entry of a input stream
     * @return extracted zip input stream, or null if there is no entry
     * @throws IOException
     */
    public static ZipInputStream openZipStream(InputStream stream)
            throws IOException {
        ZipInputStream zin = new ZipInputStream(stream);
        // The returned stream is positioned at the first entry's data, so reads give that entry's
        // bytes; later entries need getNextEntry.
        ZipEntry ze = zin.getNextEntry();
        if (ze != null) {
            Log.w(TAG, "extracting file: '" + ze.getName() + "'...");
        } else {
            zin = null;
        }
        return zin;
    }

    /**
     * return the whole contents of an input stream
     * @return a string containing all the contents of the input stream
     */
    public static String readStream(InputStream is) {
        // The \\A delimiter matches only at the start of input, so next() returns everything; an
        // empty stream makes next() throw NoSuchElementException.
        return new Scanner(is).useDelimiter("\\A").next();
    }
}
