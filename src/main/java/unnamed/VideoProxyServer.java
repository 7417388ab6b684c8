/*
 * Serves videos to a player through a loopback HTTP proxy backed by one cache file per origin URL.
 * getProxyUrl starts the ServerSocket once and returns a URL whose path is the encoded origin.
 * Each accepted connection runs serve, which reads the request line and Range header and hands off
 * to serveUrl. serveUrl streams a finished cache file directly, or takes from fillFor the
 * CacheFill that copies the origin into a part file on the executor, reading behind its growing
 * available count and waiting on the fill's monitor. The fills map and the fill fields are mostly
 * used under their locks; when both locks are held, fills is taken before a fill.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.netease.bluebox.video.InterruptedProxyCacheException;
import com.netease.bluebox.video.ProxyCacheException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Local proxy cache for videos. The player is given a loopback URL (getProxyUrl) instead of the
 * video's own; the proxy answers it from a cache file under ConfigManager.videoPath. The first
 * time, the file is filled from the origin while the bytes already there are served, and the
 * listener registered for the video is told how much is cached. Range requests are answered, so
 * the player can seek.
 */
public class VideoProxyServer {

    /**
     * Created on the first getInstance call, under the class lock, and not replaced afterwards.
     */
    private static VideoProxyServer instance;

    /**
     * The video behind a proxied URL: its id, origin URL, MIME type, size in bytes (used when the
     * origin does not give one) and the play's uuid.
     */
    public static class VideoData {
        public int videoId;
        public String uri;
        public String mime;
        public int size;
        public String uuid;
    }

    /**
     * One cache file being filled from the origin; the fields are guarded by the object itself.
     */
    private class CacheFill implements Runnable {
        /**
         * url keys this fill in fills, videos and listeners. file is cacheFile(url), and partFile
         * is the same path plus ".download". run renames the part file to file only after an
         * uncancelled read to the end, so fillFor treats an existing file as a complete cache.
         */
        final String url;
        final File file;
        final File partFile;
        /**
         * Bytes already written to partFile; until the fill is done, readers only read positions
         * below this count.
         */
        long available = 0;
        /**
         * Stays -1 until the response arrives, then holds the announced length, which is still -1
         * if neither the origin nor the VideoData gives one. After a finished read it holds the
         * bytes actually copied. serveUrl holds back its headers until this is at least 0 or the
         * fill is done.
         */
        long total = -1;
        boolean done = false;
        boolean cancelled = false;
        /**
         * Set once an IOException ends run; waitFor rethrows it to every reader waiting on this
         * fill.
         */
        ProxyCacheException error;
        /**
         * Last percent handed to the listener, so reportProgress posts only on a change; starting
         * at -1 lets the first 0 through.
         */
        int reportedPercent = -1;

        CacheFill(String url) {
            this.url = url;
            this.file = cacheFile(url);
            this.partFile = new File(file.getPath() + ".download");
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status but 200, 206 included, is raised as an IOException and so becomes the
                // fill's error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // getContentLength gives -1 when the length is unknown or beyond the int range;
                // only then is a positive VideoData size used.
                long length = connection.getContentLength();
                VideoData video = videos.get(url);
                if (length < 0 && video != null && video.size > 0) {
                    length = video.size;
                }
                // Creates the cache directory if it is missing, before the part file is opened in
                // it.
                cacheDir.mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    // total is published before the first byte, so readers waiting in serveUrl can
                    // send their headers at once.
                    synchronized (this) {
                        total = length;
                        notifyAll();
                    }
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        out.flush();
                        synchronized (this) {
                            // A cancel is seen once per chunk; the chunk just written is then not
                            // counted in available.
                            if (cancelled) {
                                break;
                            }
                            // The chunk is already in the file before available grows, so a reader
                            // allowed past a position finds its bytes in partFile.
                            available += n;
                            notifyAll();
                        }
                        // Called outside this lock; reportProgress takes the lock itself and posts
                        // only when the percent changes.
                        reportProgress(this);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                synchronized (this) {
                    if (!cancelled) {
                        // Only an uncancelled copy renames and sets done; total becomes the bytes
                        // copied, which is where later readers stop.
                        partFile.renameTo(file);
                        total = available;
                        done = true;
                    }
                    // Runs for a cancelled fill too, so waiters wake and waitFor throws.
                    notifyAll();
                }
                reportProgress(this);
            } catch (IOException e) {
                synchronized (this) {
                    // The exception carries this URL's VideoData, which is null when none is
                    // registered, for example after releaseUrl.
                    error = new ProxyCacheException("Error reading " + url, e, videos.get(url));
                    notifyAll();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // The map entry is removed only if it is still this fill, as releaseUrl may have
                // removed it and a later fillFor may have put a new fill for the same URL. The
                // part file, whose path a new fill shares, is deleted after a cancel or error only
                // when no fill for the URL is left.
                synchronized (fills) {
                    if (fills.get(url) == this) {
                        fills.remove(url);
                    }
                    synchronized (this) {
                        if ((cancelled || error != null) && !fills.containsKey(url)) {
                            partFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the complete cache files and their ".download" part files; clearCache deletes
     * everything in it.
     */
    private final File cacheDir;
    /**
     * Keyed by the origin URL as given to registerCacheListener; serveUrl reads the MIME type
     * here, and run reads the fallback size.
     */
    private final Map<String, VideoData> videos = new ConcurrentHashMap<>();
    private final Map<String, ProxyCacheListener> listeners = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, so every access goes through synchronized (fills); it maps each URL to its
     * running fill.
     */
    private final Map<String, CacheFill> fills = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the accept loop, one task per client connection and one per fill; daemon threads do not
     * keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "VideoProxyServer");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Bound once in start, under the instance lock.
     */
    private ServerSocket serverSocket;

    private VideoProxyServer(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Synchronized on the class, so concurrent first calls build one instance;
     * ConfigManager.videoPath is read only on that first call.
     */
    public static synchronized VideoProxyServer getInstance() {
        if (instance == null) {
            instance = new VideoProxyServer(new File(ConfigManager.videoPath));
        }
        return instance;
    }

    public static VideoData createVideoData(int videoId, String uri, String mime, int size, String uuid) {
        VideoData data = new VideoData();
        data.videoId = videoId;
        data.uri = uri;
        data.mime = mime;
        data.size = size;
        data.uuid = uuid;
        return data;
    }

    /**
     * The listener hears the cache progress of the video's URL; it replaces an earlier one.
     */
    public void registerCacheListener(ProxyCacheListener listener, VideoData data) {
        // Both maps are keyed by data.uri, so the decoded request path in serve must equal this
        // string for the listener and MIME type to be found.
        videos.put(data.uri, data);
        listeners.put(data.uri, listener);
    }

    /**
     * The listener hears of no video any more.
     */
    public void unregisterCacheListener(ProxyCacheListener listener) {
        // removeAll on the values view drops every URL this listener is mapped to; the VideoData
        // entries stay.
        listeners.values().removeAll(Collections.singleton(listener));
    }

    /**
     * The loopback URL that serves uri through the cache; the proxy starts on the first call.
     */
    public String getProxyUrl(String uri) {
        try {
            return "http://127.0.0.1:" + start() + "/" + URLEncoder.encode(uri, "UTF-8");
        } catch (IOException e) {
            // Without the proxy the player reads the origin directly.
            return uri;
        }
    }

    /**
     * Forgets uri: its listener, a fill in progress and its cache file, so the next request reads
     * the origin again.
     */
    public void releaseUrl(String uri) {
        videos.remove(uri);
        listeners.remove(uri);
        CacheFill fill;
        synchronized (fills) {
            // Removed from fills first, so the fill's own finally sees no entry and deletes its
            // part file when run ends.
            fill = fills.remove(uri);
        }
        if (fill != null) {
            // Waking waiters makes waitFor throw for readers already streaming this fill.
            synchronized (fill) {
                fill.cancelled = true;
                fill.notifyAll();
            }
        }
        // Deletes the complete file, if there is one; a part file is left to the fill.
        cacheFile(uri).delete();
    }

    /**
     * Stops every fill in progress and deletes every cache file.
     */
    public void clearCache() {
        synchronized (fills) {
            // Held under fills, in the same fills-then-fill order as the finally in run, so
            // neither thread waits for the other's lock in reverse.
            for (CacheFill fill : fills.values()) {
                synchronized (fill) {
                    fill.cancelled = true;
                    fill.notifyAll();
                }
            }
            // With the map empty, each cancelled fill's finally deletes its part file; the loop
            // below also removes whatever files the directory still holds.
            fills.clear();
        }
        // listFiles gives null when the directory does not exist, which the check covers.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Synchronized on the instance, so concurrent getProxyUrl calls bind one socket. Port 0 lets
     * the system pick a free port, with a backlog of 8, bound to the loopback address; the
     * returned port is what getProxyUrl puts in the URL.
     */
    private synchronized int start() throws IOException {
        if (serverSocket == null) {
            final ServerSocket socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            serverSocket = socket;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Each client gets its own executor task, so a slow stream does not hold up
                    // accepting. An IOException from accept, as when the socket is closed, ends
                    // the loop.
                    while (!socket.isClosed()) {
                        try {
                            final Socket client = socket.accept();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            });
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            });
        }
        return serverSocket.getLocalPort();
    }

    /**
     * Names the file with the 32 lowercase hex digits of the MD5 of the URL's UTF-8 bytes, so one
     * URL always maps to one file. %02x prints each byte, negative ones too, as two digits. If the
     * digest throws, the URL's hashCode names the file instead.
     */
    private File cacheFile(String url) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder name = new StringBuilder();
            for (byte b : md5.digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return new File(cacheDir, name.toString());
        } catch (Exception e) {
            return new File(cacheDir, String.valueOf(url.hashCode()));
        }
    }

    /**
     * The fill of url: null when its cache file is complete, else the running one or a new one.
     */
    private CacheFill fillFor(String url) {
        // Lookup, existence check and creation happen under one lock, so two clients asking for
        // the same URL share one fill and one download.
        synchronized (fills) {
            CacheFill fill = fills.get(url);
            if (fill == null && !cacheFile(url).exists()) {
                fill = new CacheFill(url);
                fills.put(url, fill);
                executor.execute(fill);
            }
            return fill;
        }
    }

    private void reportProgress(CacheFill fill) {
        int percent;
        synchronized (fill) {
            // Example: 5,000,000 of 20,000,000 bytes gives 25. The cap of 99 keeps 100 for the
            // renamed file, and an unknown total gives 0.
            percent = fill.done ? 100 : fill.total > 0 ? (int) Math.min(99, fill.available * 100 / fill.total) : 0;
            if (percent == fill.reportedPercent) {
                return;
            }
            fill.reportedPercent = percent;
        }
        // Before done the listener gets the part file, afterwards the complete one.
        notifyListener(fill.url, fill.done ? fill.file : fill.partFile, percent);
    }

    private void notifyListener(final String url, final File file, final int percent) {
        // The listener is looked up at report time; the posted runnable keeps this one even if it
        // is replaced or removed before it runs.
        final ProxyCacheListener listener = listeners.get(url);
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCacheProgress(file, url, percent);
                }
            });
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            long offset = 0;
            String line;
            // Headers are read up to the blank line that ends them. Example: "Range:
            // bytes=500-999" gives "500-999", then "500", so offset is 500; the end is ignored and
            // the body always runs to total. "bytes=-500" leaves the start empty and offset at 0.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                String lower = line.toLowerCase();
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String from = lower.substring(lower.indexOf("bytes=") + 6).trim();
                    from = from.substring(0, from.indexOf('-'));
                    if (from.length() > 0) {
                        offset = Long.parseLong(from);
                    }
                }
            }
            if (requestLine == null) {
                return;
            }
            // Example: "GET /http%3A%2F%2Fh%2Fv.mp4 HTTP/1.1" splits into three parts; parts[1]
            // without its slash decodes to the origin URL.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("/")) {
                return;
            }
            serveUrl(decode(parts[1].substring(1)), offset, client.getOutputStream());
        } catch (IOException | ProxyCacheException | RuntimeException e) {
            // The player sees the connection end and reports the error.
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private void serveUrl(String url, long offset, OutputStream out) throws IOException, ProxyCacheException {
        CacheFill fill = fillFor(url);
        RandomAccessFile in;
        long total;
        // No fill means the cache file exists complete: its length is the total, and the listener
        // hears 100 on every such request.
        if (fill == null) {
            File file = cacheFile(url);
            in = new RandomAccessFile(file, "r");
            total = file.length();
            notifyListener(url, file, 100);
        } else {
            // Headers need a total, so this waits until run publishes one or finishes. The file is
            // chosen under the same lock: the renamed file if the fill is done, else the part
            // file.
            synchronized (fill) {
                while (fill.total < 0 && !fill.done) {
                    waitFor(fill);
                }
                total = fill.total;
                in = new RandomAccessFile(fill.done ? fill.file : fill.partFile, "r");
            }
        }
        try {
            VideoData video = videos.get(url);
            String mime = video != null && video.mime != null ? video.mime : "video/mp4";
            // A start beyond the end is clamped, giving an empty body.
            if (offset > total) {
                offset = total;
            }
            StringBuilder head = new StringBuilder();
            // Example: total 1000 and offset 200 give 206 with Content-Length 800 and
            // Content-Range "bytes 200-999/1000". Offset 0, even from "bytes=0-", gives a plain
            // 200 with Content-Length 1000.
            head.append(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(mime).append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            head.append("Content-Length: ").append(total - offset).append("\r\n");
            if (offset > 0) {
                head.append("Content-Range: bytes ").append(offset).append('-').append(total - 1)
                        .append('/').append(total).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));

            byte[] buffer = new byte[8192];
            long position = offset;
            // Bounded by the total captured for the headers. With a fill, each chunk waits until
            // available passes position or the fill is done; a read returning nothing then ends
            // the body early.
            while (position < total) {
                if (fill != null) {
                    synchronized (fill) {
                        while (fill.available <= position && !fill.done) {
                            waitFor(fill);
                        }
                    }
                }
                in.seek(position);
                // The length is at most 8192, so the int cast keeps it whole.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, total - position));
                if (n <= 0) {
                    break;
                }
                out.write(buffer, 0, n);
                position += n;
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    /**
     * Waits, holding fill's lock, for the fill to move on; its error or cancelling ends the wait.
     */
    private static void waitFor(CacheFill fill) throws ProxyCacheException {
        // The caller must hold fill's monitor, as wait requires. Error and cancel are checked
        // before each wait, so a waiting reader throws on its next wake. The 1000 ms timeout makes
        // callers re-check their loop condition even when no notify comes.
        if (fill.error != null) {
            throw fill.error;
        }
        if (fill.cancelled) {
            throw new ProxyCacheException("Cache of " + fill.url + " released");
        }
        try {
            fill.wait(1000);
        } catch (InterruptedException e) {
            throw new InterruptedProxyCacheException("Interrupted waiting for " + fill.url, e);
        }
    }
}
