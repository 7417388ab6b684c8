/*
 * Reads and writes whole small files as UTF-8 text. getFile builds a path in the app's private
 * files folder, and read returns a file's full text or an empty string. write creates missing
 * folders and overwrites the file.
 */
package unnamed;

import com.netease.bluebox.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Small text files kept by the app, such as the stored device token.
 */
public class FileStore {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The file with this name in the app's own files folder.
     */
    public static File getFile(String name) {
        return new File(AppContext.getInstance().getFilesDir(), name);
    }

    /**
     * The whole text of the file, or "" when it is missing or can't be read.
     */
    public static String read(String path) {
        File file = new File(path);
        // A missing path and a folder both give "" without opening anything.
        if (!file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file's length. Each read may return fewer bytes than
            // asked, so the loop goes on until the buffer is full or the stream ends.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Only the bytes actually read are decoded, so a file that shrank during the read
            // still gives its shorter text.
            return new String(data, 0, read, UTF8);
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Replaces the file's text, making its folders first.
     */
    public static void write(String path, String content) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // mkdirs is tried only when the folder is missing, and a false result there means the
        // folder couldn't be made.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("can't make " + parent);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(UTF8));
        } finally {
            out.close();
        }
    }
}
