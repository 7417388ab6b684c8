/*
 * Maps plain Java objects to SQLite rows through reflection. init takes the context, open picks
 * the database config, and getInstance then opens the database on first use. Each stored class's
 * columns are found once and cached. load runs on the caller's thread, while
 * executeTransactionAsync hands a block to a single writer thread and reports back through a
 * main-thread handler. Inside a transaction each new row is recorded in a thread-local list, so
 * that after a rollback those objects' row ids and the cache of known tables can be reset.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * The app's local object store, on SQLite. Each stored class (a BaseItem) has a table of its own
 * named after it, with one column per plain field (strings, numbers, booleans); other fields are
 * not stored. Nothing here holds a lock while it waits for the database. Writes run in
 * transactions on one background thread: all of a transaction's writes
 * are kept, or none when it throws. Results are told on the main thread.
 */
public class AppDataStore {

    private static Context appContext;
    private static DatabaseConfig defaultConfig;
    private static AppDataStore instance;

    /**
     * One thread runs all transactions, so two transactions never overlap and they run in the
     * order they were submitted.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final SQLiteDatabase db;
    /**
     * Names of tables already created in this process, so that ensureTable can skip the CREATE for
     * them; guarded by its own monitor.
     */
    private final Set<String> tables = new HashSet<>();
    /**
     * Stored fields per class, built once by fieldsLocked; guarded by its own monitor.
     */
    private final Map<Class<?>, List<Field>> columns = new HashMap<>();
    /**
     * Set only on the writer thread while a transaction runs; a saveOrUpdate outside a transaction
     * sees null and records nothing.
     */
    private final ThreadLocal<List<BaseItem>> inserted = new ThreadLocal<>();

    public interface Transaction {
        void execute(AppDataStore store);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static void init(Context context) {
        // The application context is kept when there is one, so the store does not hold an
        // activity alive.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Sets the store getInstance gives; a store already open on another config is closed.
     */
    public static synchronized void open(DatabaseConfig config) {
        if (appContext == null) {
            throw new IllegalStateException("AppDataStore.init must be called first");
        }
        // Closing the old database and clearing the instance makes the next getInstance open the
        // new config; the swap holds the same class lock as getInstance.
        if (instance != null) {
            instance.db.close();
            instance = null;
        }
        defaultConfig = config;
    }

    public static synchronized AppDataStore getInstance() {
        if (defaultConfig == null) {
            throw new IllegalStateException("AppDataStore.open was not called");
        }
        if (instance == null) {
            // The database opens on the first getInstance after open, not in open itself.
            instance = new AppDataStore(defaultConfig);
        }
        return instance;
    }

    private AppDataStore(final DatabaseConfig config) {
        // SQLite cannot create the file when its directory is missing, so the parent directories
        // are made first.
        config.getFile().getParentFile().mkdirs();
        // One is added to the version because SQLiteOpenHelper needs a version of at least 1; for
        // example, a config version of 0 becomes database version 1.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(appContext, config.getFile().getAbsolutePath(),
                null, (int) config.version + 1) {
            // Nothing is created here, because ensureTable creates each table on first use.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Without dropOnVersionChange, a version change keeps every table and its rows as
                // they are.
                if (config.dropOnVersionChange) {
                    dropAll(db);
                }
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (config.dropOnVersionChange) {
                    dropAll(db);
                }
            }
        };
        db = helper.getWritableDatabase();
    }

    private static void dropAll(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ?",
                new String[]{"table", "sqlite\\_%"});
        try {
            while (c.moveToNext()) {
                // Skips the platform's android_metadata table and SQLite's internal sqlite_
                // tables, so only the app's own tables are dropped.
                if (!"android_metadata".equals(c.getString(0)) && !c.getString(0).startsWith("sqlite_")) {
                    names.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        // Names are gathered first and dropped only after the cursor is closed, so the schema is
        // not changed under an open read.
        for (String name : names) {
            db.execSQL("DROP TABLE IF EXISTS " + quote(name));
        }
    }

    // ---- transactions ----

    /**
     * Runs the transaction on the store's thread; onSuccess or onError (either may be null) is
     * then called on the main thread.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                List<BaseItem> added = new ArrayList<>();
                inserted.set(added);
                // The transaction is begun and ended on the writer thread, and the block's
                // saveOrUpdate and delete calls run on this same thread, so they join it.
                db.beginTransaction();
                try {
                    transaction.execute(AppDataStore.this);
                    // Only a block that returns normally marks the transaction successful; a throw
                    // skips this line, and endTransaction then rolls back.
                    db.setTransactionSuccessful();
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    try {
                        db.endTransaction();
                    } catch (Throwable t) {
                        // A failure from the block is kept over one from endTransaction, so the
                        // caller sees the first cause.
                        if (failure == null) failure = t;
                    }
                    // Cleared even on failure, so a later task on this thread does not add to a
                    // stale list.
                    inserted.remove();
                }
                if (failure != null) {
                    // Rows inserted inside the rolled-back transaction are gone again.
                    for (BaseItem item : added) {
                        item.rowId = -1;
                    }
                    // A table made inside the rolled-back transaction is gone again.
                    synchronized (tables) {
                        // Clearing the whole cache is enough: ensureTable then reruns CREATE TABLE
                        // IF NOT EXISTS, which leaves tables that survived unchanged.
                        tables.clear();
                    }
                }
                final Throwable error = failure;
                // Both callbacks run after all database work is done, on the main thread; the
                // writer does not wait for them.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            if (onSuccess != null) onSuccess.onSuccess();
                        } else if (onError != null) {
                            onError.onError(error);
                        }
                    }
                });
            }
        });
    }

    // ---- objects ----

    /**
     * Writes the object: the row it was read from, or a new row.
     */
    public void saveOrUpdate(BaseItem item) {
        String table = ensureTable(item.getClass());
        ContentValues values = toValues(item);
        // Example: an object loaded from this store with rowId 12 updates row 12. If that row no
        // longer exists, update returns 0, and the object is inserted anew with a fresh id. An
        // object from another store, or with rowId -1, is always inserted.
        if (item.store == this && item.rowId >= 0
                && db.update(table, values, "_id = ?", new String[]{String.valueOf(item.rowId)}) > 0) {
            return;
        }
        // insertOrThrow throws on failure, and inside a transaction that throw makes it roll back.
        long id = db.insertOrThrow(table, null, values);
        item.store = this;
        item.rowId = id;
        List<BaseItem> added = inserted.get();
        // Recorded so that a rollback can set rowId back to -1.
        if (added != null) {
            added.add(item);
        }
    }

    void delete(BaseItem item) {
        db.delete(ensureTable(item.getClass()), "_id = ?", new String[]{String.valueOf(item.rowId)});
        // The object keeps its store but gets rowId -1, so a later saveOrUpdate inserts it as a
        // new row.
        item.rowId = -1;
    }

    public <T extends BaseItem> Query<T> where(Class<T> type) {
        return new Query<>(this, type);
    }

    /**
     * A query on one class: conditions added with equalTo all have to hold.
     */
    public static class Query<T extends BaseItem> {
        private final AppDataStore store;
        private final Class<T> type;
        private final StringBuilder selection = new StringBuilder();
        private final List<String> args = new ArrayList<>();

        Query(AppDataStore store, Class<T> type) {
            this.store = store;
            this.type = type;
        }

        public Query<T> equalTo(String fieldName, Object value) {
            // Throws IllegalArgumentException for a name that is not a stored field, so only known
            // column names ever reach the SQL text.
            store.column(type, fieldName);
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            if (value == null) {
                // A null value needs IS NULL, since "= NULL" matches no row in SQL.
                selection.append(quote(fieldName)).append(" IS NULL");
            } else {
                selection.append(quote(fieldName)).append(" = ?");
                // Booleans become "1" or "0" to match how toValues stores them; other values are
                // bound as their string form, for example 42L as "42".
                args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
            }
            return this;
        }

        public QueryResults<T> findAll() {
            return new QueryResults<>(store.load(type, selection.toString(), args), null);
        }

        public T findFirst() {
            List<T> list = store.load(type, selection.toString(), args);
            return list.isEmpty() ? null : list.get(0);
        }

        /**
         * Results to be read off the caller's thread: see QueryResults.asObservable.
         */
        public QueryResults<T> findAllAsync() {
            // Nothing is read here: the list starts empty and the query itself is handed over.
            return new QueryResults<>(new ArrayList<T>(), this);
        }
    }

    <T extends BaseItem> List<T> load(Class<T> type, String selection, List<String> args) {
        String table = ensureTable(type);
        List<T> list = new ArrayList<>();
        // An empty selection is passed as null so that every row is returned; rows come in _id
        // order, which is insertion order.
        Cursor c = db.query(table, null, selection.length() == 0 ? null : selection,
                args.toArray(new String[args.size()]), null, null, "_id");
        try {
            while (c.moveToNext()) {
                // newInstance needs a no-argument constructor the store can reach; otherwise the
                // read fails with IllegalStateException.
                T item = type.newInstance();
                item.store = this;
                item.rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                for (Field f : fields(type)) {
                    int i = c.getColumnIndex(f.getName());
                    // A field with no column in the table keeps the value its constructor gave it.
                    if (i >= 0) {
                        f.set(item, read(c, i, f.getType()));
                    }
                }
                list.add(item);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot read " + type.getName(), e);
        } finally {
            c.close();
        }
        return list;
    }

    // ---- tables and columns ----

    private String ensureTable(Class<?> type) {
        // The table name is the class's simple name, without its package.
        String table = type.getSimpleName();
        synchronized (tables) {
            // Only the set is locked, never the CREATE itself, so two threads may both run the
            // statement; IF NOT EXISTS makes the second one do nothing.
            if (tables.contains(table)) {
                return table;
            }
        }
        {
            // An existing table is left as it is, so the columns are those of the class when its
            // table was first made.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table))
                    .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(type)) {
                sql.append(", ").append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
        synchronized (tables) {
            tables.add(table);
        }
        return table;
    }

    private Field column(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("no stored field '" + name + "' in " + type.getSimpleName());
    }

    private List<Field> fields(Class<?> type) {
        synchronized (columns) {
            return fieldsLocked(type);
        }
    }

    private List<Field> fieldsLocked(Class<?> type) {
        List<Field> list = columns.get(type);
        if (list == null) {
            list = new ArrayList<>();
            // Walks from the class up to, but not into, BaseItem, so fields declared on BaseItem
            // itself are never columns; subclass fields come before inherited ones.
            for (Class<?> k = type; k != null && k != BaseItem.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // A field whose type sqlType does not know, such as a List or a byte, is
                    // skipped, as are static, transient and synthetic fields.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || sqlType(f.getType()) == null) {
                        continue;
                    }
                    // setAccessible lets private fields be read and written.
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            columns.put(type, list);
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        // Booleans and shorts share the INTEGER type with ints and longs; read converts them back
        // by the field's type.
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || t == short.class || t == Short.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        return null;
    }

    private ContentValues toValues(BaseItem item) {
        ContentValues v = new ContentValues();
        try {
            for (Field f : fields(item.getClass())) {
                Object o = f.get(item);
                String k = f.getName();
                // Integer, Long and Short all go in as long, Float and Double as double, and
                // booleans as 1 or 0.
                if (o == null) v.putNull(k);
                else if (o instanceof String) v.put(k, (String) o);
                else if (o instanceof Boolean) v.put(k, (Boolean) o ? 1 : 0);
                else if (o instanceof Float || o instanceof Double) v.put(k, ((Number) o).doubleValue());
                else v.put(k, ((Number) o).longValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (c.isNull(i)) {
            // A NULL in a primitive field becomes zero or false, since a primitive cannot hold
            // null; int falls through to the last return.
            if (!t.isPrimitive()) return null;
            if (t == boolean.class) return false;
            if (t == float.class) return 0f;
            if (t == double.class) return 0d;
            if (t == long.class) return 0L;
            if (t == short.class) return (short) 0;
            return 0;
        }
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(i);
        // Only double and Double remain here, because sqlType admits no other type.
        return c.getDouble(i);
    }

    private static String quote(String name) {
        // Embedded double quotes are doubled, so a"b becomes "a""b" and the name stays one
        // identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
