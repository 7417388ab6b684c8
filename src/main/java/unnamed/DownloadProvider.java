/*
 * Keeps one process-wide store shared by every instance, all guarded by one lock: the SQLite
 * table, an in-memory map of the same rows, and a map from row id to the worker that owns it.
 * enqueue inserts a row and hands a Worker to a three-thread pool. pause, resume, remove and
 * setVisibility change the row and save it, and query copies the cached rows into a cursor. A
 * worker owns its row only while the workers map points to it, so pausing or removing a row just
 * drops that entry, and the old worker stops at its next check.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.download.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's download store: each enqueued request is a row kept in the "downloads" database and
 * fetched over HTTP on a background thread, with its progress written back to the row. Status
 * codes: 1 pending, 2 running, 4 paused, 8 successful, 16 failed. A failed row carries the HTTP
 * status (400-599) or 1001 file error, 1002 unhandled HTTP code, 1004 HTTP data error, 1005 too
 * many redirects, 1006 insufficient space in "reason". Rows survive a restart; a row that was
 * pending or running when the process ended is started again on first use.
 */
public class DownloadProvider {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    private static final String[] COLUMNS = {"_id", "uri", "local_uri", "status", "reason",
            "error_info", "bytes_so_far", "total_size", "visibility"};

    /**
     * Guards store, rows, workers and every cached Row's fields; workers read and write their row
     * only while holding it.
     */
    private static final Object lock = new Object();
    private static Store store;
    private static Context storeContext;
    /**
     * Cache of every table row by id; query and the control methods read this map, never the
     * database.
     */
    private static final Map<Long, Row> rows = new HashMap<>();
    /**
     * At most one entry per row: the worker allowed to write it. A worker that finds itself no
     * longer mapped stops.
     */
    private static final Map<Long, Worker> workers = new HashMap<>();
    /**
     * At most three downloads transfer at once; further workers wait in the pool's queue while
     * their rows stay pending.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final ContentResolver resolver;
    private final String packageName;

    public DownloadProvider(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
        this.packageName = packageName;
        synchronized (lock) {
            // Opened once per application; a new application (as each test has) opens its own.
            if (store == null || storeContext != AppContext.getInstance()) {
                // Old workers are flagged before the maps are cleared, so they stop at their next
                // check instead of writing to the new store.
                for (Worker worker : workers.values()) {
                    worker.stopped = true;
                }
                workers.clear();
                rows.clear();
                storeContext = AppContext.getInstance();
                store = new Store(storeContext);
                // Rows are loaded before resumeInterrupted, so rows left pending or running are
                // found and restarted.
                loadRows();
                resumeInterrupted();
            }
        }
    }

    /**
     * Describes one download. The scheme is checked when the request is built, so a non-HTTP URI
     * never reaches enqueue.
     */
    public static class Request {
        final Uri uri;
        Uri destinationUri;
        int visibility;
        /**
         * Both network permissions default to allowed and are stored with the row.
         */
        boolean roamingAllowed = true;
        boolean allowedOverMetered = true;

        public Request(Uri uri) {
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) {
                throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
            }
            this.uri = uri;
        }

        public Request setDestinationUri(Uri uri) {
            this.destinationUri = uri;
            return this;
        }

        public Request setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        public Request setRoamingAllowed(boolean allowed) {
            this.roamingAllowed = allowed;
            return this;
        }

        public Request setAllowedOverMetered(boolean allowed) {
            this.allowedOverMetered = allowed;
            return this;
        }
    }

    /**
     * A null ids array means all rows; ids that match no row are skipped.
     */
    public static class Query {
        long[] ids;

        public Query setFilterById(long... ids) {
            this.ids = ids;
            return this;
        }
    }

    /**
     * In-memory copy of one table row. Once it is in the rows map, its fields change only under
     * the lock and are written back with save.
     */
    static class Row {
        long id;
        String uri;
        String destUri;
        String localUri;
        int status;
        int reason;
        String errorInfo;
        long bytesSoFar;
        /**
         * -1 means the size is not known yet.
         */
        long totalSize = -1;
        int visibility;
        boolean allowedOverMetered;
        boolean roamingAllowed;
    }

    /**
     * The row is inserted first to get its id, then cached and given a worker, all under the lock,
     * so no other call sees a row without its worker.
     */
    public long enqueue(Request request) {
        Row row = new Row();
        row.uri = request.uri.toString();
        row.destUri = request.destinationUri == null ? null : request.destinationUri.toString();
        row.status = STATUS_PENDING;
        row.visibility = request.visibility;
        row.allowedOverMetered = request.allowedOverMetered;
        row.roamingAllowed = request.roamingAllowed;
        synchronized (lock) {
            row.id = store.getWritableDatabase().insert("downloads", null, toValues(row));
            // insert returns -1 when the row could not be written; enqueue then throws and nothing
            // is cached.
            if (row.id < 0) {
                throw new IllegalStateException("enqueue failed: " + row.uri);
            }
            rows.put(row.id, row);
            startWorker(row);
        }
        return row.id;
    }

    public Cursor query(Query query) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (lock) {
            List<Row> result = new ArrayList<>();
            if (query.ids == null) {
                result.addAll(rows.values());
            } else {
                for (long id : query.ids) {
                    Row row = rows.get(id);
                    if (row != null) {
                        result.add(row);
                    }
                }
            }
            // The cursor holds a snapshot taken under the lock and does not follow later progress.
            for (Row row : result) {
                cursor.addRow(new Object[]{row.id, row.uri, row.localUri, row.status, row.reason,
                        row.errorInfo, row.bytesSoFar, row.totalSize, row.visibility});
            }
        }
        return cursor;
    }

    /**
     * Running or pending rows stop after the current buffer and keep their partial file.
     */
    public void pause(long... ids) {
        synchronized (lock) {
            for (long id : ids) {
                Row row = rows.get(id);
                // Rows that are paused, finished or failed are skipped. The worker leaves the map
                // before it is flagged, so its next ownership check fails either way.
                if (row != null && (row.status == STATUS_PENDING || row.status == STATUS_RUNNING)) {
                    Worker worker = workers.remove(id);
                    if (worker != null) {
                        worker.stopped = true;
                    }
                    row.status = STATUS_PAUSED;
                    row.reason = 4;
                    save(row);
                }
            }
        }
    }

    /**
     * Paused rows continue from the bytes already written; failed rows are tried again.
     */
    public void resume(long... ids) {
        synchronized (lock) {
            for (long id : ids) {
                Row row = rows.get(id);
                // Only paused or failed rows restart. The new worker reuses the row's file and
                // continues from its length, and the error fields are cleared.
                if (row != null && (row.status == STATUS_PAUSED || row.status == STATUS_FAILED)) {
                    row.status = STATUS_PENDING;
                    row.reason = 0;
                    row.errorInfo = null;
                    save(row);
                    startWorker(row);
                }
            }
        }
    }

    /**
     * Stops the rows, deletes them and the files they wrote.
     */
    public int remove(long... ids) {
        int count = 0;
        synchronized (lock) {
            for (long id : ids) {
                // The worker is dropped even when no row exists, and count includes only rows
                // actually found. If the worker still has the file open, its next check sees it is
                // unmapped and returns without writing.
                Worker worker = workers.remove(id);
                if (worker != null) {
                    worker.stopped = true;
                }
                Row row = rows.remove(id);
                if (row != null) {
                    count++;
                    if (row.localUri != null) {
                        File file = new File(Uri.parse(row.localUri).getPath());
                        file.delete();
                    }
                    store.getWritableDatabase().delete("downloads", "_id = ?", new String[]{String.valueOf(id)});
                }
            }
        }
        return count;
    }

    public void setVisibility(long id, int visibility) {
        synchronized (lock) {
            Row row = rows.get(id);
            if (row != null) {
                row.visibility = visibility;
                save(row);
            }
        }
    }

    /**
     * Starts again the rows that were pending or running when the process ended (no worker holds
     * them).
     */
    public void resumeInterrupted() {
        synchronized (lock) {
            for (Row row : rows.values()) {
                // A row that already has a worker in this process is skipped, so calling this
                // again never starts a second download of the same row.
                if ((row.status == STATUS_PENDING || row.status == STATUS_RUNNING) && !workers.containsKey(row.id)) {
                    row.status = STATUS_PENDING;
                    startWorker(row);
                }
            }
        }
    }

    /**
     * The worker is mapped before it is submitted, so its first ownership check in run already
     * succeeds.
     */
    private void startWorker(Row row) {
        Worker worker = new Worker(row);
        workers.put(row.id, worker);
        executor.execute(worker);
    }

    private static ContentValues toValues(Row row) {
        ContentValues values = new ContentValues();
        values.put("uri", row.uri);
        values.put("dest_uri", row.destUri);
        values.put("local_uri", row.localUri);
        values.put("status", row.status);
        values.put("reason", row.reason);
        values.put("error_info", row.errorInfo);
        values.put("bytes_so_far", row.bytesSoFar);
        values.put("total_size", row.totalSize);
        values.put("visibility", row.visibility);
        values.put("allow_metered", row.allowedOverMetered ? 1 : 0);
        values.put("allow_roaming", row.roamingAllowed ? 1 : 0);
        return values;
    }

    private static void save(Row row) {
        // Updates by id only; a row deleted from the table meanwhile is just not written.
        store.getWritableDatabase().update("downloads", toValues(row), "_id = ?", new String[]{String.valueOf(row.id)});
    }

    /**
     * Reads every table row into the map; it is called under the lock before any worker runs.
     */
    private static void loadRows() {
        Cursor cursor = store.getReadableDatabase().query("downloads", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Row row = new Row();
                row.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                row.uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
                row.destUri = cursor.getString(cursor.getColumnIndexOrThrow("dest_uri"));
                row.localUri = cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
                row.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                row.reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                row.errorInfo = cursor.getString(cursor.getColumnIndexOrThrow("error_info"));
                row.bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                row.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                row.visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
                row.allowedOverMetered = cursor.getInt(cursor.getColumnIndexOrThrow("allow_metered")) != 0;
                row.roamingAllowed = cursor.getInt(cursor.getColumnIndexOrThrow("allow_roaming")) != 0;
                rows.put(row.id, row);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Picks the file for a row: the destination file itself, or, for a destination directory
     * (ending in "/"), the URL's last path segment in it, renamed 1-name, 2-name... on a clash.
     */
    private static File chooseFile(Row row) {
        // A row that already chose a file keeps it, so a resumed or restarted row writes to the
        // same file.
        if (row.localUri != null) {
            return new File(Uri.parse(row.localUri).getPath());
        }
        String dest = row.destUri;
        if (dest == null) {
            // Without a destination the row goes into the app's download path, treated as a
            // directory.
            dest = Uri.fromFile(new File(AppSettings.getInstance().getDownloadPath())).toString() + "/";
        }
        if (!dest.endsWith("/")) {
            return new File(Uri.parse(dest).getPath());
        }
        String dir = Uri.parse(dest).getPath();
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        String name = Uri.parse(row.uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "download_" + row.id;
        }
        // Tries name, 1-name, 2-name and so on, skipping files on disk and files other rows use;
        // e.g. with a.apk and 1-a.apk present it picks 2-a.apk.
        for (int i = 0; i < 999999; i++) {
            File file = new File(dir + (i == 0 ? "" : i + "-") + name);
            if (!file.exists() && !claimed(file)) {
                return file;
            }
        }
        return new File(dir + row.id + "-" + name);
    }

    /**
     * Whether another row already writes to this file.
     */
    private static boolean claimed(File file) {
        String uri = Uri.fromFile(file).toString();
        for (Row other : rows.values()) {
            if (uri.equals(other.localUri)) {
                return true;
            }
        }
        return false;
    }

    private static class Worker implements Runnable {
        final Row row;
        /**
         * Set by other threads under the lock and read by the worker; volatile also makes it
         * visible outside the lock.
         */
        volatile boolean stopped;

        Worker(Row row) {
            this.row = row;
        }

        /**
         * Writes the new values only while this worker still owns the row.
         */
        private boolean update(int status, int reason, String info) {
            synchronized (lock) {
                if (stopped || workers.get(row.id) != this) {
                    return false;
                }
                row.status = status;
                row.reason = reason;
                row.errorInfo = info;
                // A final status frees the row: the worker leaves the map, so resume can start a
                // new one.
                if (status != STATUS_RUNNING && status != STATUS_PENDING) {
                    workers.remove(row.id);
                }
                save(row);
                return true;
            }
        }

        @Override
        public void run() {
            File file;
            long offset;
            // chooseFile and the localUri assignment share one lock hold, so two rows cannot claim
            // the same new file name.
            synchronized (lock) {
                if (stopped) {
                    return;
                }
                file = chooseFile(row);
                row.localUri = Uri.fromFile(file).toString();
                // A paused row goes on from the bytes already in its file.
                offset = file.exists() ? file.length() : 0;
            }
            // Returns when the row was paused or removed between being queued and starting.
            if (!update(STATUS_RUNNING, 0, null)) {
                return;
            }
            File parent = file.getParentFile();
            // A missing parent directory is created; if that fails, the row fails with 1001.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                update(STATUS_FAILED, 1001, "cannot create directory " + parent);
                return;
            }
            HttpURLConnection connection = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                URL url = new URL(row.uri);
                int redirects = 0;
                while (true) {
                    connection = (HttpURLConnection) url.openConnection();
                    // Redirects are followed by hand, so each Location is resolved against the
                    // current URL and the Range header is sent again.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);
                    if (offset > 0) {
                        // Asks only for the missing tail; e.g. 4096 bytes on disk sends
                        // bytes=4096-.
                        connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    }
                    int code = connection.getResponseCode();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        // A redirect without Location also fails with 1005, as does the sixth
                        // redirect in a row.
                        if (++redirects > 5 || location == null) {
                            update(STATUS_FAILED, 1005, "too many redirects: " + row.uri);
                            return;
                        }
                        url = new URL(url, location);
                        continue;
                    }
                    // Client and server errors store the HTTP code itself as the reason.
                    if (code >= 400) {
                        update(STATUS_FAILED, code, "HTTP " + code + " " + url);
                        return;
                    }
                    if (code != 200 && code != 206) {
                        update(STATUS_FAILED, 1002, "unhandled HTTP code " + code);
                        return;
                    }
                    if (code == 200) {
                        // The server sent the whole file, so any partial one starts over.
                        offset = 0;
                    }
                    // getContentLength is -1 when unknown; for a 206 it is the remaining length,
                    // so the total is the offset plus it, e.g. 4096 + 6144 = 10240.
                    long length = connection.getContentLength();
                    synchronized (lock) {
                        row.bytesSoFar = offset;
                        row.totalSize = length < 0 ? -1 : offset + length;
                    }
                    // The space check counts only the bytes still to come.
                    if (length > 0 && Helpers.getAvailableBytes(file) < length) {
                        update(STATUS_FAILED, 1006, "insufficient space");
                        return;
                    }
                    in = connection.getInputStream();
                    // The output is opened after one more ownership check under the lock, and
                    // appends only when continuing from an offset.
                    synchronized (lock) {
                        if (stopped || workers.get(row.id) != this) {
                            return;
                        }
                        out = new FileOutputStream(file, offset > 0);
                    }
                    break;
                }

                byte[] buffer = new byte[8192];
                long lastSave = System.currentTimeMillis();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    synchronized (lock) {
                        // Only the row's current worker writes, so a paused and resumed row never
                        // gets bytes from its old worker.
                        if (stopped || workers.get(row.id) != this) {
                            return;
                        }
                        out.write(buffer, 0, read);
                        row.bytesSoFar += read;
                        long now = System.currentTimeMillis();
                        // Progress is saved at most about every 500 ms, so the table lags the
                        // in-memory row between saves.
                        if (now - lastSave > 500 && !stopped) {
                            lastSave = now;
                            save(row);
                        }
                    }
                }
                out.flush();
                long total;
                long done;
                synchronized (lock) {
                    // With no length from the server, whatever was received becomes the total.
                    if (row.totalSize < 0) {
                        row.totalSize = row.bytesSoFar;
                    }
                    total = row.totalSize;
                    done = row.bytesSoFar;
                }
                // A stream that ended early fails with 1004, e.g. 9000 of 10240 bytes.
                if (total != done) {
                    update(STATUS_FAILED, 1004, "received " + done + " of " + total);
                } else {
                    update(STATUS_SUCCESSFUL, 0, null);
                }
            } catch (IOException e) {
                // I/O errors map to 1004 and other runtime errors to 1000, each saved only while
                // the worker still owns the row.
                update(STATUS_FAILED, 1004, String.valueOf(e.getMessage()));
            } catch (RuntimeException e) {
                update(STATUS_FAILED, 1000, e.toString());
            } finally {
                // Streams and connection are closed on every exit, including the early returns
                // after a failed ownership check.
                try {
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                try {
                    if (out != null) out.close();
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Opens downloads.db and creates the downloads table with the columns that toValues and
     * loadRows use.
     */
    private static class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context, "downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, dest_uri TEXT, "
                    + "local_uri TEXT, status INTEGER, reason INTEGER, error_info TEXT, bytes_so_far INTEGER, "
                    + "total_size INTEGER, visibility INTEGER, allow_metered INTEGER, allow_roaming INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
