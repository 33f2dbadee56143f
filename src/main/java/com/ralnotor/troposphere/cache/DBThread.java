/*
 * Runs every cache database operation on one background worker thread, fed by a static queue, and
 * makes each call look synchronous to its caller. A caller packs an operation type and a parameter
 * holder into a queue entry and waits on a semaphore. The worker takes entries in order and runs
 * the matching method on a lazily opened writable database. It then writes any result or error
 * back into the same holder before releasing the caller. The inTransaction flag and the compiled
 * insert statement are touched only by the worker, so operations sent between BEGIN_TRANSACTION
 * and FINISH_TRANSACTION join one outer transaction.
 */
package com.ralnotor.troposphere.cache;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.troposphere.utils.ReusableStringBuilder;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.jsonmap.JSONArray;

public class DBThread extends Thread {
    private static final String TAG = "db_thread";

    private WebCacheSQLiteHelper helper;

    /**
     * Static, so every caller and the single worker share one FIFO queue no matter which helper
     * was last passed in.
     */
    private static final BlockingQueue<DBOperation> sharedQueue = new LinkedBlockingQueue<DBOperation>();
    private SQLiteDatabase db;
    /**
     * True between beginTransaction and finishTransaction; while set, insert, delete and
     * setDBVersion join the open transaction instead of opening their own.
     */
    private boolean inTransaction;

    /**
     * Compiled on the first insert and reused only while a transaction stays open; the run loop
     * closes it after any operation that ends outside a transaction.
     */
    private SQLiteStatement insertStatement;

    private static DBThread thread;

    private DBThread() {
    }

    /**
     * The worker is created and started only on the first call, but the helper is replaced on
     * every call, so the next lazy database open uses the most recently passed helper.
     */
    public static DBThread getInstance(WebCacheSQLiteHelper helper) {
        if (thread == null) {
            thread = new DBThread();
            thread.start();
        }

        thread.helper = helper;
        return thread;
    }

    public static void make(WebCacheSQLiteHelper.OperationType type) {
        // The null literal picks the DBParamHolder overload over the Object one, as it is the more
        // specific type, so the entry carries no holder at all; only types that never read
        // op.holder, such as INIT, SET_PRAGMA or BEGIN_TRANSACTION, can be sent this way.
        make(type, null);
    }

    public static void make(WebCacheSQLiteHelper.OperationType type, Object param) {
        // Wraps the raw parameter in a fresh holder so the worker has a place to write a result
        // back; the caller cannot see it, so this overload suits operations whose result is not
        // read.
        WebCacheSQLiteHelper.DBParamHolder holder = new WebCacheSQLiteHelper.DBParamHolder();
        holder.param = param;
        make(type, holder);
    }

    public static void makeAction(DBAction action) {
        // The action goes into holder.param, and the DB_ACTION case casts it back and runs it with
        // that same holder.
        make(WebCacheSQLiteHelper.OperationType.DB_ACTION, action);
    }

    public static void makeAction(WebCacheSQLiteHelper.DBParamHolder param) {
        // The caller builds the holder itself and must put a DBAction into its param, which lets
        // it read value or e from the holder once the call returns.
        make(WebCacheSQLiteHelper.OperationType.DB_ACTION, param);
    }

    public static void make(WebCacheSQLiteHelper.OperationType type, WebCacheSQLiteHelper.DBParamHolder param) {
        Semaphore semaphore = new Semaphore(0);
        try {
            // The caller blocks here until the worker thread releases the semaphore, so every
            // operation is synchronous from the caller's side; an interrupt while waiting returns
            // early, with the interrupt kept, and the holder may not be filled yet.
            sharedQueue.put(new DBOperation(type, semaphore, param));
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // take() blocks while the queue is empty; an interrupt here leaves the outer loop
                // and ends the worker for good.
                DBOperation op = sharedQueue.take();

                // The database is opened on first use and again after init, which sets db back to
                // null.
                if (db == null)
                    db = helper.getWritableDatabase();

                try {
                    switch (op.type) {
                        case INIT:
                            init();
                            break;
                        case INSERT:
                            insert((WebCacheMetadata) op.holder.param);
                            break;
                        case DELETE:
                            delete((String) op.holder.param);
                            break;
                        case SET_PRAGMA:
                            setPragma();
                            break;
                        case PUT_DATA:
                            // Expects an array of the cache, the key and the value bytes, in that
                            // order; DELETE_DATA reads the first two slots of the same array.
                            Object[] data = (Object[]) op.holder.param;
                            WebCacheData cache = (WebCacheData) data[0];
                            String key = (String) data[1];
                            byte[] value = (byte[]) data[2];
                            
                            if (value != null) {
                                cache.insert(key, value);
                                break;
                            }
                            // a null value falls through and deletes the item
                        case DELETE_DATA:
                            Object[] deleteParams = (Object[]) op.holder.param;
                            WebCacheData deleteCache = (WebCacheData) deleteParams[0];
                            String deleteKey = (String) deleteParams[1];
                            deleteCache.deleteItem(deleteKey);
                            break;
                        case GET_DATA:
                            Object[] getParams = (Object[]) op.holder.param;
                            WebCacheData getCache = (WebCacheData) getParams[0];
                            String getKey = (String) getParams[1];
                            // The selected bytes come back through holder.value, so the caller
                            // must keep its own reference to the holder.
                            op.holder.value = getCache.select(getKey);
                            break;
                        case UPDATE_VERSION:
                            setDBVersion((Object[]) op.holder.param);
                            break;
                        case GET_VERSION:
                            getDBVersion(op.holder);
                            break;
                        case BEGIN_TRANSACTION:
                            beginTransaction();
                            break;
                        case FINISH_TRANSACTION:
                            // Unboxes holder.param, so it must hold a non-null Boolean.
                            finishTransaction((boolean) op.holder.param);
                            break;
                        case GET:
                            getMetadata(op.holder);
                            break;
                        case SEARCH:
                            search(op.holder);
                            break;
                        case GET_DB_NAMES:
                            getDBNames(op.holder);
                            break;
                        case DB_ACTION:
                            ((DBAction) op.holder.param).run(op.holder);
                            break;
                    }

                    if (!inTransaction && insertStatement != null) {
                        insertStatement.close();
                        insertStatement = null;
                    }
                } catch (RuntimeException e) {
                    // A failing operation is logged, and the worker goes on with the next one.
                    TropoLogger.e(TAG, e, "Operation %s failed.", op.type);
                } finally {
                    // Released in finally, so a caller waiting in make is let go even when the
                    // operation threw.
                    op.s.release();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * The caller supplies the TreeSet in param, and the names come back sorted with duplicates
     * dropped. The same set is also placed in value. A query error is stored in param.e rather
     * than logged, and any names added before it stay in the set.
     */
    private void getDBNames(WebCacheSQLiteHelper.DBParamHolder param) {
        TreeSet<String> names = (TreeSet<String>) param.param;
        param.value = names;

        Cursor cr = null;
        try {
            cr = db.rawQuery("SELECT name FROM db_versions;", null);
            while (cr.moveToNext()) {
                String name = cr.getString(0);
                names.add(name);
            }
        } catch (Exception e) {
            param.e = e;
        } finally {
            if (cr != null) {
                try {
                    cr.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Creates both tables in one transaction on a separately fetched database. Afterwards db is
     * cleared, so the next operation asks the helper for the database again.
     */
    public void init() {
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();

            database.beginTransaction();
            database.execSQL("CREATE TABLE IF NOT EXISTS metadata ( url TEXT PRIMARY KEY, status_code INTEGER, date INTEGER, flags INTEGER NOT NULL DEFAULT 0, headers TEXT, freshness_lifetime INTEGER)");
            database.execSQL("CREATE TABLE IF NOT EXISTS db_versions (name TEXT PRIMARY KEY,version INTEGER);");
            database.setTransactionSuccessful();

        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to initialize database thread.");
        } finally {
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception e) {
                }
            }

            db = null;
        }
    }

    private void setPragma() {
    }

    /**
     * The version is read from column 1, which is the version column by the db_versions layout
     * (name, version). When no row matches, holder.value is left as it was.
     */
    private void getDBVersion(WebCacheSQLiteHelper.DBParamHolder holder) {
        Cursor cr = null;
        try {
            String name = (String) holder.param;
            cr = db.rawQuery("SELECT * FROM db_versions WHERE name=?", new String[] { name });
            if (cr.moveToNext()) {
                holder.value = cr.getInt(1);
            }
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to get db version.");
        } finally {
            if (cr != null) {
                try {
                    cr.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Parses query options after the SEARCH_URL prefix and returns all matching metadata rows as
     * an indented JSON array inside a CacheResponse. For example, "?url=foo&limit=10" gives
     * "SELECT * FROM metadata WHERE url like '%foo%' LIMIT 10". Bad options give status 400, a
     * failed query gives 500, and both return an empty body.
     */
    private void search(WebCacheSQLiteHelper.DBParamHolder param) {
        String uri = (String) param.param;
        String sub = uri.substring(WebCacheSQLiteHelper.SEARCH_URL.length());
        
        if (sub.startsWith("?")) {
            sub = sub.substring(1);
        }
        
        // No options at all list every row.
        String[] options = sub.isEmpty() ? new String[0] : sub.split("&");
        int limit = 0;
        int code = 200;
        
        ReusableStringBuilder query = ReusableStringBuilder.getBuilder();
        
        try {
            for (String option : options) {
                // An option without exactly one "=", such as "url" or "a=b=c", stops parsing with
                // 400.
                String[] parts = option.split("=");
                if (parts.length != 2) {
                    code = 400;
                    break;
                }
                String key = parts[0];
                String value = parts[1];
                
                // The key "url" must match exactly in lower case, while "limit" is matched in any
                // case; any other key gives 400.
                if (key.equals("url")) {
                    query.append(key);
                    String escaped = DatabaseUtils.sqlEscapeString(value);
                    // sqlEscapeString wraps the value in single quotes and doubles any quote
                    // inside it. The substring strips the outer pair so the value can sit inside
                    // the '%...%' pattern; O'Brien becomes '%O''Brien%'.
                    query.append(" like '%").append(escaped.substring(1, escaped.length() - 1)).append("%'");
                } else if (key.toLowerCase().equals("limit")) {
                    // A non-numeric limit throws, and the catch below turns that into 400.
                    limit = Integer.parseInt(value);
                } else {
                    code = 400;
                    break;
                }
            }
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to search data in localstorage.");
            code = 400;
        }
        
        byte[] data = null;
        
        if (code == 200) {
            String sql = ("SELECT * FROM metadata") + (query.length() > 0 ? (" WHERE " + query) : ""); 
            
            // A limit of zero or less, including no limit option at all, returns every matching
            // row.
            if (limit > 0) {
                sql += " LIMIT " + limit;
            }
            
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                
                JSONArray array = new JSONArray();
                while (cursor.moveToNext()) {
                    WebCacheMetadata m = new WebCacheMetadata(cursor);
                    array.put(m.toJSON());
                }
                
                // Serialized with an indent of 4 and encoded with the platform default charset.
                data = array.toString(4).getBytes();
                
            } catch (Exception e) {
                TropoLogger.e(TAG, e, "Unable to search data in localstorage.");
                code = 500;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        if (code == 200) {
            param.value = new CacheResponse(uri, data, 200);
        } else {
            CacheResponse response = new CacheResponse(uri, new byte[0], code);
            response.setStatusCode(code);
            param.value = response;
        }
        // release the builder
        query.release();
    }
    
    /**
     * Looks up one row by its exact url and puts it in holder.value; when no row matches, value
     * stays unset and errors are only logged.
     */
    private void getMetadata(WebCacheSQLiteHelper.DBParamHolder holder) {
        Cursor cr = null;
        try {
            cr = db.rawQuery("SELECT * FROM metadata WHERE url = ?", new String[] { (String) holder.param });
            if (cr.moveToNext()) {
                WebCacheMetadata metadata = new WebCacheMetadata(cr);
                holder.value = metadata;
            }
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to get metadata");
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    private void insert(WebCacheMetadata message) {
        boolean local = false;

        try {
            // Joins the open outer transaction when there is one; otherwise it wraps this single
            // write in its own transaction, which rolls back on error because
            // setTransactionSuccessful is skipped.
            local = !inTransaction;
            if (local)
                db.beginTransaction();
                
            bindAndInsertMessage(message);
            
            if (local)
                db.setTransactionSuccessful();

        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to insert metadata.");
        } finally {
            if (local)
                db.endTransaction();
        }
    }

    private void bindAndInsertMessage(WebCacheMetadata message) {
        // Any existing row for the url is removed first, so the insert below replaces it instead
        // of failing on the primary key.
        db.delete("metadata", " url = ?", new String[] { message.url });

        if (insertStatement == null)
            insertStatement = db.compileStatement("INSERT INTO metadata values (?,?,?,?,?,?)");

        insertStatement.bindString(1, message.url);
        insertStatement.bindLong(2, message.statusCode);
        insertStatement.bindLong(3, message.date);
        insertStatement.bindLong(4, message.flags);

        // Null headers are bound as null, so a reused statement keeps nothing from an earlier row.
        if (message.headers != null)
            insertStatement.bindString(5, message.headers);
        else
            insertStatement.bindNull(5);

        insertStatement.bindLong(6, message.freshnessLifetime);
        insertStatement.executeInsert();
    }

    private void delete(String url) {
        boolean local = false;

        try {
            // Uses the same join-or-own transaction rule as insert.
            local = !inTransaction;
            if (local)
                db.beginTransaction();
            db.delete("metadata", " url = ?", new String[] { url });
            if (local)
                db.setTransactionSuccessful();
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Bad delete");
        } finally {
            if (local)
                db.endTransaction();
        }
    }

    /**
     * Expects an array of the name and a boxed Integer version. INSERT OR REPLACE keys on the name
     * primary key, so an existing row gets the new version. The statement is compiled afresh on
     * each call rather than cached like the insert statement.
     */
    private void setDBVersion(Object[] data) {
        String name = (String) data[0];
        int version = (Integer) data[1];
        boolean local = false;
        try {
            local = !inTransaction;
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO db_versions VALUES (?, ?)");
            statement.bindString(1, name);
            statement.bindLong(2, version);

            if (local)
                db.beginTransaction();
            statement.execute();
            statement.close();

            if (local)
                db.setTransactionSuccessful();
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Unable to set database version.");
        } finally {
            if (local)
                db.endTransaction();
        }
    }

    /**
     * Opens the WebCacheData transaction before the database one; finishTransaction ends them in
     * reverse order, and every begin must be matched by one finish.
     */
    private void beginTransaction() {
        WebCacheData.beginTransaction();

        db.beginTransaction();
        inTransaction = true;
    }

    /**
     * Without the successful flag, endTransaction rolls back everything written since
     * beginTransaction, including inserts and deletes that joined it.
     */
    private void finishTransaction(boolean transactionSuccessful) {
        if (transactionSuccessful)
            db.setTransactionSuccessful();

        db.endTransaction();

        inTransaction = false;

        WebCacheData.finishTransaction(transactionSuccessful);
    }
}
